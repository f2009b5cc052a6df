/*
 * Shows images from URLs in image views or in a viewfinder. A scaled bitmap already in the
 * soft-reference cache is shown at once. Otherwise the placeholder is shown while a thread from a
 * shared pool downloads, scales and caches the image. The result goes back through a Handler built
 * by the caller, so the view is updated on the thread that asked for it. The single enum instance
 * holds the cache, the pool, the placeholder and the last URL asked for by each view.
 */
package com.daldenix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.fenrotia.code.ViewfinderView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum BitmapManager {
	INSTANCE;

	/**
	 * Holds the last URL asked for by each view. Keys are weak, so views that are otherwise
	 * unreachable drop out. handleMessage checks this map, so a view reused for a new URL ignores
	 * an older download.
	 */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Keyed by the URL as passed in, before spaces are encoded. The GC may clear soft references,
	 * so an entry can hold a cleared bitmap.
	 */
	private final Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	/**
	 * At most 50 downloads run at once; further jobs wait in the queue.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(50);

	/**
	 * Null until setPlaceholder is called, and that null is what gets shown while loading or after
	 * a failure.
	 */
	private Bitmap placeholder;

	public void setPlaceholder(Bitmap bmp) {
		placeholder = bmp;
	}

	/**
	 * Returns null both when the URL has no entry and when its soft reference has been cleared.
	 */
	public Bitmap getBitmapFromCache(String url) {
		if (cache.containsKey(url)) {
			return cache.get(url).get();
		}

		return null;
	}

	public void queueJob(final String url, final ImageView imageView,
			final int width, final int height) {
		/* Handler delivers the downloaded bitmap on the calling thread. */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String tag = imageViews.get(imageView);
				// Example: a view asks for A, then for B, and A's download finishes first; its tag
				// is then B, so A's bitmap is dropped.
				if (tag != null && tag.equals(url)) {
					// A null obj means downloadBitmap failed.
					if (msg.obj != null) {
						imageView.setImageBitmap((Bitmap) msg.obj);
					} else {
						imageView.setImageBitmap(placeholder);
						Log.d(null, "fail " + url);
					}
				}
			}
		};

		pool.submit(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread, so the blocking network read stays off the caller's
				// thread.
				final Bitmap bmp = downloadBitmap(url, width, height);
				Message message = Message.obtain();
				message.obj = bmp;
				Log.d(null, "Item downloaded: " + url);

				handler.sendMessage(message);
			}
		});
	}

	public void loadBitmap(final String url, final ImageView imageView,
			final int width, final int height) {
		// Recorded before the cache check, so a job still pending for this view's previous URL is
		// ignored when it finishes.
		imageViews.put(imageView, url);
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			Log.d(null, "Item loaded from cache: " + url);
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageBitmap(placeholder);
			queueJob(url, imageView, width, height);
		}
	}

	/**
	 * Replaces only spaces, so "a b.png" becomes "a%20b.png". Decodes the whole image, then scales
	 * it to exactly width by height without keeping the aspect ratio. Caches it under the
	 * unencoded URL and returns null on a malformed URL or an IOException.
	 */
	private Bitmap downloadBitmap(String url, int width, int height) {
		try {
			URL imgUrl = new URL(url.replace(" ", "%20"));
			InputStream stream = (InputStream) imgUrl.getContent();
			Bitmap bmp = BitmapFactory.decodeStream(stream);
			stream.close();
			bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
			cache.put(url, new SoftReference<Bitmap>(bmp));
			return bmp;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Works like loadBitmap but draws into the viewfinder and keeps no per-target URL, so every
	 * finished download is drawn.
	 */
	public void drawBitmap(final String url, final ViewfinderView viewFinder,
			final int width, final int height) {
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			Log.d(null, "Item loaded from cache: " + url);
			viewFinder.drawResultBitmap(bitmap);
		} else {
			viewFinder.drawResultBitmap(placeholder);
			queueDrawJob(url, viewFinder, width, height);
		}
	}

	public void queueDrawJob(final String url, final ViewfinderView viewFinder,
			final int width, final int height) {
		/* Handler delivers the downloaded bitmap on the calling thread. */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// There is no tag check here, so results are drawn in the order they finish.
				if (msg.obj != null) {
					viewFinder.drawResultBitmap((Bitmap) msg.obj);
				} else {
					viewFinder.drawResultBitmap(placeholder);
					Log.d(null, "fail " + url);
				}
			}
		};

		pool.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = downloadBitmap(url, width, height);
				Message message = Message.obtain();
				message.obj = bmp;
				Log.d(null, "Item downloaded: " + url);

				handler.sendMessage(message);
			}
		});
	}
}
