/*
 * A ListView that feeds every touch event to a GestureDetector before normal dispatch and relays
 * long presses, scrolls and single taps to an optional listener, passing itself as the view. The
 * detector's result is ignored, so ordinary list scrolling and item clicks work as usual. The
 * listener can be set or replaced at any time and is checked for null on each gesture.
 */
package com.veldero.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class HCBounceListView extends ListView implements GestureDetector.OnGestureListener {

	private static final String TAG = "HCBounceListView";

	private Context context;
	private float mLastDownY = 0;

	private int mDistance = 0;
	private int mStep = 10;
	private boolean mPositive = false;

	private OnGestureDetectorListener onGestureDetectorListener;

	public HCBounceListView(Context context) {
		super(context);
		initView(context, null, 0);
	}

	public HCBounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs, 0);
	}

	public HCBounceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	private void initView(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;
		// Each constructor calls this, so gd is set before any touch reaches dispatchTouchEvent,
		// which uses it without a null check.
		gd = new GestureDetector(this);
	}

	private GestureDetector gd;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Let the gesture detector see every event before normal dispatch
		gd.onTouchEvent(event);
		// Dispatch goes on whatever the detector saw, so gesture handling here never consumes or
		// blocks events.
		return super.dispatchTouchEvent(event);
	}

	public OnGestureDetectorListener getOnGestureDetectorListener() {
		return onGestureDetectorListener;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Callback return values go back to gd.onTouchEvent, whose result dispatchTouchEvent
		// ignores.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// With no listener set, the gesture is dropped without effect.
		if (onGestureDetectorListener != null)
			onGestureDetectorListener.onLongPress(this);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// GestureDetector calls onScroll many times during one drag, so the listener gets repeated
		// calls per gesture.
		if (onGestureDetectorListener != null)
			onGestureDetectorListener.onScroll(this);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (onGestureDetectorListener != null)
			onGestureDetectorListener.onSingleTapUp(this);
		return false;
	}

	/**
	 * @param onGestureDetectorListener
	 *            the onGestureDetectorListener to set
	 */
	public void setOnGestureDetectorListener(
			OnGestureDetectorListener onGestureDetectorListener) {
		this.onGestureDetectorListener = onGestureDetectorListener;
	}

	/**
	 * Each callback receives the list itself, so one listener can serve several lists.
	 */
	public interface OnGestureDetectorListener {
		void onLongPress(View view);

		void onScroll(View view);

		void onSingleTapUp(View view);
	}

}
