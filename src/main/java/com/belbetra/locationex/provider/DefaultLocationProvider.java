/*
 * Holds the upload URL for the whole process; setProviderUrl(null) returns to Const.strUp.
 */
package com.belbetra.locationex.provider;

import com.belbetra.locationex.Const;

/**
 * Where positions are uploaded.
 */
public class DefaultLocationProvider {
	/**
	 * Static, so one value serves every caller.
	 */
	private static String mUrl = null;

	public static void setProviderUrl(String url) {
		mUrl = url;
	}

	/**
	 * @return the URL set, or Const.strUp while none is
	 */
	public static String getProviderUpUrl() {
		return (null == mUrl) ? Const.strUp : mUrl;
	}
}
