/*
 * Static helpers for the networking layer: gzip compression and decompression of byte arrays,
 * reducing a URL to its last path segment, describing the active connection and the mobile radio
 * type, and tallying traffic. updateFlow writes one shared CldFlowBean, splitting byte counts into
 * wifi and mobile totals as well as a grand total. isMoblieFlowExhausted compares the mobile total
 * with an adjustable cap, and getFlowInfo hands out that same bean.
 */
package com.belbetra.net;

import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.belbetra.utils.CldSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CldNetUtil {

	/**
	 * Maps TelephonyManager network-type constants to display names; getNetType falls back to
	 * UNKNOWN for any code not listed.
	 */
	private static final SparseArray<String> mPhoneNets = new SparseArray<String>();
	static {
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_UNKNOWN, "UNKNOWN");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_GPRS, "GPRS");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_CDMA, "CDMA");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_EVDO_0, "EVDO_0");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_EVDO_A, "EVDO_A");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_1xRTT, "1xRTT");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_HSDPA, "HSDPA");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_HSUPA, "HSUPA");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_HSPA, "HSPA");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_IDEN, "IDEN");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_EVDO_B, "EVDO_B");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_EHRPD, "EHRPD");
		mPhoneNets.append(TelephonyManager.NETWORK_TYPE_HSPAP, "HSPAP");
	}

	public static byte[] unZip(byte[] data) throws Exception {

		if (data == null || data.length < 1){
			return data;
		}
		// Compared with GZIP_MAGIC so that only data starting with the gzip header is inflated;
		// everything else is returned as is.
		int head = CldSerializer.bytesToUshort(data);
		if (head == GZIPInputStream.GZIP_MAGIC) { // gzip header bytes 1f 8b
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// try-with-resources closes the gzip stream even when decoding fails; the exception
			// still reaches the caller.
			try (InputStream in = new GZIPInputStream(bis)) {
				byte[] buffer = new byte[1024];
				int len = 0;
				// read returns -1 at end of stream, which the > 0 test also stops on.
				while ((len = in.read(buffer)) > 0) {
					bos.write(buffer, 0, len);
				}
			}
			return bos.toByteArray();
		}
		return data;
	}

	public static byte[] zip(byte[] data) throws IOException {

		// Null or empty input is returned unchanged rather than wrapped in a gzip header.
		if (data == null || data.length < 1)
			return data;

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		GZIPOutputStream gzipOut = new GZIPOutputStream(os);
		gzipOut.write(data);
		// finish writes the gzip trailer; the buffer is read only after that, otherwise its output
		// would be cut short.
		gzipOut.finish();

		gzipOut.close();

		return os.toByteArray();
	}

	public static String getUrlTag(String url) {
		String urlTag = null;
		int idx = url.lastIndexOf("/");
		if (idx >= 0) {
			urlTag = url.substring(idx + 1);
		}
		idx = urlTag.indexOf("?");
		// The test is idx > 0, so a segment that starts with '?' is kept whole.
		if (idx > 0) {
			urlTag = urlTag.substring(0, idx);
		}
		return urlTag;
	}

	/**
	 * Gives -1 for a missing, unavailable or disconnected network, otherwise the type constant
	 * from NetworkInfo.getType.
	 */
	public static int getNetworkType(NetworkInfo ni) {
		int iNetworkType = -1;
		if (ni == null) {
			iNetworkType = -1;
		} else if (!ni.isAvailable()) {
			iNetworkType = -1;
		} else if (!ni.isConnected()) {
			iNetworkType = -1;
		} else {
			iNetworkType = ni.getType();
		}
		return iNetworkType;
	}

	public static String getNetType(TelephonyManager tm) {
		// 0 is NETWORK_TYPE_UNKNOWN, so a null manager yields UNKNOWN.
		int iNetType = 0;
		if (null != tm) {
			iNetType = tm.getNetworkType();
		}
		return mPhoneNets.get(iNetType, "UNKNOWN");
	}

	/**
	 * Mobile traffic cap in bytes: 60 × 1024 × 1024 = 62 914 560.
	 */
	private static long mMaxMobileFlow = 60L * 1024 * 1024;
	private static CldFlowBean mFlow = new CldFlowBean();

	/**
	 * synchronized on the class so that concurrent callers do not lose additions to the shared
	 * counters.
	 */
	public synchronized static void updateFlow(int networkType, long send, long recv) {

		// network types 1 and 2 count as wifi traffic, everything else as mobile
		if (networkType == 1 || networkType == 2) {
			mFlow.wifiSend += send;
			mFlow.wifiRecv += recv;
		} else {
			mFlow.mobileSend += send;
			mFlow.mobileRecv += recv;
		}

		mFlow.totalSend += send;
		mFlow.totalRecv += recv;

	}

	public static void setMaxMoblieFlow(long value) {
		mMaxMobileFlow = value;
	}

	public static long getMaxMoblieFlow() {
		return mMaxMobileFlow;
	}

	/**
	 * Exhausted only when send plus receive strictly exceed the cap; a total exactly equal to it
	 * still gives false.
	 */
	public static boolean isMoblieFlowExhausted() {
		long mobileFlow = mFlow.mobileSend + mFlow.mobileRecv;
		if (mobileFlow > mMaxMobileFlow) {
			return true;
		}
		return false;
	}

	public static long getTotalFlowBytes() {
		return mFlow.totalSend + mFlow.totalRecv;
	}

	/**
	 * Returns the live shared bean, not a copy, so callers see later updates and any change they
	 * make alters the totals.
	 */
	public static CldFlowBean getFlowInfo() {
		return mFlow;
	}

}
