/*
 * Checks that GpsLocationManager reports a GPS fix to its handler as a MapLocation. Under operator
 * 46001 the fix is projected with GCJProjection plus fixed offsets, and under 31026, for a point
 * abroad, it is passed through unchanged. deliver builds a fresh singleton wired to a recording
 * handler, feeds one fix, removes the updates and returns the location from the single message.
 */
package com.belbetra.locationex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.belbetra.TestApp;
import com.belbetra.locationex.core.GCJProjection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsLocationManagerTest {

	@Test
	public void projectedInMainlandOnly() {
		double[] out = new double[2];
		GCJProjection.project(116.4, 39.9, out);
		MapLocation china = deliver("46001", 116.4, 39.9);
		assertEquals(out[0] + 0.092695, china.getLongitude(), 1e-9);
		assertEquals(out[1] + 0.065917, china.getLatitude(), 1e-9);
		// A delivered fix sets the manager's static mGpsFixed flag.
		assertTrue(MapLocationManager.mGpsFixed);

		MapLocation abroad = deliver("31026", -122.4, 37.7);
		assertEquals(-122.4, abroad.getLongitude(), 1e-9);
		assertEquals(37.7, abroad.getLatitude(), 1e-9);
	}

	private static MapLocation deliver(String operator, double lon, double lat) {
		Application app = TestApp.init();
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator(operator);
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		List<Message> got = new ArrayList<Message>();
		MapLocationManager.MapLocationHandler handler = new MapLocationManager.MapLocationHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, because the looper recycles the original once
				// handleMessage returns.
				got.add(Message.obtain(msg));
			}
		};
		// Clears the singleton so getInstance uses this call's handler and operator.
		ReflectionHelpers.setStaticField(GpsLocationManager.class, "_instance", null);
		GpsLocationManager gps = GpsLocationManager.getInstance(app, lm, handler);
		// Requests updates every 1000 ms with no minimum distance.
		gps.requestLocationUpdates(1000, 0, null, null);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(lon);
		loc.setLatitude(lat);
		shadowOf(lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
		gps.removeGPSUpdates();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertEquals(1, got.size());
		// 100 is the message code this test expects for a location.
		assertEquals(100, got.get(0).what);
		return (MapLocation) got.get(0).obj;
	}
}
