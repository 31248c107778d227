package com.ixnezo.Bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Settings shared by all displays of BitmapUtils: its bitmap cache. The cache lives in memory
 * only, so clearing "the cache" and clearing the memory cache are the same.
 */
public class BitmapGlobalConfig {
	private BitmapCache bitmapCache;

	public BitmapGlobalConfig(Context context) {
		// An eighth of the heap that the VM may use
		bitmapCache = new BitmapCache((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE));
	}

	public BitmapCache getBitmapCache() {
		return bitmapCache;
	}

	public void clearCache() {
		bitmapCache.clearCache();
	}

	public void clearMemoryCache() {
		bitmapCache.clearCache();
	}

	public void clearCache(String uri) {
		bitmapCache.clearCache(uri);
	}

	public void clearMemoryCache(String uri) {
		bitmapCache.clearCache(uri);
	}

	/**
	 * Decoded bitmaps by uri, least recently used dropped first once their bytes pass the size.
	 * A display config does not change the bitmap, so it is no part of the key.
	 */
	public static class BitmapCache {
		private LruCache<String, Bitmap> memoryCache;

		public BitmapCache(int maxBytes) {
			memoryCache = new LruCache<String, Bitmap>(maxBytes) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount();
				}
			};
		}

		public Bitmap getBitmapFromMemCache(String uri, BitmapDisplayConfig config) {
			return memoryCache.get(uri);
		}

		public void addBitmapToMemoryCache(String uri, BitmapDisplayConfig config, Bitmap bitmap) {
			memoryCache.put(uri, bitmap);
		}

		public boolean containsKey(String uri) {
			return memoryCache.get(uri) != null;
		}

		public void clearCache() {
			memoryCache.evictAll();
		}

		public void clearCache(String uri) {
			memoryCache.remove(uri);
		}
	}
}
