/*
 * Checks CldNetUtil's gzip helpers, extraction of a URL's file tag, and the mapping of
 * connectivity and telephony state to network type values and names.
 */
package com.belbetra.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belbetra.TestApp;
import com.belbetra.device.CldPhoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CldNetUtilTest {

	@Test
	public void gzipAndNetHelpers() throws Exception {
		byte[] text = "hello hello hello".getBytes();
		byte[] zipped = CldNetUtil.zip(text);
		// A gzip stream starts with 0x1f. unZip returns input lacking that header as the very same
		// array, even a 1-byte array, and returns null for null.
		assertEquals(0x1f, zipped[0]);
		assertArrayEquals(text, CldNetUtil.unZip(zipped));
		assertSame(text, CldNetUtil.unZip(text));
		byte[] one = { '7' };
		assertSame(one, CldNetUtil.unZip(one));
		assertNull(CldNetUtil.unZip(null));

		// The tag is the last path segment with any query string removed.
		assertEquals("file.zip", CldNetUtil.getUrlTag("http://host/a/b/file.zip?x=1&y=2"));
		assertEquals("file.zip", CldNetUtil.getUrlTag("http://host/file.zip"));

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		assertEquals(ConnectivityManager.TYPE_WIFI, CldNetUtil.getNetworkType(wifi));
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		// A disconnected NetworkInfo and a null one both map to -1.
		assertEquals(-1, CldNetUtil.getNetworkType(down));
		assertEquals(-1, CldNetUtil.getNetworkType(null));

		TestApp.init();
		shadowOf(CldPhoneManager.getTm()).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals("LTE", CldNetUtil.getNetType(CldPhoneManager.getTm()));
		shadowOf(CldPhoneManager.getTm()).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
		// NR falls outside the names CldNetUtil maps and gives UNKNOWN, as does a null
		// TelephonyManager.
		assertEquals("UNKNOWN", CldNetUtil.getNetType(CldPhoneManager.getTm()));
		assertEquals("UNKNOWN", CldNetUtil.getNetType(null));
	}
}
