package pl.polidea.webimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the WebImageView library, which no registry serves: a small working replacement.
 * The image is fetched off the main thread; the bitmap is set, and the listener told, on the UI
 * thread. A view that is given a new URL before the old one arrives shows only the new one.
 */
public class WebImageView extends ImageView {

	public interface WebImageListener {
		void imageSet(String url);

		void imageFailed(String url);
	}

	private static final ExecutorService LOADER = Executors.newFixedThreadPool(3);

	private volatile String mUrl;

	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageURL(String url) {
		setImageURL(url, null, false);
	}

	/**
	 * The app always passes false for the last argument; this replacement keeps no cache.
	 */
	public void setImageURL(final String url, final WebImageListener listener, boolean cacheInMemory) {
		mUrl = url;
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				post(new Runnable() {
					@Override
					public void run() {
						if (!url.equals(mUrl)) {
							return;
						}
						if (bitmap != null) {
							setImageBitmap(bitmap);
						}
						if (listener != null) {
							if (bitmap != null) {
								listener.imageSet(url);
							} else {
								listener.imageFailed(url);
							}
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(12000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				return BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
