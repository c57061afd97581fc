package com.fenrinia.ranchatplus;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Crops a drawing to its non-transparent part with a small margin. The result arrives on the main
 * thread.
 */
public class ImageCropThread extends Thread {
	// 가로, 세로 모두 20px 미만이면 너무 작은 그림으로 본다
	private static final int MIN_SIZE = 20;
	private static final int MARGIN = 10;

	public interface ResultListener {
		public abstract void onSuccess(Bitmap bitmap);

		public abstract void onFail(String cause);
	}

	private Bitmap mBitmap = null;
	private ResultListener mListener = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageCropThread(Bitmap bitmap, ResultListener listener) {
		mBitmap = bitmap;
		mListener = listener;
	}

	@Override
	public void run() {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int[] pixels = new int[w * h];
		mBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		int left = w, top = h, right = -1, bottom = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if ((pixels[y * w + x] >>> 24) != 0) {
					if (x < left) left = x;
					if (x > right) right = x;
					if (y < top) top = y;
					if (y > bottom) bottom = y;
				}
			}
		}

		if (right < 0) {
			fail("ERR_NO_PIC");
			return;
		}
		if (right - left + 1 < MIN_SIZE && bottom - top + 1 < MIN_SIZE) {
			fail("ERR_SMALL_PIC");
			return;
		}

		left = Math.max(0, left - MARGIN);
		top = Math.max(0, top - MARGIN);
		right = Math.min(w - 1, right + MARGIN);
		bottom = Math.min(h - 1, bottom + MARGIN);
		final Bitmap cropped = Bitmap.createBitmap(mBitmap, left, top, right - left + 1, bottom - top + 1);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onSuccess(cropped);
			}
		});
	}

	private void fail(final String cause) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onFail(cause);
			}
		});
	}
}
