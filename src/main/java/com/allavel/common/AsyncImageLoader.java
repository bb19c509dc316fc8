/*
 * Returns a cached bitmap at once or, on a miss, starts a thread that fetches the URL through
 * KSHttpClient.getStreamFromGet and decodes it. That thread optionally rounds the corners, caches
 * the bitmap by URL and posts the callback to the main looper. The cache is one map guarded by its
 * own lock, nothing here ever removes an entry, and one shared instance serves all callers.
 */
package com.allavel.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images by URL on a worker thread, keeps them in memory, and hands each to its callback on the main thread.
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	private static final AsyncImageLoader instance = new AsyncImageLoader();
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static AsyncImageLoader instance() {
		return instance;
	}

	public Bitmap loadBitmap(String imageUrl, ImageCallback callback) {
		return loadBitmap(imageUrl, callback, false, 0);
	}

	/**
	 * The cached image, or null while it loads; with rounded set, the corners are rounded by radius pixels.
	 */
	public Bitmap loadBitmap(final String imageUrl, final ImageCallback callback, final boolean rounded, final int radius) {
		// On a hit the callback is not called; the caller uses the return value instead.
		synchronized (cache) {
			if (cache.containsKey(imageUrl)) {
				return cache.get(imageUrl);
			}
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = KSHttpClient.getStreamFromGet(imageUrl);
					Bitmap loaded = in == null ? null : BitmapFactory.decodeStream(in);
					// A non-2xx reply or undecodable data caches nothing and fires no callback, so
					// a later call for the same URL tries again.
					if (loaded == null) {
						return;
					}
					final Bitmap bitmap = rounded ? round(loaded, radius) : loaded;
					synchronized (cache) {
						cache.put(imageUrl, bitmap);
					}
					handler.post(new Runnable() {
						public void run() {
							callback.imageLoaded(bitmap, imageUrl);
						}
					});
				} catch (Exception e) {
					Log.e("AsyncImageLoader", imageUrl, e);
				}
			}
		}).start();
		return null;
	}

	/**
	 * Paints an opaque rounded rectangle, then SRC_IN keeps the source pixels only inside that
	 * shape; a radius of 0 leaves square corners.
	 */
	private static Bitmap round(Bitmap src, int radius) {
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return out;
	}
}
