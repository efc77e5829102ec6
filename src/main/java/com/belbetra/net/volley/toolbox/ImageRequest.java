/*
 * Extends Volley's ImageRequest so its cache entry can be made permanent after the parent has
 * decoded the image and built the entry.
 */
package com.belbetra.net.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.widget.ImageView.ScaleType;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

/**
 * Volley's ImageRequest whose cached response can be kept without expiry.
 */
public class ImageRequest extends com.android.volley.toolbox.ImageRequest {

	private boolean mCacheForever = false;

	public ImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
			ScaleType scaleType, Config decodeConfig, Response.ErrorListener errorListener) {
		super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
	}

	/**
	 * The cache entry of the response never expires and is never refreshed.
	 */
	public void setCacheForever() {
		mCacheForever = true;
	}

	@Override
	protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
		Response<Bitmap> res = super.parseNetworkResponse(response);
		// cacheEntry is null when the parent has nothing to cache, so there is nothing to extend.
		if (mCacheForever && null != res.cacheEntry) {
			// Volley compares both values with the current time in milliseconds, so Long.MAX_VALUE
			// means never expired and never due for a refresh.
			res.cacheEntry.ttl = Long.MAX_VALUE;
			res.cacheEntry.softTtl = Long.MAX_VALUE;
		}
		return res;
	}
}
