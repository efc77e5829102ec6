/*
 * Called on CldLocationClient's worker thread, once per fix, after the address lookup.
 */
package com.belbetra.location;

/**
 * Receives the fixes of a CldLocationClient.
 */
public interface ICldLocationListener {
	void onReceiveLocation(CldLocation location);
}
