/*
 * A process-wide LRU cache that Volley's ImageLoader consults before fetching and fills after
 * decoding, keyed by the string it passes.
 */
package com.belbetra.net;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded images for ImageLoader, an eighth of the VM's memory at most.
 */
public class BitmapCache implements ImageLoader.ImageCache {

	private static BitmapCache mCache = null;

	public static synchronized BitmapCache getInstance() {
		if (null == mCache) {
			mCache = new BitmapCache();
		}
		return mCache;
	}

	private final LruCache<String, Bitmap> mLruCache;

	private BitmapCache() {
		// For example, a 256 MB heap limit gives a 32 MB budget; min keeps the int conversion in
		// range.
		int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mLruCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts each entry by its pixel bytes, matching the byte budget, so eviction
				// follows memory use rather than the number of images.
				return bitmap.getByteCount();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mLruCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mLruCache.put(url, bitmap);
	}

	public void clean() {
		mLruCache.evictAll();
	}
}
