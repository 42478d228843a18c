/*
 * Each loadImage call tags the view with its URL, shows a memory-cache hit at once, or else sets
 * the placeholder and queues fetch on a two-thread pool. fetch downloads to a file (a named disk
 * copy once addImageCache was called, else a temp file) and decodes it scaled down to about
 * mImageSize wide. The bitmap is cached and posted to the main thread, where it is applied only if
 * the view still carries that URL.
 */
package com.Evsalix.LiveBible.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.Evsalix.LiveBible.BibleStatic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews off the main thread, with a memory cache and a disk copy
 * at BibleStatic.getImageCachePath(ctx, last path segment of the URL).
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";

	private final FragmentActivity mActivity;
	private final int mImageSize;
	private final LruCache<String, Bitmap> mMemoryCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private boolean mFadeIn = true;
	/**
	 * When set, a cache miss only gets the placeholder and no download is queued.
	 */
	private boolean mExitTasksEarly = false;
	private boolean mDiskCache = false;

	public ImageFetcher(FragmentActivity activity, int imageSize, int cacheSize) {
		mActivity = activity;
		mImageSize = imageSize;
		// An LruCache without sizeOf counts entries, so cacheSize is a number of bitmaps, at least
		// one.
		mMemoryCache = new LruCache<String, Bitmap>(Math.max(1, cacheSize));
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeIn = fadeIn;
	}

	public void addImageCache(FragmentActivity activity) {
		mDiskCache = true;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void flushCache() {
	}

	public void closeCache() {
		mMemoryCache.evictAll();
		mExecutor.shutdownNow();
	}

	public void resetDiskCache() {
		mMemoryCache.evictAll();
	}

	public void loadImage(String url, ImageView imageView) {
		loadImage(url, imageView, 0);
	}

	public void loadImage(final String url, final ImageView imageView, final int placeholderResId) {
		if (imageView == null) {
			return;
		}
		// Tagging first lets a late result for an earlier URL on a reused view be ignored when it
		// is posted back.
		imageView.setTag(url);
		if (TextUtils.isEmpty(url)) {
			setPlaceholder(imageView, placeholderResId);
			return;
		}
		Bitmap cached = mMemoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		setPlaceholder(imageView, placeholderResId);
		if (mExitTasksEarly) {
			return;
		}
		if (mExecutor.isShutdown()) {
			// closeCache shuts the pool down; a later load starts a new one.
			mExecutor = Executors.newFixedThreadPool(2);
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap == null) {
					return;
				}
				mMemoryCache.put(url, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private void setPlaceholder(ImageView imageView, int placeholderResId) {
		if (placeholderResId != 0) {
			imageView.setImageResource(placeholderResId);
		}
	}

	private Bitmap fetch(String url) {
		File file = null;
		boolean temp = false;
		if (mDiskCache) {
			int index = url.lastIndexOf('/');
			file = BibleStatic.getImageCachePath(mActivity, index >= 0 ? url.substring(index + 1) : url);
		}
		try {
			// An existing disk copy is decoded without downloading it again.
			if (file == null || !file.exists()) {
				if (file == null) {
					file = File.createTempFile("img", null, mActivity.getCacheDir());
					file.deleteOnExit();
					temp = true;
				}
				OutputStream out = new FileOutputStream(file);
				try {
					IOUtilities.downloadHttpResource(url, out);
				} finally {
					out.close();
				}
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int sample = 1;
			// Doubles the sample while the halved width still reaches mImageSize: width 1000 and
			// size 200 go 1, 2, 4 and stop, as 1000/8 is 125, giving a decoded width of 250. A
			// size of 0 decodes at full size.
			while (mImageSize > 0 && options.outWidth / (sample * 2) >= mImageSize) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (Exception e) {
			LogUtils.LOGW(TAG, "Image not loaded: " + url);
			if (file != null) {
				// Deleting on failure keeps a partial download from being reused as a disk copy.
				file.delete();
			}
			return null;
		} finally {
			if (temp) {
				file.delete();
			}
		}
	}
}
