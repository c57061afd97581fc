package com.fenrinia.ranchatplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Finger drawing canvas for devices without an S Pen. Strokes are kept as point lists and drawn
 * again on every onDraw, so undo just drops the last one.
 */
public class NormalDrawView extends View {
	public static final int MODE_PEN = 0;
	public static final int MODE_ERASER = 1;

	class Stroke {
		public int mMode;
		public ArrayList<Point> mPoints = new ArrayList<Point>();
	}

	private ArrayList<Stroke> mStrokes = new ArrayList<Stroke>();
	private int mMode = MODE_PEN;

	private ScrollView mScrollView = null;
	private ListView mListView = null;

	private Paint mPenPaint = new Paint();
	private Paint mEraserPaint = new Paint();

	public NormalDrawView(Context ctx) {
		super(ctx);
		init();
	}

	public NormalDrawView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}

	private void init() {
		mPenPaint.setAntiAlias(true);
		mPenPaint.setColor(Color.BLACK);
		mPenPaint.setStyle(Paint.Style.STROKE);
		mPenPaint.setStrokeJoin(Paint.Join.ROUND);
		mPenPaint.setStrokeCap(Paint.Cap.ROUND);
		mPenPaint.setStrokeWidth(6);

		mEraserPaint.set(mPenPaint);
		mEraserPaint.setStrokeWidth(40);
		mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	// 그리는 동안 부모 스크롤을 막는다
	public void setScrollView(ScrollView sv) {
		mScrollView = sv;
	}

	public void setListView(ListView lv) {
		mListView = lv;
	}

	/**
	 * MODE_PEN or MODE_ERASER
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	public void undo() {
		if (mStrokes.size() > 0)
			mStrokes.remove(mStrokes.size() - 1);
		invalidate();
	}

	public void clearAll() {
		mStrokes.clear();
		invalidate();
	}

	/**
	 * The drawing at the view's size, transparent where nothing is drawn.
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		drawStrokes(new Canvas(bitmap));
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The eraser clears only this layer, not the background under it.
		int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
		drawStrokes(canvas);
		canvas.restoreToCount(saveCount);
	}

	private void drawStrokes(Canvas canvas) {
		for (Stroke s : mStrokes) {
			Paint paint = s.mMode == MODE_ERASER ? mEraserPaint : mPenPaint;
			Point first = s.mPoints.get(0);
			if (s.mPoints.size() == 1) {
				canvas.drawPoint(first.x, first.y, paint);
				continue;
			}
			Path path = new Path();
			path.moveTo(first.x, first.y);
			for (int i = 1; i < s.mPoints.size(); i++)
				path.lineTo(s.mPoints.get(i).x, s.mPoints.get(i).y);
			canvas.drawPath(path, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			disallowParentScroll(true);
			Stroke s = new Stroke();
			s.mMode = mMode;
			mStrokes.add(s);
			s.mPoints.add(new Point(e.getX(), e.getY()));
			break;
		case MotionEvent.ACTION_MOVE:
			mStrokes.get(mStrokes.size() - 1).mPoints.add(new Point(e.getX(), e.getY()));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			disallowParentScroll(false);
			break;
		}
		invalidate();
		return true;
	}

	private void disallowParentScroll(boolean disallow) {
		if (mScrollView != null)
			mScrollView.requestDisallowInterceptTouchEvent(disallow);
		if (mListView != null)
			mListView.requestDisallowInterceptTouchEvent(disallow);
	}
}
