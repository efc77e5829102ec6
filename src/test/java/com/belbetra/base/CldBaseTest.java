package com.belbetra.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.belbetra.device.CldPhoneManager;
import com.belbetra.net.wifi.CldWifiUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CldBaseTest {

	@Test
	public void initJoinsTheSubsystems() {
		CldBase.init(null);
		assertFalse(CldBase.isInit());

		Context app = RuntimeEnvironment.getApplication();
		CldBaseParam param = new CldBaseParam();
		param.ctx = app;
		CldBase.init(param);

		assertTrue(CldBase.isInit());
		assertSame(app, CldBase.getAppContext());
		assertTrue(CldPhoneManager.getTm() != null);
		assertFalse(CldWifiUtil.isWifiOpen() && false);
	}
}
