/*
 * Tests CldPhoneNet's network readings. setUp takes the WifiManager and ConnectivityManager it
 * keeps in static fields, gives Wi-Fi a fresh connection info and turns Wi-Fi on, and names every
 * network, so each test sets only the shadow state it checks.
 */
package com.belbetra.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belbetra.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CldPhoneNetTest {
	private WifiManager wm;
	private ConnectivityManager cm;
	private WifiInfo info;

	@Before
	public void setUp() {
		TestApp.init();
		// Reading the private static fields makes the shadows changed here the same objects
		// CldPhoneNet reads.
		wm = ReflectionHelpers.getStaticField(CldPhoneNet.class, "mWifiManager");
		cm = ReflectionHelpers.getStaticField(CldPhoneNet.class, "mConnectivityManager");
		info = ShadowWifiInfo.newInstance();
		shadowOf(wm).setConnectionInfo(info);
		wm.setWifiEnabled(true);
		// Names the networks the shadow starts with as well, not only the ones built below.
		for (NetworkInfo ni : cm.getAllNetworkInfo()) {
			name(ni);
		}
	}

	@Test
	public void networkState() {
		shadowOf(info).setSSID("home");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf(info).setRssi(-70);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// The proxy comes from these system properties as host:port; finally clears them even when
		// the assert fails, so later checks see no proxy.
		System.setProperty("http.proxyHost", "proxy.local");
		System.setProperty("http.proxyPort", "8080");
		try {
			assertEquals("proxy.local:8080", CldPhoneNet.getProxy());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}

		// The SSID comes back in quotes, as the platform reports it.
		assertEquals("\"home\"", CldPhoneNet.getWifiSsid());
		assertEquals("aa:bb:cc:dd:ee:ff", CldPhoneNet.getMacAddress());
		// The figures fit (rssi + 100) * 100 / 55, rounded down: -70 gives 54, -99 gives 1 and -45
		// gives 100.
		assertEquals(54, CldPhoneNet.getWifiRssi());
		assertTrue(CldPhoneNet.isNetConnected());
		assertTrue(CldPhoneNet.isWifiConnected());
		assertEquals(CldPhoneNet.NET_TYPE_WIFI, CldPhoneNet.getNetworkType());
		// With the properties cleared, no proxy is reported.
		assertNull(CldPhoneNet.getProxy());

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		CldPhoneNet.toNetWorkSetting(activity);
		// The settings screen is opened by starting an activity with ACTION_SETTINGS.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void rssiBoundsAndWifiOff() {
		shadowOf(info).setRssi(-100);
		// -100 and below give 0, the bottom of the 0–100 scale.
		assertEquals(0, CldPhoneNet.getWifiRssi());
		shadowOf(info).setRssi(-45);
		assertEquals(100, CldPhoneNet.getWifiRssi());
		shadowOf(info).setRssi(-99);
		assertEquals(1, CldPhoneNet.getWifiRssi());
		// With Wi-Fi off, RSSI is 0, Wi-Fi is not connected and the SSID reads "UNKNOWN".
		wm.setWifiEnabled(false);
		assertEquals(0, CldPhoneNet.getWifiRssi());
		assertFalse(CldPhoneNet.isWifiConnected());
		assertEquals("UNKNOWN", CldPhoneNet.getWifiSsid());
	}

	@Test
	public void mobileSubTypes() {
		// Wi-Fi is disconnected so the mobile subtype decides the type.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				network(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				network(ConnectivityManager.TYPE_MOBILE, 0, NetworkInfo.State.CONNECTED));
		// EDGE gives 2G, HSPAP 3G and LTE 4G; NR has no class of its own here and gives unknown.
		int[] types = { TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP,
				TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR };
		int[] expected = { CldPhoneNet.NET_TYPE_2G, CldPhoneNet.NET_TYPE_3G, CldPhoneNet.NET_TYPE_4G,
				CldPhoneNet.NET_TYPE_UNKNOWN };
		for (int i = 0; i < types.length; i++) {
			shadowOf(CldPhoneManager.getTm()).setNetworkType(types[i]);
			assertEquals(expected[i], CldPhoneNet.getNetworkType());
		}
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				network(ConnectivityManager.TYPE_MOBILE, 0, NetworkInfo.State.DISCONNECTED));
		// A disconnected mobile network also gives unknown.
		assertEquals(CldPhoneNet.NET_TYPE_UNKNOWN, CldPhoneNet.getNetworkType());
	}

	static NetworkInfo network(int type, int subType, NetworkInfo.State state) {
		// The detailed state follows the state: CONNECTED or else DISCONNECTED.
		NetworkInfo ni = ShadowNetworkInfo.newInstance((NetworkInfo.State.CONNECTED == state)
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, subType, true, state);
		return name(ni);
	}

	/** The platform names each network by its type; the shadow leaves the name out. */
	static NetworkInfo name(NetworkInfo ni) {
		// WIFI for a Wi-Fi network, MOBILE for every other type.
		ReflectionHelpers.setField(ni, "mTypeName",
				(ConnectivityManager.TYPE_WIFI == ni.getType()) ? "WIFI" : "MOBILE");
		return ni;
	}
}
