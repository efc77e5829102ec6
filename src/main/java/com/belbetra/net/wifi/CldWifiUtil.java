/*
 * Static facade over the system WifiManager and a WifiApManager built from it. It switches Wi-Fi
 * on and off, builds and joins network configurations, and reads the current SSID, BSSID, MAC and
 * IP. It also starts scans, holds Wi-Fi and multicast locks and switches the hotspot. init must
 * run first: it sets mWifiManager, which most methods use directly, while most hotspot methods
 * check mWifiAp and return false or null instead. All state is static and shared by every caller,
 * including the lazily created locks and the cached hotspot status read by isApEnable and
 * getWifiOrApIpAddress.
 */
package com.belbetra.net.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.belbetra.log.CldLog;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

public class CldWifiUtil {

	private static final String WIFI_LOCK = "WifiLock";
	private static final String MULTICAST_LOCK = "MulticastLock";
	private static WifiManager mWifiManager = null;
	private static WifiManager.WifiLock mWifiLock = null;
	private static WifiManager.MulticastLock mMulticastLock = null;
	private static WifiApManager mWifiAp = null;

	/**
	 * Only the first call does any work; later calls are ignored, so the first Context passed
	 * decides the manager.
	 */
	public static void init(Context context) {

		if (null == mWifiManager) {
			mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			mWifiAp = new WifiApManager(mWifiManager);
		}
	}

	public enum PassType {
		NullPass, SimplePass, WapPass
	}

	public enum ConfigurationType {
		Wifi, AP
	}

	/**
	 * Calls setWifiEnabled only when the state differs, so repeated calls change nothing.
	 */
	public static void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public static void closeWifi() {
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}

	public static boolean isWifiOpen() {
		return mWifiManager.isWifiEnabled();
	}

	/**
	 * Builds a configuration without adding it. In Wifi mode the SSID and keys are wrapped in
	 * double quotes; AP mode passes them raw.
	 */
	public static WifiConfiguration createWifiInfo(String ssid, String password, PassType passType, ConfigurationType configurationType) {
		WifiConfiguration config = new WifiConfiguration();
		// Clears every bitset so that only the flags set below apply.
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		switch (configurationType) {
			case Wifi:
				// Wifi mode quotes the name, so Home becomes "Home", the same quoted form
				// findConfiguredNetwork compares against.
				config.SSID = "\"" + ssid + "\"";
				// A saved entry with the same name is removed from the system right away, even
				// though this method adds nothing itself.
				WifiConfiguration saved = findConfiguredNetwork(ssid);
				if (saved != null) {
					mWifiManager.removeNetwork(saved.networkId);
				}
				switch (passType) {
					case NullPass:
						config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						break;
					case SimplePass:
						// hiddenSSID is set for both WEP and WPA, so the network is probed even
						// when it does not broadcast its name.
						config.hiddenSSID = true;
						config.wepKeys[0] = "\"" + password + "\"";
						// WEP with shared-key authentication and no key management; the key is
						// quoted, so it is read as an ASCII passphrase.
						config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
						config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						config.wepTxKeyIndex = 0;
						break;
					case WapPass:
						// WPA-PSK with both TKIP and CCMP allowed as group and pairwise ciphers.
						config.preSharedKey = "\"" + password + "\"";
						config.hiddenSSID = true;
						config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
						config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
						config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
						config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
						config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
						break;
				}
				break;
			// Hotspot mode: the name and keys are stored unquoted, and the base flags allow all
			// four group ciphers before the pass type adds its own.
			default:
				config.SSID = ssid;
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.wepTxKeyIndex = 0;
				switch (passType) {
					case NullPass:
						// An open hotspot gets an empty WEP key at index 0.
						config.wepKeys[0] = "";
						config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						config.wepTxKeyIndex = 0;
						break;
					case SimplePass:
						config.hiddenSSID = true;
						config.wepKeys[0] = password;
						break;
					case WapPass:
						config.preSharedKey = password;
						config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
						config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
						config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
						config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
						config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
						break;
				}
				break;
		}
		return config;

	}

	/**
	 * Returns the id the system assigns to the network, or -1 when adding fails.
	 */
	public static int addNetwork(WifiConfiguration wifiConfiguration) {
		return mWifiManager.addNetwork(wifiConfiguration);
	}

	public static boolean enableNetwork(int networkId, boolean disableOthers) {
		return mWifiManager.enableNetwork(networkId, disableOthers);
	}

	public static boolean addNetworkConnect(WifiConfiguration wifiConfiguration, boolean disableOthers) {
		// The id from addNetwork goes straight to enableNetwork; with disableOthers true every
		// other saved network is disabled too.
		int i = mWifiManager.addNetwork(wifiConfiguration);
		return enableNetwork(i, disableOthers);
	}

	public static void disconnectWifi(WifiConfiguration wifiConfiguration) {
		if (wifiConfiguration != null) {
			disconnectWifi(wifiConfiguration.networkId);
		}
	}

	public static void disconnectWifi(int networkId) {
		mWifiManager.disableNetwork(networkId);
	}

	/**
	 * Returns the first saved network whose SSID equals the quoted name, or null, also when the
	 * saved networks cannot be read.
	 */
	private static WifiConfiguration findConfiguredNetwork(String ssid) {
		List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
		if (null == networks) {
			return null;
		}
		Iterator<WifiConfiguration> iterator = networks.iterator();
		WifiConfiguration wifiConfiguration = null;
		do {
			if (!iterator.hasNext()) {
				return null;
			}
			wifiConfiguration = iterator.next();
		} while (!wifiConfiguration.SSID.equals("\"" + ssid + "\""));
		return wifiConfiguration;
	}

	public static WifiInfo getCurrentWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	public static String getCurrentBSSID() {
		WifiInfo info = getCurrentWifiInfo();
		if (info != null) {
			String bssid = info.getBSSID();
			// A null or empty BSSID falls back to the all-zero address.
			if (!TextUtils.isEmpty(bssid)) {
				return bssid;
			}
		}
		return "00:00:00:00:00:00";
	}

	public static String getCurrentWifiName() {
		WifiInfo info = getCurrentWifiInfo();
		if (info != null) {
			String s = info.getSSID();
			// Only a quoted name is unwrapped, e.g. "Home" gives Home; an unquoted SSID, or one of
			// two characters or fewer, yields the empty string.
			if (!TextUtils.isEmpty(s) && s.length() > 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
				return s.substring(1, s.length() - 1);
			}
		}
		return "";
	}

	public static int getCurrentNetworkId() {
		WifiInfo info = getCurrentWifiInfo();
		if (info != null) {
			return info.getNetworkId();
		}
		// 0 is returned when no connection info is available.
		return 0;
	}

	public static String getMacAddress() {
		WifiInfo info = getCurrentWifiInfo();
		if (info != null) {
			return info.getMacAddress();
		}
		return "00:00:00:00:00:00";
	}

	public static String intToIp(int ipAddress) {

		// The int holds the first octet in its low byte, so 0x0101A8C0 becomes 192.168.1.1.
		return ((ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF));
	}

	public static String getIPAddress() {
		WifiInfo info = getCurrentWifiInfo();
		if (info != null) {
			return intToIp(info.getIpAddress());
		}
		return "0.0.0.0";
	}
	
	/**
	 * While the hotspot is on, the address comes from the AP manager; the hotspot check may be up
	 * to 3 s out of date.
	 */
	public static String getWifiOrApIpAddress() {
		if (isApEnable()) {
			return getApLocalHostIP();
		}
		return getIPAddress();
	}

	public static void startScan() {
		mWifiManager.startScan();
	}

	public static List<ScanResult> getWifiList() {
		return mWifiManager.getScanResults();
	}

	public static String getLastSucceedAddress() {

		DhcpInfo myDhcpInfo = mWifiManager.getDhcpInfo();
		if (myDhcpInfo == null) {
			return "255.255.255.255";
		}

		int broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask) | ~myDhcpInfo.netmask;
		byte[] quads = new byte[4];
		// Low byte first, the same byte order intToIp uses.
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		// Any failure falls back to the limited broadcast address.
		try {
			return InetAddress.getByAddress(quads).getHostAddress();
		} catch (Exception e) {
		}
		return "255.255.255.255";
	}

	public static void lockWifi() {
		// The lock is created once and reused; every call acquires it again.
		if (null == mWifiLock) {
			mWifiLock = mWifiManager.createWifiLock(WIFI_LOCK);
		}
		mWifiLock.acquire();
	}

	public static void unlockWifi() {
		// Released only while held, so extra unlock calls do nothing.
		if (null != mWifiLock && mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	public static void lockMulticast() {
		if (null == mMulticastLock) {
			mMulticastLock = mWifiManager.createMulticastLock(MULTICAST_LOCK);
		}
		mMulticastLock.acquire();
	}

	public static void unlockMulticast() {
		if (null != mMulticastLock && mMulticastLock.isHeld()) {
			mMulticastLock.release();
		}
	}

	/**
	 * mEnabling stops a second enableAp call from starting while one is still polling;
	 * mLastGetEnableTime and mApEnable cache the hotspot state for isApEnable.
	 */
	private static boolean mEnabling = false;
	private static long mLastGetEnableTime = 0;
	private static boolean mApEnable = false;

	public static boolean enableAp(boolean isEnable) {
		// Returns false at once when init has not run or another call is still switching; the
		// guard is a plain static field.
		if (null != mWifiAp && !mEnabling) {
			mEnabling = true;
			boolean bEnabled = mWifiAp.isEnabled();
			if (isEnable != bEnabled) {
				try {
					WifiConfiguration apCfg = mWifiAp.getConfiguration();
					mWifiAp.setEnabled(apCfg, isEnable);
					int loop = 0;
					// poll the hotspot state until it matches or the attempts run out
					while (isEnable != bEnabled && loop++ < 20) {
						Thread.sleep(400L);
						bEnabled = mWifiAp.isEnabled();
						Thread.sleep(200);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (isEnable) {
				CldLog.d("enable result: " + bEnabled);
			} else {
				CldLog.d("disable result: " + bEnabled);
			}
			mEnabling = false;
			// True when the last observed state matches the request, including when no change was
			// needed.
			return isEnable == bEnabled;
		}else{
			return false;
		}
	}

	public static boolean isApEnable() {
		if (null == mWifiAp) {
			return false;
		}
		long curTime = System.currentTimeMillis();
		// Queries the hotspot at most once every 3000 ms; within that window the cached value is
		// returned even if the state changed, and enableAp does not refresh it.
		if ((curTime - mLastGetEnableTime) > 3000) {
			mLastGetEnableTime = curTime;
			mApEnable = mWifiAp.isEnabled();
		}
		return mApEnable;
	}

	/**
	 * Null when init has not run.
	 */
	public static WifiConfiguration getApConfiguration() {
		if (null == mWifiAp) {
			return null;
		}
		return mWifiAp.getConfiguration();

	}

	public static List<String> getApConnectedIP() {
		if (null == mWifiAp) {
			return null;
		}
		return mWifiAp.getConnectedIP();

	}

	/**
	 * Unlike the other hotspot methods this uses mWifiAp directly, so init must have run.
	 */
	public static String getApLocalHostIP() {
		return mWifiAp.getLocalHostIP();

	}

}
