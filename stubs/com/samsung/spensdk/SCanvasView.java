/*
 * Stand-in for Samsung's S Pen canvas (a device is not rebuilt here). SDrawLibrary says no S Pen
 * is present, so the app never creates one; only the members that the app calls are here.
 */
package com.samsung.spensdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.samsung.spensdk.applistener.SCanvasInitializeListener;

public class SCanvasView extends View {
	public SCanvasView(Context context) {
		super(context);
	}

	public void setSCanvasInitializeListener(SCanvasInitializeListener listener) {
		// Calls back at once, whereas the library calls back only after the canvas has been set
		// up.
		listener.onInitialized();
	}

	public void setFingerControlPenDrawing(boolean enabled) {
	}

	public void setCanvasMode(int mode) {
	}

	public boolean isUndoable() {
		return false;
	}

	public boolean isRedoable() {
		return false;
	}

	public void undo() {
	}

	public void redo() {
	}

	public void clearAll(boolean record) {
	}

	public Bitmap getBitmap(boolean onlyForeground) {
		// Always a new blank bitmap of at least 1x1 that holds no drawing.
		return Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
	}
}
