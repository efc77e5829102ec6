/*
 * Keeps one private SharedPreferences file, named after the app's package; init opens it from the
 * context CldBase holds and later calls reuse it.
 */
package com.belbetra.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbetra.base.CldBase;

/**
 * The library's settings store: the app's SharedPreferences.
 */
public class CldSetting {
	private static SharedPreferences mSp = null;

	/**
	 * Opens the store once. CldBase must already hold its context.
	 */
	public static void init() {
		if (null == mSp) {
			Context ctx = CldBase.getAppContext();
			mSp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		}
	}
}
