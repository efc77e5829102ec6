/*
 * Tests CldLocationNlp, the network-only source. It is tested over the platform network provider
 * with reverse geocoding, and with an app-supplied ICldLocationNetwork that takes over its calls.
 * A CldLocationClient in mode 3 is also checked to start both providers. The Recorder from
 * CldLocationGpsTest collects the fixes, and tearDown removes the app source so it cannot leak
 * into later tests.
 */
package com.belbetra.location.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.belbetra.TestApp;
import com.belbetra.location.CldLocationClient;
import com.belbetra.location.CldLocationOption;
import com.belbetra.location.ICldLocationChangeListener;
import com.belbetra.location.LocationDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LocationDevice.Gps.class, LocationDevice.Geo.class })
public class CldLocationNlpTest {

	@After
	public void tearDown() {
		CldLocationNlp.setNlpInterface(null);
	}

	@Test
	public void networkFixWithAddressThroughClient() throws Exception {
		Application app = TestApp.init();
		LocationManager lm = app.getSystemService(LocationManager.class);
		Address address = new Address(Locale.CHINA);
		address.setAdminArea("广东省");
		address.setLocality("深圳市");
		// The shadowed geocoder returns this single address for any lookup.
		LocationDevice.addresses = Collections.singletonList(address);
		CldLocationGpsTest.Recorder rec = new CldLocationGpsTest.Recorder();

		CldLocationNlp nlp = new CldLocationNlp(app, rec);
		// Not valid before any network fix has been delivered.
		assertFalse(nlp.isValid());
		nlp.start();
		// Starting the network-only source registers no GPS listener.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(22.6);
		loc.setLongitude(114.1);
		loc.setAccuracy(80);
		shadowOf(lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
		// Delivery may finish off the main looper, so the test polls up to 2 s (100 × 20 ms) until
		// source 2 appears.
		for (int i = 0; i < 100 && 2 != rec.source; i++) {
			Thread.sleep(20);
		}
		assertEquals(2, rec.source);
		assertEquals(22.6, rec.lat, 1e-9);
		assertEquals(80, rec.accuracy);
		// Province and city come from the address's admin area and locality.
		assertEquals("广东省", nlp.getProvince());
		assertEquals("深圳市", nlp.getCity());
		assertTrue(nlp.isValid());
		nlp.stop();
		// Stopping unregisters the network listener.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

		CldLocationOption both = new CldLocationOption();
		// Mode 3 makes the client start both GPS and network updates, as the next asserts check.
		both.setLocationMode(3);
		CldLocationClient client = new CldLocationClient(app);
		client.setLocOption(both);
		client.start();
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		client.stop();
	}

	@Test
	public void appNetworkSourceTakesOver() {
		List<String> calls = new ArrayList<String>();
		// Records each call in order. Once installed, this interface answers start, stop, city,
		// province and validity in place of the platform path.
		CldLocationNlp.setNlpInterface(new ICldLocationNetwork() {
			public void init(Context context, ICldLocationChangeListener listener) {
				calls.add("init");
			}

			public void start() {
				calls.add("start");
			}

			public void stop() {
				calls.add("stop");
			}

			public String getCity() {
				return "city";
			}

			public String getProvince() {
				return "province";
			}

			public boolean isValid() {
				return true;
			}
		});
		CldLocationNlp nlp = new CldLocationNlp(TestApp.init(), new CldLocationGpsTest.Recorder());
		nlp.start();
		nlp.stop();
		// The interface sees init, then start, then stop, each exactly once.
		assertEquals("[init, start, stop]", calls.toString());
		assertEquals("city", nlp.getCity());
		assertEquals("province", nlp.getProvince());
		assertTrue(nlp.isValid());
	}
}
