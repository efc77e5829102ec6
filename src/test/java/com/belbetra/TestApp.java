/*
 * Starts the library inside Robolectric's application: it grants the permissions the phone,
 * location, Wi-Fi and Bluetooth readers ask for, then hands the application to CldBase.init and
 * returns it.
 */
package com.belbetra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.belbetra.base.CldBase;
import com.belbetra.base.CldBaseParam;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library as an app does. The library's managers are static and made once, so tests
 * reach the ones it holds through its own getters.
 */
public class TestApp {

	public static Application init() {
		Application app = RuntimeEnvironment.getApplication();
		// The grants come before init so that the device readers are not refused during init.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH_CONNECT);
		CldBaseParam param = new CldBaseParam();
		param.ctx = app;
		CldBase.init(param);
		return app;
	}
}
