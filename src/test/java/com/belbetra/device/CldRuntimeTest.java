/*
 * Checks CldRuntime's memory and traffic figures through Robolectric's ActivityManager shadow.
 */
package com.belbetra.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.belbetra.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CldRuntimeTest {

	@Test
	public void runtimeFigures() {
		Context app = TestApp.init();
		CldRuntime.init(app);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		mem.availMem = 512L * 1024 * 1024;
		shadowOf(am).setMemoryInfo(mem);

		// 512 MiB of availMem reads back as 512 * 1024, so the figure is in kilobytes.
		assertEquals(512 * 1024, CldRuntime.getAvailableMemory());
		// Nothing was sent or received on the test device, so the total is 0.
		assertEquals(0, CldRuntime.getTotalFlowBytes(true));
	}
}
