/*
 * In-memory bitmap cache keyed by URL. Once the total byte count of its bitmaps passes one eighth
 * of the runtime's maximum heap, it evicts the least recently used entries. getBitmap returns null
 * for keys it does not hold.
 */
package com.fenverio.endoscope.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Bitmap LruCache
 */
public class BitmapCache {

	private LruCache<String, Bitmap> cache;

	public BitmapCache() {
		// For example, a 256 MB heap limit gives a 32 MB budget, counted in bytes by sizeOf.
		final int MAX_CACHE = (int) Runtime.getRuntime().maxMemory() / 8;
		cache = new LruCache<String, Bitmap>(MAX_CACHE) {
			
			@Override
			@SuppressLint("NewApi")
			protected int sizeOf(String key, Bitmap value) {
				return sizeInBytes(key, value);
			}
			
			@SuppressLint("NewApi")
			protected int sizeInBytes(String key, Bitmap bitmap){
	            return bitmap.getByteCount();
	        }

		};
	}

	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	public void putBitmap(String url, Bitmap bmp) {
		cache.put(url, bmp);
	}

}
