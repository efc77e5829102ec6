/*
 * Robolectric shadows that stand in for the device's GPS and geocoder, keeping their state in
 * static volatile fields that tests both set and read. Gps captures the GpsStatus and NMEA
 * listeners that the code under test registers, so tests can call them directly. It also answers
 * getGpsStatus from the satellites field and can refuse location updates. Geo always reports a
 * geocoder and answers every reverse lookup from addresses, recording which thread asked. The
 * fields outlive each test, so a test that changes one has to reset it, and add builds the
 * satellites that the status reports.
 */
package com.belbetra.location;

import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.List;

/**
 * The device's GPS and geocoder as the tests play them. Robolectric refuses the GpsStatus
 * listeners on every SDK above 30, while the platform refuses them only to apps that target
 * above 30, as this library does not.
 */
public class LocationDevice {
	/**
	 * Holds the listener last passed to addGpsStatusListener, or null after removal; tests call it
	 * to fire status events by hand.
	 */
	public static volatile GpsStatus.Listener statusListener;
	public static volatile GpsStatus.NmeaListener nmeaListener;
	/**
	 * Starts empty so that getGpsStatus has something to wrap before a test supplies satellites.
	 */
	public static volatile GnssStatus satellites = new GnssStatus.Builder().build();
	/**
	 * Handed back unchanged by every getFromLocation, including null when a test sets it so.
	 */
	public static volatile List<Address> addresses = Collections.emptyList();
	/**
	 * Set to the thread of the latest lookup so a test can wait for that thread to end.
	 */
	public static volatile Thread lookupThread;
	/** Refuses location updates, as the platform does without the location permission. */
	public static volatile boolean refuseUpdates;

	@Implements(LocationManager.class)
	public static class Gps extends ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			statusListener = listener;
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			// Clears the held listener whatever the argument is, so a test sees removal as null.
			statusListener = null;
		}

		@Implementation
		protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
			nmeaListener = listener;
			return true;
		}

		@Implementation
		protected void requestLocationUpdates(String provider, long minTime, float minDistance,
				LocationListener listener) {
			// Throws before delegating, so a refused request leaves no update listener registered.
			if (refuseUpdates) {
				throw new SecurityException("no location permission");
			}
			super.requestLocationUpdates(provider, minTime, minDistance, listener);
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			// Each call wraps the current satellites in a new GpsStatus and ignores the status
			// object passed in.
			return GpsStatus.create(satellites, 0);
		}
	}

	@Implements(Geocoder.class)
	public static class Geo {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			lookupThread = Thread.currentThread();
			return addresses;
		}
	}

	/** A satellite as GpsStatus shows it: GPS svids are PRNs, BeiDou's are PRN - 200. */
	public static GnssStatus.Builder add(GnssStatus.Builder b, int constellation, int svid, float snr,
			boolean usedInFix) {
		// Elevation is fixed at 30 and azimuth at 60, ephemeris and almanac are always present,
		// and there is no carrier frequency. Only constellation, svid, signal and used-in-fix
		// vary, so a test controls exactly what any satellite filter sees.
		return b.addSatellite(constellation, svid, snr, 30f, 60f, true, true, usedInFix, false, 0f, false, 0f);
	}
}
