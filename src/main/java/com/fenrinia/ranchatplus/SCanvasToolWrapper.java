/*
 * Wires the pen-tool buttons under a parent view to a drawing canvas. applySCanvasTools looks up
 * the buttons, hooks them all to one shared click listener, and keeps the canvas disabled until
 * the canvas's initialize callback fires. The pen-only setting lives in the shared preference
 * SPEN_PEN_ONLY as "0" or "1": the click listener flips it, and invalidateStates reads it back to
 * set finger drawing and the button image. Pen and eraser keep an exclusive selected state, and
 * undo and redo run only when the canvas reports them possible.
 */
package com.fenrinia.ranchatplus;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;

public class SCanvasToolWrapper {

	private SCanvasView mCanvas;
	private Activity mActivity;
	private View mParentView;
	
	private ImageButton mBtnToolPenonly;
	private ImageButton mBtnToolPen;
	private ImageButton mBtnToolEraser;
	private ImageButton mBtnToolUndo;
	private ImageButton mBtnToolRedo;
	
	/**
	 * Only keeps references; nothing is looked up until applySCanvasTools runs, so the parent view
	 * must already hold the tool buttons by then.
	 */
	public SCanvasToolWrapper(Activity act, SCanvasView canvas, View parent)
	{
		mActivity = act;
		mCanvas = canvas;
		mParentView = parent;
	}
	
	public void applySCanvasTools()
	{
		// Stays disabled until onInitialized below, so no drawing happens before the pen-only
		// state has been applied to the canvas.
		mCanvas.setEnabled(false);
		mBtnToolPenonly = (ImageButton)mParentView.findViewById(R.id.scanvas_btn_pen_tools_penonly);
		mBtnToolPenonly.setOnClickListener(mPenToolClickListener);
		mBtnToolPen = (ImageButton)mParentView.findViewById(R.id.scanvas_btn_pen_tools_pen);
		mBtnToolPen.setOnClickListener(mPenToolClickListener);
		mBtnToolEraser = (ImageButton)mParentView.findViewById(R.id.scanvas_btn_pen_tools_eraser);
		mBtnToolEraser.setOnClickListener(mPenToolClickListener);
		mBtnToolUndo = (ImageButton)mParentView.findViewById(R.id.scanvas_btn_pen_tools_undo);
		mBtnToolUndo.setOnClickListener(mPenToolClickListener);
		mBtnToolRedo = (ImageButton)mParentView.findViewById(R.id.scanvas_btn_pen_tools_redo);
		mBtnToolRedo.setOnClickListener(mPenToolClickListener);
		
		mBtnToolPen.setSelected(true);
		mBtnToolEraser.setSelected(false);
		
		mCanvas.setSCanvasInitializeListener(new SCanvasInitializeListener() {
			
			@Override
			public void onInitialized() {
				invalidateStates();
				mCanvas.setEnabled(true);
				
			}
		});
		
	}

	private void invalidateStates()
	{
		// An empty value is treated as a first run and stored as "0", so finger drawing starts
		// off; a value that parses to neither 0 nor 1 leaves the canvas and the image unchanged.
		String penOnlyExpr = JdHelper.getSharedPreference(mActivity, "SPEN_PEN_ONLY");
		if(penOnlyExpr.compareTo("") == 0) {
			JdHelper.setSharedPreference(mActivity, "SPEN_PEN_ONLY", "0");
			penOnlyExpr = "0";
		}
		if(Integer.parseInt(penOnlyExpr) == 0) {
			mCanvas.setFingerControlPenDrawing(false);
			mBtnToolPenonly.setImageResource(R.drawable.selector_penonly_n);
		}
		else if(Integer.parseInt(penOnlyExpr) == 1) {
			mCanvas.setFingerControlPenDrawing(true);
			mBtnToolPenonly.setImageResource(R.drawable.selector_penonly);
		}
	}
	
	private View.OnClickListener mPenToolClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.scanvas_btn_pen_tools_eraser)
			{
				// eraser mode
				mCanvas.setCanvasMode(11);
				mBtnToolEraser.setSelected(true);
				mBtnToolPen.setSelected(false);
			}
			else if(v.getId() == R.id.scanvas_btn_pen_tools_pen)
			{
				// pen mode
				mCanvas.setCanvasMode(10);
				mBtnToolEraser.setSelected(false);
				mBtnToolPen.setSelected(true);
			}
			else if(v.getId() == R.id.scanvas_btn_pen_tools_penonly)
			{
				// Toggles on the stored string: only "1" goes to 0, so "0", an empty value or
				// anything else becomes 1.
				int target = 0;
				String curExpr = JdHelper.getSharedPreference(mActivity, "SPEN_PEN_ONLY");
				if(curExpr.compareTo("1") == 0)
				{
					target = 0;
				}
				else
				{
					target = 1;
				}
				JdHelper.setSharedPreference(mActivity, "SPEN_PEN_ONLY", Integer.toString(target));
				invalidateStates();
			}
			else if(v.getId() == R.id.scanvas_btn_pen_tools_redo)
			{
				if(mCanvas.isRedoable())
					mCanvas.redo();
			}
			else if(v.getId() == R.id.scanvas_btn_pen_tools_undo)
			{
				if(mCanvas.isUndoable())
					mCanvas.undo();
			}
		}
		
	};
	
	
}
