/*
 * Reports Wi-Fi, Bluetooth and mobile network state from a ConnectivityManager and WifiManager
 * fetched once in init, which needs CldBase's context. Most getters wrap platform calls in
 * try/catch and fall back to a fixed default such as "UNKNOWN", an all-zero address, 0 or false.
 * getNetworkType checks Wi-Fi first, then classifies the mobile subtype through CldPhoneManager's
 * telephony manager, so CldPhoneManager.init must also have run.
 */
package com.belbetra.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belbetra.base.CldBase;

/**
 * 网络设备信息
 * 
 *
 */
public class CldPhoneNet {
	
	private static WifiManager mWifiManager = null;
	private static ConnectivityManager mConnectivityManager = null;
	
	/**
	 * 0：网络不可用
	 */
	public static final int NET_TYPE_UNKNOWN = 0x0000;
	
	/**
	 * 有线网络
	 */
	public static final int NET_TYPE_ETHERNET = 0x0001;
	
	/**
	 * Wi-fi网络
	 */
	public static final int NET_TYPE_WIFI = 0x0002;
	
	/**
	 * 3G网络
	 */
	public static final int NET_TYPE_3G = 0x0004;
	
	/**
	 * 2G网络
	 */
	public static final int NET_TYPE_2G = 0x0008;
	
	/**
	 * WAP网络
	 */
	public static final int NET_TYPE_WAP = 0x0010;
	
	/**
	 * 4G网络
	 */
	public static final int NET_TYPE_4G = 0x0020;
	
	/**
	 * 5G网络
	 */
	public static final int NET_TYPE_5G = 0x0040;
	

	/**
	 * 初始化
	 */
	public static void init() {
		// Guarded so only the first call fetches the services. The default Bluetooth adapter is
		// requested here with any failure ignored; getBluetoothAddress fetches it again itself.
		if(null == mConnectivityManager) {
			Context ctx = CldBase.getAppContext();
			mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 取得WifiManager对象
			mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			try {
				BluetoothAdapter.getDefaultAdapter();
			} catch(Exception e) {
			}
		}
	}

	/**
	 * 获取当前连接的WiFi的ssid
	 * 
	 * @return 若查询失败则返回"UNKNOWN"
	 */
	public static String getWifiSsid() {
		String ssid = "UNKNOWN";
		try {
			// 得到连接信息
			WifiInfo info = mWifiManager.getConnectionInfo();
			// The SSID is read only when the connection info carries a BSSID, meaning the device
			// is associated with an access point; otherwise "UNKNOWN" is returned.
			if (null != info && info.getBSSID() != null) {
				ssid = info.getSSID();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ssid;
	}

	/**
	 * 获取MAC地址
	 * 
	 * @return 若查询失败则返回"00:00:00:00:00:00"
	 */
	public static String getMacAddress() {
		// The all-zero fallback is what CldPhoneManager.getImei treats as missing and replaces
		// with the Bluetooth address.
		String macAddr = "00:00:00:00:00:00";
		try {
			WifiInfo info = mWifiManager.getConnectionInfo();
			if (null != info) {
				String addr = info.getMacAddress();
				if (null != addr) {
					macAddr = addr;
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}

		return macAddr;
	}

	/**
	 * 获取蓝牙MAC地址
	 * 
	 * @return
	 */
	public static String getBluetoothAddress() {
		String btAddr = "00:00:00:00:00:00";
		BluetoothAdapter bAdapt = null;
		try {
			bAdapt = BluetoothAdapter.getDefaultAdapter();
			// A disabled or absent adapter, or an exception, leaves the all-zero default.
			if(bAdapt != null && bAdapt.isEnabled()) {
				String addr = bAdapt.getAddress();
				if(null != addr) {
					btAddr = addr;
				}
			}
		} catch (Exception e) {
		}

		return btAddr;
	}
	
	/**
	 * 获取WIFI信号强度
	 * 
	 * @return [0 - 100],0 信号最弱，100 信号最强
	 */
	public static int getWifiRssi() {
		int MIN_RSSI = -100;
		int MAX_RSSI = -45;
		int MIN_LEVEL = 0;
		int MAX_LEVEL = 100;
		try {
			// 得到连接信息
			WifiInfo info = mWifiManager.getConnectionInfo();
			// Wi-Fi off or no connection info returns 0, the same as the weakest signal.
			if (!mWifiManager.isWifiEnabled() || info == null) {
				return 0;
			}
			// Maps RSSI linearly onto 0-100, clamping at -100 dBm and -45 dBm, with integer
			// division. Example: -70 gives (30 * 100) / 55 = 54.
			int rssi = info.getRssi();
			if (rssi <= MIN_RSSI) {
				return MIN_LEVEL;
			} else if (rssi >= MAX_RSSI) {
				return MAX_LEVEL;
			} else {
				int input = rssi - MIN_RSSI;
				int outmax = MAX_LEVEL - MIN_LEVEL;
				int inmax = MAX_RSSI - MIN_RSSI;
				return input * outmax / inmax;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * 获取当前的网络连接信息
	 * 
	 * @return [HostName:Port]
	 */
	public static String getProxy() {
		// Uses the system-wide default proxy and returns "host:port" only when a non-empty host
		// and a port other than -1 are set; otherwise null.
		String proxyHost = android.net.Proxy.getDefaultHost();
		int port = android.net.Proxy.getDefaultPort();
		if (proxyHost != null && !proxyHost.equals("") && port != -1){
			return proxyHost + ":" + port;
		} 		
		return null;
	}
	
	/**
	 * 当前Network Is Available
	 * @return
	 */
	public static boolean isNetConnected() {
		boolean bConnected = false;
		try {
			if (null != mConnectivityManager) {
				NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
				if (null != networkInfo) {
					// isAvailable reports whether connectivity is possible, not that the link is
					// fully connected.
					bConnected = networkInfo.isAvailable();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bConnected;
	}
		
	/**
	 * 当前WifiManager可用，网络状态为Connected
	 * @return
	 */
	public static boolean isWifiConnected() {
		boolean bConnected = false;
		if (null == mWifiManager || null == mConnectivityManager) {
			return bConnected;
		}
		// Wifi 硬件开关未开启
		if(!mWifiManager.isWifiEnabled()) {
			return bConnected;
		}
		try {
			// Returns true once any network whose type name equals "WIFI", ignoring case, is
			// connected. A disabled Wi-Fi radio or missing services return false before the scan.
			NetworkInfo[] infos = mConnectivityManager.getAllNetworkInfo();
			if (null == infos) {
				return bConnected;
			}
			for (NetworkInfo ni : infos) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI")
						&& ni.isConnected()) {
					bConnected = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bConnected;
	}

	/**
	 * 获取当前的网络连接类型
	 * 
	 * @return  网络类型
	 */
	public static int getNetworkType() {
		try {
			if (mConnectivityManager == null) {
				return CldPhoneNet.NET_TYPE_UNKNOWN;
			}
			NetworkInfo networkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Wi-Fi wins when both are connected. For mobile, only the 2G, 3G and 4G classes are
			// produced. Subtypes not listed map to UNKNOWN, as does a missing or disconnected
			// mobile network.
			if (networkInfo != null
					&& networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				return CldPhoneNet.NET_TYPE_WIFI;
			}
			networkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
				return CldPhoneNet.NET_TYPE_UNKNOWN;
			}
			
			int ntype = CldPhoneManager.getTm().getNetworkType();
			switch (ntype) {
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return CldPhoneNet.NET_TYPE_2G;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return CldPhoneNet.NET_TYPE_3G;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return CldPhoneNet.NET_TYPE_4G;
			default:
				return CldPhoneNet.NET_TYPE_UNKNOWN;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return CldPhoneNet.NET_TYPE_UNKNOWN;
	}
	
    public static void toNetWorkSetting(Context context) {
	   // ICE_CREAM_SANDWICH and later open the main Settings screen; earlier releases open the
	   // wireless settings screen.
	   int sdkVersion = android.os.Build.VERSION.SDK_INT ;
	   if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	       context.startActivity(new Intent(Settings.ACTION_SETTINGS));
	   } else {
	       context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	   }
    }	
}
