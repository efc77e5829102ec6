/*
 * Checks that a single CldBase.init brings up the context, phone, Wi-Fi and package readers
 * together.
 */
package com.belbetra.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belbetra.TestApp;
import com.belbetra.device.CldPhoneManager;
import com.belbetra.net.wifi.CldWifiUtil;
import com.belbetra.utils.CldPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CldBaseTest {

	@Test
	public void initJoinsTheSubsystems() {
		// A null init comes first; the asserts then show that the later real init still takes
		// effect.
		CldBase.init(null);
		Application app = TestApp.init();

		assertTrue(CldBase.isInit());
		assertSame(app, CldBase.getAppContext());
		assertNotNull(CldPhoneManager.getTm());
		assertNotNull(CldWifiUtil.getCurrentWifiInfo());
		// The expected name and version are those of the test build's package.
		assertEquals("com.belbetra", CldPackage.getPackageName());
		assertEquals("1.0.0", CldPackage.getAppVersion());
	}
}
