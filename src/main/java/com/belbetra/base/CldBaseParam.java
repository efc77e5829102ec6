package com.belbetra.base;

import android.content.Context;

/**
 * 初始化参数
 */
public class CldBaseParam {
	/**
	 * The app's context, read back through CldBase.getAppContext.
	 */
	public Context ctx = null;
}
