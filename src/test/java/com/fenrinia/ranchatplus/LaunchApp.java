/*
 * Prints the login screen and saves a picture of it: starts the Node server, launches
 * LoginActivity with the launcher intent through setup (create, start, resume, visible), prints
 * the text of every visible, non-empty TextView depth-first, and renders the decor view into
 * target/launch.png.
 */
package com.fenrinia.ranchatplus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): brings up the server replacement, launches the app through its
 * launcher intent as Android does, prints the texts that the screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Host.startServer();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup takes the activity through resume and makes it visible, so the decor view has been
		// laid out with a size.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		printTexts(root);
		// The bitmap takes the laid-out size of the decor view; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/launch.png");
	}

	private static void printTexts(View v) {
		// A view that is not VISIBLE is skipped along with all its children, so hidden screens
		// print nothing.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
