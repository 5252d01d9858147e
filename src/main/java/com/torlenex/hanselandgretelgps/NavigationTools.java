/*
 * Static helpers for the distance and initial compass bearing between two latitude and longitude
 * points in decimal degrees; the distance is handed on to Radar.haversine.
 */
package com.torlenex.hanselandgretelgps;

/**
 * Distance and bearing between two points given in decimal degrees.
 */
public class NavigationTools {

	/** Great circle distance in metres. */
	public static double Haversine(double lat1, double lng1, double lat2, double lng2) {
		return Radar.haversine(lat1, lng1, lat2, lng2);
	}

	/** Initial bearing from the first point to the second, 0 to 360 clockwise from north. */
	public static double getHeading(double lat1, double lng1, double lat2, double lng2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dLng = Math.toRadians(lng2 - lng1);
		double y = Math.sin(dLng) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLng);
		// atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps that to 0 to
		// 360, e.g. -90 becomes 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
}
