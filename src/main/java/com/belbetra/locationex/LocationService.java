/*
 * Assembles the JSON for a position upload from phone, Wi-Fi and GPS state, then encrypts it with
 * SecretUtil. Phone number, IMEI and IMSI set in Const take precedence over the device's own
 * values. Through orDefault, empty or "unknown" values fall back to Const defaults. One lazily
 * made instance serves all callers.
 */
package com.belbetra.locationex;

import android.net.wifi.ScanResult;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belbetra.device.CldPhoneManager;
import com.belbetra.device.CldPhoneNet;
import com.belbetra.location.inner.CldLocationGps;
import com.belbetra.locationex.util.SecretUtil;
import com.belbetra.locationex.util.Utils;
import com.belbetra.net.CldNetUtil;
import com.belbetra.net.wifi.CldWifiUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the location requests that CldLoctionUpl uploads, and encrypts them.
 */
public class LocationService {
	private static LocationService mInstance = null;

	public static synchronized LocationService getInstance() {
		if (null == mInstance) {
			mInstance = new LocationService();
		}
		return mInstance;
	}

	private LocationService() {
	}

	/**
	 * One request as JSON text: "di" the device's cell, Wi-Fi and network, "hi" the fix and who
	 * asks. lon = lat = 0 with src null asks with the current GPS fix; otherwise with the network
	 * fix lon/lat from src.
	 */
	public String getOneLocReq(double lon, double lat, String src) throws Exception {
		// GPS mode needs all three conditions. For example, (0, 0, null) sends CldLocationGps's
		// fix, while (0, 0, "nlp") sends a network fix at 0, 0.
		boolean gps = (0 == lon && 0 == lat && null == src);
		TelephonyManager tm = CldPhoneManager.getTm();
		// mccMnc[0] is the MCC and mccMnc[1] the MNC; each becomes an int, with 0 as
		// Utils.getInt's fallback.
		String[] mccMnc = Utils.getMccMnc(tm);

		JSONObject cell = new JSONObject();
		cell.put("cellid", CldPhoneManager.getCID());
		cell.put("lac", CldPhoneManager.getLAC());
		cell.put("mcc", Utils.getInt(mccMnc[0], 0));
		cell.put("mnc", Utils.getInt(mccMnc[1], 0));
		cell.put("signal", Const.iDefCellSig);

		JSONArray macs = new JSONArray();
		List<ScanResult> scans = CldWifiUtil.getWifiList();
		// At most Const.iMaxWifiInReq scan results are sent, in the order getWifiList gives them;
		// a null list gives an empty array.
		for (int i = 0; null != scans && i < scans.size() && i < Const.iMaxWifiInReq; i++) {
			JSONObject mac = new JSONObject();
			mac.put("mac", scans.get(i).BSSID);
			mac.put("signal", scans.get(i).level);
			macs.put(mac);
		}
		JSONObject mmac = new JSONObject();
		// Without a Wi-Fi connection, mmac holds only signal 0 and no mac key.
		if (CldPhoneNet.isWifiConnected()) {
			mmac.put("mac", CldWifiUtil.getCurrentBSSID());
			mmac.put("signal", CldWifiUtil.getCurrentWifiInfo().getRssi());
		} else {
			mmac.put("signal", 0);
		}

		JSONObject di = new JSONObject();
		di.put("cell", cell);
		di.put("macs", macs);
		di.put("mmac", mmac);
		di.put("nettype", CldNetUtil.getNetType(tm));
		// A set Const.strPhnum replaces the device's number even when it is empty; orDefault then
		// turns empty or "unknown" into "".
		di.put("phnum", orDefault(null != Const.strPhnum ? Const.strPhnum : CldPhoneManager.getPhoneNumber(), ""));

		JSONObject hi = new JSONObject();
		// 1 only for a CDMA phone; a null TelephonyManager gives 0.
		hi.put("cdma", (null != tm && TelephonyManager.PHONE_TYPE_CDMA == tm.getPhoneType()) ? 1 : 0);
		hi.put("clientid", Const.strClientId);
		// Coordinates go out as strings, with "0" when not in GPS mode.
		hi.put("glat", gps ? String.valueOf(CldLocationGps.mLatitude) : "0");
		hi.put("glng", gps ? String.valueOf(CldLocationGps.mLongtitude) : "0");
		hi.put("gps", gps ? "1" : "0");
		hi.put("imei", orDefault(null != Const.strImei ? Const.strImei : CldPhoneManager.getImei(), Const.strDefImei));
		hi.put("imsi", orDefault(null != Const.strImsi ? Const.strImsi : CldPhoneManager.getImsi(), Const.strDefImsi));
		hi.put("license", Const.strLicense);
		hi.put("mac", orDefault(CldWifiUtil.getMacAddress(), Const.strDefMac));
		hi.put("nlat", String.valueOf(gps ? 0.0 : lat));
		hi.put("nlng", String.valueOf(gps ? 0.0 : lon));
		// Truncated toward zero, so an accuracy of 12.8 is sent as "12".
		hi.put("precision", gps ? String.valueOf((int) CldLocationGps.mAccuracy) : "0");
		// In GPS mode src is Const.strSrc; otherwise it is the caller's value.
		hi.put("src", gps ? Const.strSrc : src);

		JSONObject req = new JSONObject();
		req.put("di", di);
		req.put("hi", hi);
		req.put("ver", "1.0");
		return req.toString();
	}

	/**
	 * Encrypts the text's Const.locCharacterEncode bytes with Const.strKey.
	 *
	 * @return the encrypted bytes, one char each (ISO-8859-1)
	 */
	public String encrypt(String text) {
		try {
			// Every call uses the same key, and the text becomes bytes in Const.locCharacterEncode
			// before encryption.
			byte[] data = new SecretUtil(Const.strKey).encrypt(text.getBytes(Const.locCharacterEncode));
			// ISO-8859-1 maps each byte 0 to 255 to one char, so the string holds the ciphertext
			// without loss and getBytes("ISO-8859-1") gives it back.
			return new String(data, "ISO-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, such as an unsupported encoding, gives null after the stack trace is
		// printed.
		return null;
	}

	private static String orDefault(String value, String def) {
		// For example, orDefault("unknown", "x") and orDefault(null, "x") both give "x", while
		// orDefault("abc", "x") gives "abc".
		return (TextUtils.isEmpty(value) || "unknown".equals(value)) ? def : value;
	}
}
