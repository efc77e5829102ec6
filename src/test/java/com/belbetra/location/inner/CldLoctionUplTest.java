/*
 * Tests CldLoctionUpl, which queues positions and posts them to the locate URL. setUp points the
 * manager at a local TestServer that answers /up with "ok". It also resets the class's static
 * last-upload time, last point, pending network request and queue, which persist across tests. The
 * gather task is run by hand instead of on its timer. requests decrypts the last posted body under
 * Const.strKey and returns its requests array.
 */
package com.belbetra.location.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.belbetra.TestApp;
import com.belbetra.TestServer;
import com.belbetra.location.CldLocationManager;
import com.belbetra.location.LocationDevice;
import com.belbetra.locationex.Const;
import com.belbetra.locationex.util.SecretUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LocationDevice.Gps.class, LocationDevice.Geo.class })
public class CldLoctionUplTest {
	private TestServer server;
	private CldLocationManager mgr;
	private LocationManager lm;

	@Before
	public void setUp() throws Exception {
		Application app = TestApp.init();
		server = new TestServer();
		server.bodies.put("/up", "ok".getBytes());
		ReflectionHelpers.setStaticField(CldLocationManager.class, "mCldLocMgr", null);
		// A zero last-upload time lets the first gather post at once; the network test sets it to
		// now to hold posts back.
		ReflectionHelpers.setStaticField(CldLoctionUpl.class, "mLastUpTime", 0L);
		ReflectionHelpers.setStaticField(CldLoctionUpl.class, "mLastX", 0L);
		ReflectionHelpers.setStaticField(CldLoctionUpl.class, "mNlpReq", null);
		((List<?>) ReflectionHelpers.getStaticField(CldLoctionUpl.class, "mPosReqs")).clear();
		lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mgr = CldLocationManager.getInstance();
		mgr.setContext(app);
		mgr.setLocUrl(server.url("/up"));
	}

	@After
	public void tearDown() {
		mgr.stopLocation();
		mgr.setLocUrl(null);
		server.close();
	}

	@Test
	public void gpsPositionIsPostedEncrypted() throws Exception {
		mgr.startLocation();
		// Starting location creates the upload timer.
		assertNotNull(ReflectionHelpers.getStaticField(CldLoctionUpl.class, "mTimer"));
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(22.54);
		loc.setLongitude(114.05);
		loc.setAccuracy(8);
		shadowOf(lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();

		// One gather posts the queued GPS fix, giving exactly one hit.
		CldLoctionUpl.gatherTask().run();
		assertEquals(1, server.hits.get());
		JSONObject req = requests().getJSONObject(0);
		assertEquals("1.0", req.getString("ver"));
		// The device block carries a cell signal of -113 in this environment, plus macs and
		// nettype keys.
		assertEquals(-113, req.getJSONObject("di").getJSONObject("cell").getInt("signal"));
		assertTrue(req.getJSONObject("di").has("macs") && req.getJSONObject("di").has("nettype"));
		JSONObject hi = req.getJSONObject("hi");
		// A GPS fix is marked gps "1", and its latitude, longitude and accuracy are sent as
		// strings.
		assertEquals("1", hi.getString("gps"));
		assertEquals("22.54", hi.getString("glat"));
		assertEquals("114.05", hi.getString("glng"));
		assertEquals("8", hi.getString("precision"));

		// The same point again is not queued.
		CldLoctionUpl.gatherTask().run();
		// The repeated point leaves the queue empty.
		assertEquals(0, ((List<?>) ReflectionHelpers.getStaticField(CldLoctionUpl.class, "mPosReqs")).size());
		mgr.stopLocation();
		// Stopping location cancels and clears the timer.
		assertNull(ReflectionHelpers.getStaticField(CldLoctionUpl.class, "mTimer"));
	}

	@Test
	public void networkPositionsWaitForSixOrFiveMinutes() throws Exception {
		// With the last upload just now, network points are held. Gathers 1 to 5 post nothing, and
		// the sixth posts all six queued points in one request.
		ReflectionHelpers.setStaticField(CldLoctionUpl.class, "mLastUpTime", System.currentTimeMillis());
		for (int i = 1; i <= 6; i++) {
			CldLoctionUpl.updatePos(116.0 + i * 0.01, 39.9, "network");
			// Closer than 3000 units (under 0.00083 degrees) to the last point: dropped.
			CldLoctionUpl.updatePos(116.0 + i * 0.01 + 0.0005, 39.9, "dropped");
			CldLoctionUpl.gatherTask().run();
			// Hits stay 0 for i = 1 to 5 and become 1 at i = 6.
			assertEquals(i < 6 ? 0 : 1, server.hits.get());
		}
		JSONArray reqs = requests();
		assertEquals(6, reqs.length());
		JSONObject hi = reqs.getJSONObject(5).getJSONObject("hi");
		assertEquals("network", hi.getString("src"));
		assertEquals("0", hi.getString("gps"));
		// 116.0 + 6 × 0.01 can print with trailing digits, so only the first six characters are
		// compared.
		assertEquals("116.06", hi.getString("nlng").substring(0, 6));
		assertEquals("39.9", hi.getString("nlat"));

		CldLoctionUpl.updatePos(117.0, 40.0, "network");
		CldLoctionUpl.gatherTask().run();
		// A single new point with a recent upload is not posted.
		assertEquals(1, server.hits.get());
		// Backdating the last upload by 301 s, past five minutes, lets the next gather post the
		// held point.
		ReflectionHelpers.setStaticField(CldLoctionUpl.class, "mLastUpTime", System.currentTimeMillis() - 301000);
		CldLoctionUpl.gatherTask().run();
		assertEquals(2, server.hits.get());
	}

	private JSONArray requests() throws Exception {
		byte[] plain = new SecretUtil(Const.strKey).decrypt(server.lastBody);
		// The decrypted bytes are read in Const.locCharacterEncode, the same encoding the test
		// uses for the plain text.
		return new JSONObject(new String(plain, Const.locCharacterEncode)).getJSONArray("requests");
	}
}
