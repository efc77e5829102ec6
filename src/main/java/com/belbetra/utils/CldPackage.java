/*
 * Reads the app's package name and version through the context CldBase holds. Both version getters
 * share getPackageInfo, which turns any failure into null, so they fall back to null or 0.
 */
package com.belbetra.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belbetra.base.CldBase;

/**
 * 应用包信息, read from the app in CldBase.getAppContext.
 */
public class CldPackage {

	public static String getPackageName() {
		return CldBase.getAppContext().getPackageName();
	}

	/**
	 * @return versionName, null when the package can't be read
	 */
	public static String getAppVersion() {
		PackageInfo info = getPackageInfo();
		return (null == info) ? null : info.versionName;
	}

	/**
	 * @return versionCode, 0 when the package can't be read
	 */
	public static int getAppVersionCode() {
		PackageInfo info = getPackageInfo();
		return (null == info) ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo() {
		try {
			Context ctx = CldBase.getAppContext();
			// Flags 0 asks only for the basic PackageInfo, which is enough for versionName and
			// versionCode.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
