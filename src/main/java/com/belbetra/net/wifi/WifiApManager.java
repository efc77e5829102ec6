/*
 * Controls and inspects the Wi-Fi hotspot. isEnabled, getConfiguration and setEnabled call
 * WifiManager methods by name through invoke, which turns any reflection or call failure into
 * null. getConnectedIP reads the kernel ARP table for client addresses. getLocalHostIP picks this
 * device's IPv4 address from an interface named like wlan or ap.
 */
package com.belbetra.net.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hotspot control through WifiManager's hidden calls, by reflection. Where the platform lacks a
 * call, the hotspot reads as off and its configuration as null.
 */
public class WifiApManager {

	private final WifiManager mWifiManager;

	public WifiApManager(WifiManager wifiManager) {
		mWifiManager = wifiManager;
	}

	public boolean isEnabled() {
		Object enabled = invoke("isWifiApEnabled", new Class<?>[0]);
		// Boolean.TRUE.equals treats the null from a missing method as off.
		return Boolean.TRUE.equals(enabled);
	}

	public WifiConfiguration getConfiguration() {
		return (WifiConfiguration) invoke("getWifiApConfiguration", new Class<?>[0]);
	}

	/**
	 * @return false when the platform refused or lacks the call
	 */
	public boolean setEnabled(WifiConfiguration config, boolean enabled) {
		Object res = invoke("setWifiApEnabled", new Class<?>[] { WifiConfiguration.class, boolean.class },
				config, enabled);
		return Boolean.TRUE.equals(res);
	}

	/**
	 * @return the IPv4 addresses of the hotspot's clients, from the ARP table
	 */
	public List<String> getConnectedIP() {
		List<String> ips = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
			// Columns: IP address, HW type, Flags, HW address, Mask, Device. The first line is the
			// header; an incomplete entry has the address 00:00:00:00:00:00.
			String line = reader.readLine();
			while (null != (line = reader.readLine())) {
				String[] cols = line.trim().split("\\s+");
				// At least four columns are needed, so a cut-off line is skipped instead of
				// indexing past the array.
				if (cols.length >= 4 && !"00:00:00:00:00:00".equals(cols[3])) {
					// The Device column is not checked, so neighbours on any interface are listed,
					// not only hotspot clients.
					ips.add(cols[0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ips;
	}

	/**
	 * @return this device's IPv4 address on its Wi-Fi or hotspot interface, null without one
	 */
	public String getLocalHostIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				String name = ni.getName();
				// Only interfaces that are up and named like wlan0, ap0 or softap0 are looked at;
				// others, such as lo, are skipped.
				if (!ni.isUp() || !(name.startsWith("wlan") || name.startsWith("ap") || name.contains("softap"))) {
					continue;
				}
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						// The first IPv4 address found is returned, so with both a Wi-Fi and a
						// hotspot interface up, the order from getNetworkInterfaces decides which
						// one.
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private Object invoke(String method, Class<?>[] types, Object... args) {
		try {
			// getMethod finds public methods only; a missing method throws and ends in null below.
			return WifiManager.class.getMethod(method, types).invoke(mWifiManager, args);
		} catch (Exception e) {
			// Any failure, whether a missing method, wrong arguments or an exception inside the
			// call, returns null.
			return null;
		}
	}
}
