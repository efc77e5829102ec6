/*
 * A Location subclass built from a platform fix, so map fixes can be told apart by type in the map
 * handler's messages.
 */
package com.belbetra.locationex;

import android.location.Location;

/**
 * A fix as the map handler receives it.
 */
public class MapLocation extends Location {

	public MapLocation(Location location) {
		super(location);
	}
}
