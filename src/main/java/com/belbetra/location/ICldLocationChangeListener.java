/*
 * Callback for raw fix and satellite data. A fix arrives as separate values rather than a Location
 * object, with accuracy given as an int.
 */
package com.belbetra.location;

/**
 * 位置变化回调. source is CldLocType.GPS (1) or CldLocType.NLP (2).
 */
public interface ICldLocationChangeListener {
	void onLocationChange(int source, double lat, double lon, int accuracy, double altitude,
			float bearing, long time, float speed);

	/**
	 * The arrays may be longer than count; only the first count entries belong to this event.
	 */
	void onSatelliteStatusChange(int count, int[] prns, float[] snrs, float[] elevations,
			float[] azimuths);
}
