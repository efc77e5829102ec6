/*
 * An immutable value for one fix. All fields are set once in the constructor and only read
 * afterwards.
 */
package com.belbetra.locationex;

/**
 * One fix: degrees and accuracy in metres.
 */
public class LocationInfo {
	private final double mLat;
	private final double mLon;
	private final float mAccuracy;

	public LocationInfo(double lat, double lon, float accuracy) {
		mLat = lat;
		mLon = lon;
		mAccuracy = accuracy;
	}

	public double getLat() {
		return mLat;
	}

	public double getLon() {
		return mLon;
	}

	public float getAccuracy() {
		return mAccuracy;
	}
}
