/*
 * Stores the startup parameters globally and initializes the settings, device, network and HTTP
 * helpers from them; a null parameter is ignored.
 */
package com.belbetra.base;

import android.content.Context;

import com.belbetra.device.CldPhoneManager;
import com.belbetra.device.CldPhoneNet;
import com.belbetra.device.CldRuntime;
import com.belbetra.net.CldHttpClient;
import com.belbetra.net.wifi.CldWifiUtil;
import com.belbetra.setting.CldSetting;

public class CldBase {
	public static CldBaseParam mBase = null;
	private static boolean mIsInit = false;
	
	/**
	 * 初始化
	 * 
	 * @param param 初始化参数
	 */
	public static void init(CldBaseParam param) {
		if(null != param) {
			// Assigned before the helper inits because CldPhoneManager.init and CldPhoneNet.init
			// read the context back through getAppContext.
			mBase = param;
			CldSetting.init();
			CldPhoneManager.init();	
			CldPhoneNet.init();
			CldHttpClient.init(param.ctx);
			CldRuntime.init(param.ctx);
			CldWifiUtil.init(param.ctx);
			mIsInit = true;
		}
	}

	public static Context getAppContext() {
		return mBase.ctx;
	}

	public static boolean isInit() {
		return mIsInit;
	}
}
