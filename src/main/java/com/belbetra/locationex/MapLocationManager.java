/*
 * A static GPS fix flag and last fix time, readable from anywhere without an instance, plus the
 * handler type that receives map fixes.
 */
package com.belbetra.locationex;

import android.os.Handler;

/**
 * GPS state shared with the map.
 */
public class MapLocationManager {
	public static boolean mGpsFixed = false;
	public static long mLastGpsFixedTime = 0;

	/**
	 * The app's handler: GpsLocationManager sends it message 100 with a MapLocation.
	 */
	public static class MapLocationHandler extends Handler {
	}
}
