package com.fenrinia.ranchatplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes a picture; the bitmap arrives on the main thread. No caller wants to hear
 * of a failure, so a failure is only logged.
 */
public class ImageDownloadThread extends Thread {
	public interface DownloadResultListener {
		public abstract void onDownloadSuccess(int idx, Bitmap bitmap);
	}

	private String mUrl;
	private int mIdx;
	private DownloadResultListener mListener = null;

	public ImageDownloadThread(String url, int idx, DownloadResultListener listener) {
		mUrl = url;
		mIdx = idx;
		mListener = listener;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			final Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			if (bitmap == null)
				throw new IOException("NOT AN IMAGE");

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mListener.onDownloadSuccess(mIdx, bitmap);
				}
			});
		} catch (Exception e) {
			Log.i("IMAGE_DOWNLOAD_THREAD", "DOWNLOAD FAIL " + mUrl + " : " + e);
		}
	}
}
