/*
 * Robolectric tests of the GPS path through CldLocationManager. They cover fixes and satellite
 * lists reaching a Recorder, the hand-over between GPS and network sources, recovery after a
 * refused start, the projection of platform network fixes, and the update period together with the
 * GPS log. setUp drops the manager singleton and any app network source, so each test starts with
 * a new manager wired to the shadowed LocationManager, and tearDown stops it. Positions enter
 * through fix, which simulates a GPS location and drains the main looper so the listeners have run
 * before the asserts.
 */
package com.belbetra.location.inner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.belbetra.TestApp;
import com.belbetra.location.CldLocationManager;
import com.belbetra.location.ICldLocationChangeListener;
import com.belbetra.location.LocationDevice;
import com.belbetra.locationex.core.GCJProjection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LocationDevice.Gps.class, LocationDevice.Geo.class })
public class CldLocationGpsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Keeps only the latest callback values. satCount starts at -1, a count no status event can
	// report, so a callback that never fired is visible.
	public static class Recorder implements ICldLocationChangeListener {
		public volatile int source;
		public volatile double lat, lon;
		public volatile int accuracy;
		public volatile long time;
		public volatile int satCount = -1;
		public volatile int[] prns;

		public void onLocationChange(int source, double lat, double lon, int accuracy, double altitude,
				float bearing, long time, float speed) {
			this.source = source;
			this.lat = lat;
			this.lon = lon;
			this.accuracy = accuracy;
			this.time = time;
		}

		public void onSatelliteStatusChange(int count, int[] prns, float[] snrs, float[] elevations,
				float[] azimuths) {
			satCount = count;
			// Copies just the first count entries, so prns holds exactly the reported satellites
			// even when the array passed in is longer.
			this.prns = Arrays.copyOf(prns, count);
		}
	}

	private Application app;
	private LocationManager lm;
	private CldLocationManager mgr;
	private final Recorder rec = new Recorder();

	@Before
	public void setUp() {
		app = TestApp.init();
		// Without this, getInstance would return the manager a previous test started and
		// configured.
		ReflectionHelpers.setStaticField(CldLocationManager.class, "mCldLocMgr", null);
		// Clears any ICldLocationNetwork that another test installed, so the platform network
		// provider is used.
		CldLocationNlp.setNlpInterface(null);
		lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Resets the shared satellite list, which would otherwise carry over from an earlier test.
		LocationDevice.satellites = new GnssStatus.Builder().build();
		mgr = CldLocationManager.getInstance();
		mgr.setContext(app);
		mgr.setLocationListener(rec);
	}

	@After
	public void tearDown() {
		mgr.stopLocation();
		// Turns the GPS log off again, because updatePeriodAndGpsLog switches it on for the shared
		// manager.
		mgr.setGpsLogSwith(false);
	}

	@Test
	public void gpsFixesAndSatellites() {
		mgr.startLocation();
		// Starting requests network updates alongside GPS until the first GPS fix arrives.
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		GnssStatus.Builder sats = new GnssStatus.Builder();
		LocationDevice.add(sats, GnssStatus.CONSTELLATION_GPS, 4, 40f, true);
		LocationDevice.add(sats, GnssStatus.CONSTELLATION_GPS, 5, 35f, true);
		LocationDevice.add(sats, GnssStatus.CONSTELLATION_GPS, 9, 20f, false);
		LocationDevice.add(sats, GnssStatus.CONSTELLATION_BEIDOU, 3, 30f, false);
		LocationDevice.add(sats, GnssStatus.CONSTELLATION_GPS, 12, 0f, true);
		LocationDevice.satellites = sats.build();

		// Without NMEA: satellites used in the fix with a signal, and BeiDou's above PRN 200.
		LocationDevice.statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		fix(22.54, 114.05, 1000);
		// Source 1 is what the listener receives for GPS fixes; the network cases expect 2.
		assertEquals(1, rec.source);
		assertEquals(22.54, rec.lat, 1e-9);
		assertTrue(mgr.isGpsValid());
		assertTrue(mgr.isLocationValid());
		// lTime carries the time that fix set on the location.
		assertEquals(1000, mgr.getGpsInfo().lTime);
		// Of the five satellites, GPS 9 drops out as unused and GPS 12 for its zero signal. That
		// leaves 4 and 5, plus the BeiDou satellite with svid 3, listed as 3 + 200 = 203.
		assertArrayEquals(new int[] { 4, 5, 203 }, rec.prns);
		// The count stored in the GPS info agrees with the three PRNs delivered.
		assertEquals(3, mgr.getGpsInfo().iSatCount);
		// The first GPS fix stops the network source.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

		// A $GPGSA sentence names the satellites of the next status event.
		LocationDevice.nmeaListener.onNmeaReceived(0, "$GPGSA,A,3,05,09,,,,,,,,,,,1.8,1.0,1.5*33\r\n");
		LocationDevice.statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		fix(22.55, 114.06, 2000);
		// The sentence named 05 and 09, so 9 is listed although the status marks it unused, and 4
		// is dropped although used. BeiDou 203 stays.
		assertArrayEquals(new int[] { 5, 9, 203 }, rec.prns);

		// A no-fix GSA is ignored; fewer than 3 left after a fresh fix take every satellite with a signal.
		LocationDevice.nmeaListener.onNmeaReceived(0, "$GPGSA,A,1,05,09,,,,,,,,,,,,,*1E\r\n");
		LocationDevice.nmeaListener.onNmeaReceived(0, "$GPGSA,A,3,04,,,,,,,,,,,,1.8,1.0,1.5*33\r\n");
		LocationDevice.statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		fix(22.56, 114.07, 3000);
		// The mode-1 sentence is skipped, and the mode-3 one names only 04, fewer than three.
		// Every satellite with a nonzero signal is therefore listed: 4, 5, 9 and 203, but never
		// 12.
		assertArrayEquals(new int[] { 4, 5, 9, 203 }, rec.prns);

		// Out of the box: the last good position is kept.
		fix(1.0, 10.0, 4000);
		assertEquals(22.56, rec.lat, 1e-9);
		assertEquals(114.07, rec.lon, 1e-9);

		mgr.stopLocation();
		// Stopping unregisters the GPS listener and marks GPS invalid.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		assertFalse(mgr.isGpsValid());
	}

	@Test
	public void ticksKeepReportingThenFallBackToNetwork() {
		mgr.startLocation();
		fix(22.54, 114.05, 1000);
		// Pulls the private GPS source out of the manager so its check task can be run by hand
		// instead of on a real timer.
		CldLocationGps gps = ReflectionHelpers.getField(mgr, "mGpsLoc");
		// After six ticks with no new fix, GPS is invalid and its info is cleared. Meanwhile the
		// listener has been handed the last position again with a later time (2000), and the
		// network source is still off.
		for (int i = 0; i < 6; i++) {
			gps.getGpsCheckTimerTask().run();
		}
		assertFalse(mgr.isGpsValid());
		assertNull(mgr.getGpsInfo());
		assertEquals(2000, rec.time);
		assertEquals(22.54, rec.lat, 1e-9);
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		for (int i = 0; i < 2; i++) {
			gps.getGpsCheckTimerTask().run();
		}
		// Two more ticks report the same point again at time 4000.
		assertEquals(4000, rec.time);
		// The network request appears only after the main looper has run its queued work.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void failedStartIsUndoneAndTriedAgain() {
		// Makes requestLocationUpdates throw SecurityException. The finally clears the flag so it
		// cannot reach other tests, and because no catch surrounds the call, startLocation has to
		// absorb the exception itself.
		LocationDevice.refuseUpdates = true;
		try {
			mgr.startLocation();
		} finally {
			LocationDevice.refuseUpdates = false;
		}
		// The failed start leaves no status listener behind.
		assertNull(LocationDevice.statusListener);
		// A second start after the refusal succeeds and registers for GPS.
		mgr.startLocation();
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void platformNetworkFixIsProjectedWithOffsets() throws Exception {
		// No address is found for it: the lookup thread ends quietly.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A one-slot array lets the lambda record a crash from the lookup thread.
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		// A null address list is what the geocoder returns for this point.
		LocationDevice.addresses = null;
		LocationDevice.lookupThread = null;
		try {
			CldLocationGps gps = new CldLocationGps(app, rec);
			Location loc = new Location(LocationManager.NETWORK_PROVIDER);
			loc.setLatitude(39.9);
			loc.setLongitude(116.4);
			loc.setAccuracy(2000);
			gps.new CldNetworkListener().onLocationChanged(loc);
			// A fix with accuracy 2000 is not delivered, so source keeps its initial 0.
			assertEquals(0, rec.source);
			loc.setAccuracy(150);
			gps.new CldNetworkListener().onLocationChanged(loc);
			double[] out = new double[2];
			// The expected point is GCJProjection's result for the same coordinates plus fixed
			// offsets, where out[0] is longitude and out[1] is latitude.
			GCJProjection.project(116.4, 39.9, out);
			assertEquals(2, rec.source);
			assertEquals(150, rec.accuracy);
			assertEquals(out[1] + 0.065917, rec.lat, 1e-9);
			assertEquals(out[0] + 0.092695, rec.lon, 1e-9);

			// The lookup runs on another thread. The test waits up to 2 s (100 × 20 ms) for that
			// thread to appear, then up to 2 s for it to finish, before checking that nothing was
			// thrown.
			for (int i = 0; i < 100 && null == LocationDevice.lookupThread; i++) {
				Thread.sleep(20);
			}
			LocationDevice.lookupThread.join(2000);
			assertNull(crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
			LocationDevice.addresses = Collections.emptyList();
		}
	}

	@Test
	public void updatePeriodAndGpsLog() throws Exception {
		File log = new File(tmp.getRoot(), "gps.txt");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mgr.setGpsLogFile(log.getPath());
		mgr.setGpsLogSwith(true);
		mgr.setUpdatePeriod(3000);
		mgr.startLocation();
		// With a 3000 ms period, GPS is requested at that interval and no status listener is
		// registered.
		assertNull(LocationDevice.statusListener);
		assertEquals(3000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		// Restoring replaces the request with a 1000 ms one and registers the status listener.
		mgr.restoreUpdatePeriod();
		assertNotNull(LocationDevice.statusListener);
		assertEquals(1000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

		fix(22.54, 114.05, 1000);
		String text = new String(Files.readAllBytes(log.toPath()));
		// The log holds a header line and a line for each fix, with latitude and longitude as
		// given.
		assertTrue(text.contains("location info for com.belbetra.location"));
		assertTrue(text.contains("[onLocationChanged] Lat:22.54,Lon:114.05"));
	}

	private void fix(double lat, double lon, long time) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(time);
		loc.setAccuracy(5);
		// The platform keeps to the requested interval between fixes.
		loc.setElapsedRealtimeNanos(time * 1000000L);
		shadowOf(lm).simulateLocation(loc);
		// Runs the queued listener callbacks so results are in place when fix returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
