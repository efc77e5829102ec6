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

/**
 * Static wrapper over WifiManager and the hotspot manager. init must run first, since most methods
 * use mWifiManager without a null check.
 */
public class CldWifiUtil {

	private static final String WIFI_LOCK = "WifiLock";
	private static final String MULTICAST_LOCK = "MulticastLock";
	private static WifiManager mWifiManager = null;
	private static WifiManager.WifiLock mWifiLock = null;
	private static WifiManager.MulticastLock mMulticastLock = null;
	private static WifiApManager m_wifiAp = null;

	public static void init(Context context) {

		// Only the first context is used; later calls do nothing.
		if (null == mWifiManager) {
			mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			m_wifiAp = new WifiApManager(mWifiManager);
		}
	}

	public enum PassType {
		NullPass, SimplePass, WapPass
	}

	public enum ConfigurationType {
		Wifi, AP
	}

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
	 * double quotes; AP mode passes them raw. BitSet indices are set as raw ints.
	 */
	public static WifiConfiguration createWifiInfo(String ssid, String passawrd, PassType passType, ConfigurationType configurationType) {
		WifiConfiguration localWifiConfiguration1 = new WifiConfiguration();
		localWifiConfiguration1.allowedAuthAlgorithms.clear();
		localWifiConfiguration1.allowedGroupCiphers.clear();
		localWifiConfiguration1.allowedKeyManagement.clear();
		localWifiConfiguration1.allowedPairwiseCiphers.clear();
		localWifiConfiguration1.allowedProtocols.clear();
		switch (configurationType) {
			case Wifi:
				localWifiConfiguration1.SSID = "\"" + ssid + "\"";
				// Side effect: an already saved network with the same SSID is removed even if the
				// result is never added.
				WifiConfiguration localWifiConfiguration2 = isExsits(ssid);
				if (localWifiConfiguration2 != null) {
					mWifiManager.removeNetwork(localWifiConfiguration2.networkId);
				}
				switch (passType) {
					case NullPass:
						localWifiConfiguration1.allowedKeyManagement.set(0);
						break;
					case SimplePass:
						localWifiConfiguration1.hiddenSSID = true;
						localWifiConfiguration1.wepKeys[0] = "\"" + passawrd + "\"";
						localWifiConfiguration1.allowedAuthAlgorithms.set(1);
						localWifiConfiguration1.allowedKeyManagement.set(0);
						localWifiConfiguration1.wepTxKeyIndex = 0;
						break;
					case WapPass:
						localWifiConfiguration1.preSharedKey = "\"" + passawrd + "\"";
						localWifiConfiguration1.hiddenSSID = true;
						localWifiConfiguration1.allowedAuthAlgorithms.set(0);
						localWifiConfiguration1.allowedGroupCiphers.set(2);
						localWifiConfiguration1.allowedKeyManagement.set(1);
						localWifiConfiguration1.allowedPairwiseCiphers.set(1);
						localWifiConfiguration1.allowedGroupCiphers.set(3);
						localWifiConfiguration1.allowedPairwiseCiphers.set(2);
						break;
				}
				break;
			default:
				localWifiConfiguration1.SSID = ssid;
				localWifiConfiguration1.allowedAuthAlgorithms.set(1);
				localWifiConfiguration1.allowedGroupCiphers.set(3);
				localWifiConfiguration1.allowedGroupCiphers.set(2);
				localWifiConfiguration1.allowedGroupCiphers.set(0);
				localWifiConfiguration1.allowedGroupCiphers.set(1);
				localWifiConfiguration1.allowedKeyManagement.set(0);
				localWifiConfiguration1.wepTxKeyIndex = 0;
				switch (passType) {
					case NullPass:
						localWifiConfiguration1.wepKeys[0] = "";
						localWifiConfiguration1.allowedKeyManagement.set(0);
						localWifiConfiguration1.wepTxKeyIndex = 0;
						break;
					case SimplePass:
						localWifiConfiguration1.hiddenSSID = true;
						localWifiConfiguration1.wepKeys[0] = passawrd;
						break;
					case WapPass:
						localWifiConfiguration1.preSharedKey = passawrd;
						localWifiConfiguration1.allowedAuthAlgorithms.set(0);
						localWifiConfiguration1.allowedProtocols.set(1);
						localWifiConfiguration1.allowedProtocols.set(0);
						localWifiConfiguration1.allowedKeyManagement.set(1);
						localWifiConfiguration1.allowedPairwiseCiphers.set(2);
						localWifiConfiguration1.allowedPairwiseCiphers.set(1);
						break;
				}
				break;
		}
		return localWifiConfiguration1;

	}

	public static int addNetwork(WifiConfiguration wifiConfiguration) {
		return mWifiManager.addNetwork(wifiConfiguration);
	}

	public static boolean enableNetwork(int networkId, boolean disableOthers) {
		return mWifiManager.enableNetwork(networkId, disableOthers);
	}

	public static boolean addNetworkConnect(WifiConfiguration wifiConfiguration, boolean disableOthers) {
		int i = mWifiManager.addNetwork(wifiConfiguration);
		// addNetwork returns -1 on failure, and that id is passed on to enableNetwork as is.
		return enableNetwork(i, disableOthers);
	}

	public static void disconnectWifi(WifiConfiguration wifiConfiguration) {
		if (wifiConfiguration != null) {
			disconnectWifi(wifiConfiguration.networkId);
		}
	}

	public static void disconnectWifi(int paramInt) {
		mWifiManager.disableNetwork(paramInt);
	}

	/**
	 * Returns the first saved network whose SSID equals the quoted name, or null, also when the
	 * saved networks cannot be read.
	 */
	private static WifiConfiguration isExsits(String ssid) {
		List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
		if (null == networks) {
			return null;
		}
		Iterator<WifiConfiguration> localIterator = networks.iterator();
		WifiConfiguration wifiConfiguration = null;
		do {
			if (!localIterator.hasNext()) {
				return null;
			}
			wifiConfiguration = localIterator.next();
		} while (!wifiConfiguration.SSID.equals("\"" + ssid + "\""));
		return wifiConfiguration;
	}

	public static WifiInfo getCurrentWifiInfo() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info;
	}

	public static String getCurrentBSSID() {
		WifiInfo info = getCurrentWifiInfo();
		if (info != null) {
			String bssid = info.getBSSID();
			if (!TextUtils.isEmpty(bssid)) {
				return bssid;
			}
		}
		// Placeholder returned when no BSSID is reported.
		return "00:00:00:00:00:00";
	}

	public static String getCurrentWifiName() {
		WifiInfo info = getCurrentWifiInfo();
		if (info != null) {
			String s = info.getSSID();
			// Strips the surrounding quotes. An unquoted name, or a bare pair of quotes, yields
			// "".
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

		return ((ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF));
	}

	public static String getIPAddress() {
		WifiInfo info = getCurrentWifiInfo();
		if (info != null) {
			return intToIp(info.getIpAddress());
		}
		return "0.0.0.0";
	}
	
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
		List<ScanResult> scanResults = mWifiManager.getScanResults();
		return scanResults;
	}

	public static String getLastSucceedAddress() {

		DhcpInfo myDhcpInfo = mWifiManager.getDhcpInfo();
		if (myDhcpInfo == null) {
			// Falls back to the limited broadcast address when DHCP info is missing or conversion
			// fails.
			return "255.255.255.255";
		}

		int broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask) | ~myDhcpInfo.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		try {
			return InetAddress.getByAddress(quads).getHostAddress();
		} catch (Exception e) {
		}
		return "255.255.255.255";
	}

	/**
	 * The lock is created once and reused. WifiLocks are reference counted by default, so each
	 * lockWifi needs a matching unlockWifi.
	 */
	public static void lockWifi() {
		if (null == mWifiLock) {
			mWifiLock = mWifiManager.createWifiLock(WIFI_LOCK);
		}
		mWifiLock.acquire();
	}

	public static void unlockWifi() {
		if (null != mWifiLock && mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	/**
	 * Created once and reused, like the wifi lock.
	 */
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

	private static boolean mEnabling = false;
	private static long mLastGetEnableTime = 0;
	private static boolean mApEnable = false;

	/**
	 * Returns false at once before init or while another toggle is running. Otherwise it blocks
	 * the caller until the state matches or the polling ends.
	 */
	public static boolean enableAp(boolean isEnable) {
		if (null != m_wifiAp && !mEnabling) {
			mEnabling = true;
			boolean bEnalbe = m_wifiAp.isEnabled();
			if (isEnable != bEnalbe) {
				try {
					WifiConfiguration apCfg = m_wifiAp.getConfiguration();
					m_wifiAp.setEnabled(apCfg, isEnable);
					int loop = 0;
					// poll the hotspot state until it matches or the attempts run out
					while (isEnable != bEnalbe && loop++ < 20) {
						Thread.sleep(400l);
						bEnalbe = m_wifiAp.isEnabled();
						Thread.sleep(200);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (isEnable) {
				CldLog.d("enable result: " + bEnalbe);
			} else {
				CldLog.d("disable result: " + bEnalbe);
			}
			mEnabling = false;
			// True only if the final observed state matches the requested one.
			return isEnable == bEnalbe;
		}else{
			return false;
		}
	}

	/**
	 * The hotspot state is re-read at most every 3 s, so a change can show up to 3 s late.
	 */
	public static boolean isApEnable() {
		if (null == m_wifiAp) {
			return false;
		}
		long curTime = System.currentTimeMillis();
		if ((curTime - mLastGetEnableTime) > 3000) {
			mLastGetEnableTime = curTime;
			mApEnable = m_wifiAp.isEnabled();
		}
		return mApEnable;
	}

	public static WifiConfiguration getApConfiguration() {
		if (null == m_wifiAp) {
			return null;
		}
		return m_wifiAp.getConfiguration();

	}

	public static List<String> getApConnectedIP() {
		if (null == m_wifiAp) {
			return null;
		}
		return m_wifiAp.getConnectedIP();

	}

	/**
	 * Unlike the other AP getters this has no null check, so it requires init.
	 */
	public static String getApLocalHostIP() {
		return m_wifiAp.getLocalHostIP();

	}

}
