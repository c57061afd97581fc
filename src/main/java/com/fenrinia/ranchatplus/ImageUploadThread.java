package com.fenrinia.ranchatplus;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts an image (a picked file or a bitmap as PNG) to the image server as the raw request body.
 * The server answers {"success":true,"imgId":N,"fileName":"..."} or {"success":false,"cause":"..."}.
 * Results arrive on the main thread.
 */
public class ImageUploadThread extends Thread {
	private static final String UPLOAD_URL = "http://chat-images.example/upload_image.php";

	public interface ImageUploadResultListener {
		public abstract void onSuccess(int imageId, int idx, String imageFileName);

		public abstract void onFail(String cause);
	}

	private String mFilePath = null;
	private Bitmap mBitmap = null;
	private int mIdx;
	private ImageUploadResultListener mListener = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageUploadThread(String filePath, int idx, ImageUploadResultListener listener) {
		mFilePath = filePath;
		mIdx = idx;
		mListener = listener;
	}

	public ImageUploadThread(Bitmap bitmap, int idx, ImageUploadResultListener listener) {
		mBitmap = bitmap;
		mIdx = idx;
		mListener = listener;
	}

	@Override
	public void run() {
		try {
			byte[] body;
			String contentType;
			if (mBitmap != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				body = bos.toByteArray();
				contentType = "image/png";
			} else {
				body = JdHelper.readBytes(new FileInputStream(mFilePath));
				contentType = mFilePath.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			JSONObject result = new JSONObject(new String(JdHelper.readBytes(conn.getInputStream()), "UTF-8"));
			conn.disconnect();

			if (result.getBoolean("success")) {
				final int imgId = result.getInt("imgId");
				final String fileName = result.getString("fileName");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onSuccess(imgId, mIdx, fileName);
					}
				});
			} else {
				fail(result.optString("cause"));
			}
		} catch (Exception e) {
			Log.i("IMAGE_UPLOAD_THREAD", "UPLOAD FAIL : " + e);
			fail(e.toString());
		}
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
