/*
 * Reports the current operator's MCC and whether it is mainland China's. The single instance holds
 * no state, so the context passed to getInstance is not kept.
 */
package com.belbetra.locationex.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.belbetra.locationex.util.Utils;

/**
 * Facts about the phone's network.
 */
public class ClientInfoUtil {
	private static ClientInfoUtil mInstance = null;

	public static synchronized ClientInfoUtil getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new ClientInfoUtil();
		}
		return mInstance;
	}

	private ClientInfoUtil() {
	}

	/**
	 * @return the network operator's MCC, "" when there is none
	 */
	public String getMcc(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager gives "", which isInMainLand treats as not mainland.
		return (null == tm) ? "" : Utils.getMccMnc(tm)[0];
	}

	/**
	 * @return true for mainland China's MCC 460
	 */
	public boolean isInMainLand(String mcc) {
		return "460".equals(mcc);
	}
}
