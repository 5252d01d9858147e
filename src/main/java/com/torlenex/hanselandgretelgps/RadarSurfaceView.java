/*
 * Draws the radar background bitmap horizontally centred through the current colour filter. Both
 * are static, so they must be set before the view is first measured or drawn.
 */
package com.torlenex.hanselandgretelgps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The radar background: spans the screen's width at the top of Radar's layout and draws the
 * bitmap centred across it, through the colour filter (none when null). Radar rotates this view
 * for the sweep.
 */
public class RadarSurfaceView extends View {

	public static Bitmap radarBackgroundBm;
	public static ColorFilter filter;
	private final Paint paint = new Paint();

	public RadarSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height comes from the bitmap and ignores the height spec; the width follows the
		// parent's spec.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				radarBackgroundBm.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColorFilter(filter);
		// A 1080 px wide view with a 720 px bitmap puts the bitmap's left edge at 180.
		canvas.drawBitmap(radarBackgroundBm, (getWidth() - radarBackgroundBm.getWidth()) / 2, 0, paint);
	}
}
