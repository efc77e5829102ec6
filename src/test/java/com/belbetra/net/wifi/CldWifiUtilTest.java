/*
 * Exercises CldWifiUtil's static wrappers around WifiManager under Robolectric. Covered are
 * switching Wi-Fi, reading connection info, scanning, building and saving configurations, locks,
 * IP formatting and the hotspot calls. Tests take the WifiManager that CldWifiUtil cached at init,
 * so shadow changes made here are what it reads. configurationWithoutSavedNetworks clears that
 * cache, so init fetches a manager shadowed by NoSavedNetworks.
 */
package com.belbetra.net.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belbetra.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CldWifiUtilTest {
	private WifiManager wm;

	@Before
	public void setUp() {
		TestApp.init();
		// This is the same instance CldWifiUtil uses, so the shadow setters below change what it
		// sees.
		wm = ReflectionHelpers.getStaticField(CldWifiUtil.class, "mWifiManager");
	}

	@Test
	public void wifiJobs() {
		CldWifiUtil.closeWifi();
		assertFalse(CldWifiUtil.isWifiOpen());
		CldWifiUtil.openWifi();
		assertTrue(CldWifiUtil.isWifiOpen());

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("office");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setNetworkId(7);
		shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf(wm).setConnectionInfo(info);
		assertEquals("office", CldWifiUtil.getCurrentWifiName());
		assertEquals("00:11:22:33:44:55", CldWifiUtil.getCurrentBSSID());
		assertEquals(7, CldWifiUtil.getCurrentNetworkId());
		assertEquals("aa:bb:cc:dd:ee:ff", CldWifiUtil.getMacAddress());

		shadowOf(wm).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "[WPA2]", -60, 2412)));
		// The scan list is whatever the shadow was given, returned after startScan.
		CldWifiUtil.startScan();
		assertEquals("office", CldWifiUtil.getWifiList().get(0).SSID);

		// WapPass with Wifi builds a WPA-PSK configuration. addNetworkConnect with true saves and
		// enables it, and disconnectWifi disables that network id.
		WifiConfiguration cfg = CldWifiUtil.createWifiInfo("office", "secret1234",
				CldWifiUtil.PassType.WapPass, CldWifiUtil.ConfigurationType.Wifi);
		assertTrue(CldWifiUtil.addNetworkConnect(cfg, true));
		int id = wm.getConfiguredNetworks().get(0).networkId;
		assertTrue(shadowOf(wm).isNetworkEnabled(id));
		CldWifiUtil.disconnectWifi(id);
		assertFalse(shadowOf(wm).isNetworkEnabled(id));
		// Building a configuration for an SSID already saved removes the saved one.
		CldWifiUtil.createWifiInfo("office", null, CldWifiUtil.PassType.NullPass, CldWifiUtil.ConfigurationType.Wifi);
		assertTrue(wm.getConfiguredNetworks().isEmpty());

		// The shadow counts each held lock. Releasing both returns the count to zero, and the
		// multicast lock reports it is no longer held.
		CldWifiUtil.lockWifi();
		CldWifiUtil.lockMulticast();
		assertEquals(2, shadowOf(wm).getActiveLockCount());
		CldWifiUtil.unlockWifi();
		CldWifiUtil.unlockMulticast();
		assertEquals(0, shadowOf(wm).getActiveLockCount());
		assertFalse(((WifiManager.MulticastLock) ReflectionHelpers.getStaticField(CldWifiUtil.class,
				"mMulticastLock")).isHeld());
	}

	@Test
	public void configurationsByModeAndPassType() {
		WifiConfiguration open = CldWifiUtil.createWifiInfo("n", "", CldWifiUtil.PassType.NullPass,
				CldWifiUtil.ConfigurationType.Wifi);
		// Station configurations wrap the SSID and keys in double quotes. AP configurations store
		// them bare, as the hot and pw checks show.
		assertEquals("\"n\"", open.SSID);
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		WifiConfiguration wep = CldWifiUtil.createWifiInfo("n", "abc", CldWifiUtil.PassType.SimplePass,
				CldWifiUtil.ConfigurationType.Wifi);
		// SimplePass builds WEP: the key goes in slot 0, there is no key management, and shared
		// authentication is allowed.
		assertEquals("\"abc\"", wep.wepKeys[0]);
		assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertTrue(wep.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));
		WifiConfiguration wpa = CldWifiUtil.createWifiInfo("n", "pw", CldWifiUtil.PassType.WapPass,
				CldWifiUtil.ConfigurationType.Wifi);
		assertEquals("\"pw\"", wpa.preSharedKey);
		assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

		WifiConfiguration ap = CldWifiUtil.createWifiInfo("hot", "pw", CldWifiUtil.PassType.WapPass,
				CldWifiUtil.ConfigurationType.AP);
		assertEquals("hot", ap.SSID);
		assertEquals("pw", ap.preSharedKey);
		// An AP configuration with WapPass enables the RSN protocol.
		assertTrue(ap.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
		WifiConfiguration apWep = CldWifiUtil.createWifiInfo("hot", "abc", CldWifiUtil.PassType.SimplePass,
				CldWifiUtil.ConfigurationType.AP);
		assertEquals("abc", apWep.wepKeys[0]);
	}

	/** A device that cannot read its saved networks, as while Wi-Fi is off. */
	@Implements(WifiManager.class)
	public static class NoSavedNetworks extends ShadowWifiManager {
		/**
		 * Returning null gives createWifiInfo's lookup of saved networks nothing to compare
		 * against. It must still build the configuration.
		 */
		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			return null;
		}
	}

	@Test
	@Config(shadows = NoSavedNetworks.class)
	public void configurationWithoutSavedNetworks() {
		// Clearing the cached manager makes TestApp.init fetch one under the NoSavedNetworks
		// shadow. The finally block clears it again so later tests start from a normal manager.
		ReflectionHelpers.setStaticField(CldWifiUtil.class, "mWifiManager", null);
		try {
			TestApp.init();
			assertEquals("\"n\"", CldWifiUtil.createWifiInfo("n", "", CldWifiUtil.PassType.NullPass,
					CldWifiUtil.ConfigurationType.Wifi).SSID);
		} finally {
			ReflectionHelpers.setStaticField(CldWifiUtil.class, "mWifiManager", null);
		}
	}

	@Test
	public void addressesAndHotspot() {
		// The int is read low byte first: 0xC0, 0xA8, 0x01, 0x14 give 192.168.1.20.
		assertEquals("192.168.1.20", CldWifiUtil.intToIp(0x1401A8C0));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x1401A8C0;
		dhcp.netmask = 0x00FFFFFF;
		shadowOf(wm).setDhcpInfo(dhcp);
		assertEquals("192.168.1.255", CldWifiUtil.getLastSucceedAddress());

		// The platform here lacks the hidden hotspot calls: off, no configuration, no throw.
		assertFalse(CldWifiUtil.isApEnable());
		assertNull(CldWifiUtil.getApConfiguration());
		assertTrue(CldWifiUtil.enableAp(false));
		assertTrue(null != CldWifiUtil.getApConnectedIP());
		// With the hotspot off, the combined getter gives the Wi-Fi address.
		assertEquals(CldWifiUtil.getIPAddress(), CldWifiUtil.getWifiOrApIpAddress());
	}
}
