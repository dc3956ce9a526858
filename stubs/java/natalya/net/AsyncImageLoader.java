/*
 * Stand-in for the image loading library's AsyncImageLoader (natalya.net), which can't be had
 * here. It fetches images over HTTP off the main thread and hands them over on the main thread.
 */
package natalya.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsyncImageLoader {

	private static final String TAG = "AsyncImageLoader";

	/**
	 * Receives a loaded image. Both calls also come when the fetch failed, with a null bitmap.
	 */
	public interface ImageAttacher {
		/**
		 * Called off the main thread with the decoded image (or null).
		 * 
		 * @return the bitmap handed to attach
		 */
		Bitmap prepare(Bitmap bitmap);

		/**
		 * Called on the main thread with what prepare returned.
		 */
		void attach(Bitmap bitmap);
	}

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});

	/** Images loaded with the cache flag, by URL. */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(20);

	/**
	 * The latest request of each image view, so that a recycled list row shows only the image it
	 * asked for last. Touched on the main thread only.
	 */
	private static final Map<ImageView, Object> REQUESTS = new WeakHashMap<ImageView, Object>();

	/**
	 * Loads the image into the view, which keeps what it shows until the image arrives and on
	 * failure.
	 */
	public static void loadImage(Context context, String url, ImageView imageView) {
		load(context, url, imageView, false);
	}

	/**
	 * Loads the image into the view, which shows defaultResId until the image arrives and on
	 * failure.
	 * 
	 * @param cache whether the image is kept in memory and reused by later loads of the same url
	 *            that also ask for the cache
	 */
	public static void loadImage(Context context, String url, ImageView imageView, int defaultResId,
			boolean cache) {
		imageView.setImageResource(defaultResId);
		load(context, url, imageView, cache);
	}

	/**
	 * Loads the image and hands it to the attacher: prepare off the main thread, attach on it.
	 */
	public static void loadImage(Context context, final String url, final ImageAttacher attacher) {
		final Handler main = new Handler(context.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = attacher.prepare(fetch(url));
				main.post(new Runnable() {
					@Override
					public void run() {
						attacher.attach(bitmap);
					}
				});
			}
		});
	}

	private static void load(Context context, final String url, final ImageView imageView, final boolean cache) {
		final Object request = new Object();
		REQUESTS.put(imageView, request);
		Bitmap cached = cache && url != null ? CACHE.get(url) : null;
		if (cached != null) {
			REQUESTS.remove(imageView);
			imageView.setImageBitmap(cached);
			return;
		}
		final Handler main = new Handler(context.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (cache && bitmap != null)
							CACHE.put(url, bitmap);
						if (REQUESTS.get(imageView) != request)
							return;
						REQUESTS.remove(imageView);
						if (bitmap != null)
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/**
	 * @return the decoded image, or null when it could not be fetched or decoded
	 */
	private static Bitmap fetch(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "can't load " + url + ": " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
