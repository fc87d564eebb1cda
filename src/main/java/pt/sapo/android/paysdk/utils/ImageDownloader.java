package pt.sapo.android.paysdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads an image from a URL off the UI thread and sets it on the view. When one view is asked
 * for several URLs, only the last one asked is shown.
 */
public class ImageDownloader {

	private static final String TAG = ImageDownloader.class.getSimpleName();

	private final Map<ImageView, String> lastUrl = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public void download(final String url, final ImageView imageView) {
		lastUrl.put(imageView, url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				imageView.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(lastUrl.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap fetch(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			MyLog.w(TAG, "fetch: " + url, e);
			return null;
		}
	}
}
