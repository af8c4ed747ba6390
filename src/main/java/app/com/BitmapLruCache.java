/*
 * Caches bitmaps by URL for Volley's ImageLoader, evicting the least recently used ones once their
 * summed sizes pass the capacity; both are counted in kilobytes.
 */
package app.com;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

import android.support.v4.util.LruCache;

public class BitmapLruCache extends LruCache implements ImageLoader.ImageCache {


	public BitmapLruCache() {
		this(defaultCacheSize());
	}

	public BitmapLruCache(int sizeInKiloBytes) {
		super(sizeInKiloBytes);
	}

	// One eighth of the maximum heap size, in kilobytes.
	public static int defaultCacheSize() {
		return (int)(Runtime.getRuntime().maxMemory() / 1024) / 8;
	}

	protected int sizeOfBitmap(String url, Bitmap bitmap) {
		// Row bytes times height is the size of the pixel data; integer division truncates, so a
		// 1,500-byte bitmap counts as 1 KB.
		return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
	}


	@Override
	public Bitmap getBitmap(String url) {
		return (Bitmap) get(url);
	}


	@Override
	protected int sizeOf(Object key, Object value) {
		return sizeOfBitmap((String) key, (Bitmap) value);
	}


	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}

}
