/*
 * Binds the pen, eraser, undo, pen-only and redo image buttons under a parent view to a
 * NormalDrawView, so taps switch the canvas drawing mode or undo a step. The constructor only
 * stores references. applyNormalDrawTools must run once the parent view's layout holds those
 * buttons, because it looks them up, attaches one shared click listener and sets the starting
 * selection. From then on the listener keeps the pen and eraser buttons' selected states opposite
 * to each other, matching the mode it sets on the canvas.
 */
package com.fenrinia.ranchatplus;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

public class NormalDrawToolWrapper {
	private NormalDrawView mCanvas = null;
	private Activity mActivity = null;
	private View mParentView = null;

	private ImageButton mBtnToolPenonly = null;
	private ImageButton mBtnToolPen = null;
	private ImageButton mBtnToolEraser = null;
	private ImageButton mBtnToolUndo = null;
	private ImageButton mBtnToolRedo = null;

	public NormalDrawToolWrapper(Activity act, NormalDrawView ndv, View parent) {
		mActivity = act;
		mCanvas = ndv;
		mParentView = parent;
	}

	/**
	 * Each button is found by id under mParentView, so an id missing from that layout gives null
	 * and the next setOnClickListener throws. Pen starts selected and eraser not. The pen-only and
	 * redo buttons are hidden but still get the listener.
	 */
	public void applyNormalDrawTools() {
		mBtnToolPenonly = (ImageButton)mParentView.findViewById(R.id.normal_canvas_btn_pen_tools_penonly);
		mBtnToolPenonly.setOnClickListener(mPenToolClickListener);
		mBtnToolPen = (ImageButton)mParentView.findViewById(R.id.normal_canvas_btn_pen_tools_pen);
		mBtnToolPen.setOnClickListener(mPenToolClickListener);
		mBtnToolEraser = (ImageButton)mParentView.findViewById(R.id.normal_canvas_btn_pen_tools_eraser);
		mBtnToolEraser.setOnClickListener(mPenToolClickListener);
		
		mBtnToolUndo = (ImageButton)mParentView.findViewById(R.id.normal_canvas_btn_pen_tools_undo);
		mBtnToolUndo.setOnClickListener(mPenToolClickListener);
		mBtnToolRedo = (ImageButton)mParentView.findViewById(R.id.normal_canvas_btn_pen_tools_redo);
		mBtnToolRedo.setOnClickListener(mPenToolClickListener);

		mBtnToolPen.setSelected(true);
		mBtnToolEraser.setSelected(false);

		mBtnToolPenonly.setVisibility(View.GONE);
		mBtnToolRedo.setVisibility(View.GONE);
	}
	
	/**
	 * Reads the "SPEN_PEN_ONLY" preference, writing "0" back when it is empty so later reads find
	 * a number. The value picks the pen-only image: 0 gives the _n selector and 1 the other one.
	 * Any other number leaves the image as it is, and non-numeric text makes parseInt throw.
	 */
	private void invalidateStates() {
		String penOnlyExpr = JdHelper.getSharedPreference(mActivity, "SPEN_PEN_ONLY");
		if(penOnlyExpr.compareTo("") == 0) {
			JdHelper.setSharedPreference(mActivity, "SPEN_PEN_ONLY", "0");
			penOnlyExpr = "0";
		}
		if(Integer.parseInt(penOnlyExpr) == 0) {
			mBtnToolPenonly.setImageResource(R.drawable.selector_penonly_n);
		} else if(Integer.parseInt(penOnlyExpr) == 1) {
			mBtnToolPenonly.setImageResource(R.drawable.selector_penonly);
		}
	}
	
	/**
	 * Chooses by view id. The pen-only and redo buttons match no branch, so tapping them does
	 * nothing.
	 */
	private View.OnClickListener mPenToolClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.normal_canvas_btn_pen_tools_eraser) {
				mCanvas.setMode(NormalDrawView.MODE_ERASER);
				mBtnToolEraser.setSelected(true);
				mBtnToolPen.setSelected(false);
			} else if(v.getId() == R.id.normal_canvas_btn_pen_tools_pen) {
				mCanvas.setMode(NormalDrawView.MODE_PEN);
				mBtnToolEraser.setSelected(false);
				mBtnToolPen.setSelected(true);
			} else if(v.getId() == R.id.normal_canvas_btn_pen_tools_undo) {
				mCanvas.undo();
			}
		}
	};
}
