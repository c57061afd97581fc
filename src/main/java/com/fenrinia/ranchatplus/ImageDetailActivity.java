package com.fenrinia.ranchatplus;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the full picture at the "imgAddr" extra. Refresh downloads it again; download saves it as
 * a PNG under the public Pictures directory.
 */
public class ImageDetailActivity extends Activity {
	private String mImgAddr;
	private Bitmap mBitmap = null;

	private ImageView mImgDetail = null;
	private View mLayoutLoading = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_detail);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.menu_detail_picture));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		mImgDetail = (ImageView) findViewById(R.id.image_detail_img);
		mLayoutLoading = findViewById(R.id.image_detail_layout_loading);

		mImgAddr = getIntent().getStringExtra("imgAddr");
		loadImage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_image_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_image_detail_refresh:
			loadImage();
			break;
		case R.id.action_image_detail_download:
			saveImage();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 다운로드가 끝날 때까지 로딩 화면을 보인다
	private void loadImage() {
		mLayoutLoading.setVisibility(View.VISIBLE);
		mImgDetail.setVisibility(View.GONE);

		new ImageDownloadThread(mImgAddr, 0, new ImageDownloadThread.DownloadResultListener() {
			@Override
			public void onDownloadSuccess(int idx, Bitmap bitmap) {
				mBitmap = bitmap;
				mImgDetail.setImageBitmap(bitmap);
				mImgDetail.setVisibility(View.VISIBLE);
				mLayoutLoading.setVisibility(View.GONE);
			}
		}).start();
	}

	// Nothing to save until the picture has arrived.
	private void saveImage() {
		if (mBitmap == null)
			return;

		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ranchatplus");
		dir.mkdirs();
		File file = new File(dir, "ranchat_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			Toast.makeText(this, JdHelper.getString(this, R.string.detail_picture_saved), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.i("IMAGE_DETAIL_ACTIVITY", "SAVE FAIL : " + e);
		}
	}
}
