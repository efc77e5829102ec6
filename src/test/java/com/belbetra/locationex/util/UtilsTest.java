/*
 * Exercises Utils helpers under Robolectric. These include distance and acceptance between fixes,
 * the China bounds check, signal and operator conversions, cell type under airplane mode, and
 * provider checks. Text, debug and HTTP timeout helpers are covered too.
 */
package com.belbetra.locationex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.belbetra.TestApp;
import com.belbetra.locationex.Const;
import com.belbetra.locationex.LocationInfo;

import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void locationHelpers() throws Exception {
		Application app = TestApp.init();
		LocationInfo here = new LocationInfo(22.5400, 114.0500, 30);
		// Any fix is accepted when there is no previous one.
		assertTrue(Utils.distAccept(null, here));
		// The two points differ by 0.0001 degrees of latitude, about 11 m. That is rejected with
		// accuracy 40 but accepted with 60, and a point about 0.06 degrees away is accepted at 30.
		assertFalse(Utils.distAccept(new LocationInfo(22.5401, 114.0500, 40), here));
		assertTrue(Utils.distAccept(new LocationInfo(22.5401, 114.0500, 60), here));
		assertTrue(Utils.distAccept(new LocationInfo(22.6, 114.0500, 30), here));
		// One degree of latitude from the equator measures 110574 m within 1 m, and an array of
		// fewer than four values gives 0.
		assertEquals(110574, Utils.distance(new double[] { 0, 0, 1, 0 }), 1);
		assertEquals(0, Utils.distance(new double[] { 0, 0, 1 }), 0);

		assertTrue(Utils.coordInCN("116.4", "39.9"));
		assertFalse(Utils.coordInCN("140.0", "39.9"));
		Location paris = new Location("gps");
		paris.setLongitude(2.35);
		paris.setLatitude(48.85);
		assertFalse(Utils.coordInCN(paris));
		// 10 asu gives 2 × 10 − 113 = −93 dBm.
		assertEquals(-93, Utils.asu2Dbm(10));

		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setNetworkOperator("46001");
		assertArrayEquals(new String[] { "460", "01" }, Utils.getMccMnc(tm));
		shadowOf(tm).setNetworkOperator("460");
		// An operator string too short to split gives two empty strings.
		assertArrayEquals(new String[] { "", "" }, Utils.getMccMnc(tm));
		assertEquals(1, Utils.getCellType(new GsmCellLocation(), app));
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		assertTrue(Utils.airPlaneModeOn(app));
		// The same GSM cell reports 1 normally and 9 once airplane mode is on.
		assertEquals(9, Utils.getCellType(new GsmCellLocation(), app));

		LocationManager lm = app.getSystemService(LocationManager.class);
		assertTrue(Utils.hasGPSProvider(lm));
		assertTrue(Utils.hasNetworkProvider(lm));
		// A null LocationManager gives false.
		assertFalse(Utils.hasGPSProvider(null));
	}

	@Test
	public void textDebugAndTimeouts() throws Exception {
		Application app = TestApp.init();
		assertEquals("abc", Utils.isToStr(new ByteArrayInputStream("abc".getBytes())));
		assertEquals("v", Utils.getJSONValue(new JSONObject("{\"k\":\"v\"}"), "k"));
		assertEquals("", Utils.getJSONValue(new JSONObject("{}"), "k"));
		// " 12,3" parses its leading number as 12, and "x" falls back to the default 7.
		assertEquals(12, Utils.getInt(" 12,3", 0));
		assertEquals(7, Utils.getShort("x", (short) 7));

		Utils.toast(app, "hello debug");
		assertEquals("hello debug", ShadowToast.getTextOfLatestToast());
		// Besides showing a toast, the helper appends the text to the debug file under external
		// storage.
		File debug = new File(Environment.getExternalStorageDirectory(), Const.strLogDir + "/" + Const.strDebugFile);
		assertTrue(new String(Files.readAllBytes(debug.toPath())).contains("hello debug"));

		BasicHttpParams params = new BasicHttpParams();
		// One value sets the connection, socket and connection-manager timeouts alike.
		Utils.setTimeOut(params, 1234);
		assertEquals(1234, params.getIntParameter("http.connection.timeout", 0));
		assertEquals(1234, params.getIntParameter("http.socket.timeout", 0));
		assertEquals(1234L, params.getLongParameter("http.conn-manager.timeout", 0));
	}
}
