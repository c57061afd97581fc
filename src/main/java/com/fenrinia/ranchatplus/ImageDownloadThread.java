package com.fenrinia.ranchatplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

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
			byte[] data = JdHelper.getRemoteBytes(mUrl);
			final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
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
