/*
 * Draws its own seek track and handles its own touches, bypassing the SeekBar base and keeping a
 * 1-based page in progress out of max. Touches go to a GestureDetector whose onDown, onScroll and
 * onFling turn the finger's x into dragX, derive the page from it and report it to the listener
 * from setChangeListener; lifting the finger reports the end of tracking. setMax and setProgress
 * map the page back to dragX without notifying, and onDraw paints from dragX.
 */
package com.veldero.reader.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ReadLocationSeekBar extends SeekBar implements
		GestureDetector.OnGestureListener {
	
	private static String TAG = "ReadLocationSeekBar";
	private static final int MAX_WIDTH_DOT_COUNT = 60;
	private static final int MAX_PAGE = 100;
	private static final int SEP_PIX = 2;
	private static final int MARGIN_SPACE = 15; //左右边距
	
	private Context context;
	private int max = 1;
	private int progress = 1;  //页码
	/**
	 * Thumb x in pixels; 0 means not yet placed.
	 */
	private float dragX = MARGIN_SPACE;
	private int w, h, rate;
	private boolean bNeedNotity = true; //pos返回是否需要通知onchange
	private GestureDetector gd;
	private boolean lastActionIsScroll =false;
	/**
	 * The only listener this class's own code calls.
	 */
	private SeekBar.OnSeekBarChangeListener changeListener;
	
	public ReadLocationSeekBar(Context context) {
		super(context);
		this.context = context;
		initView(context, null);
	}

	public ReadLocationSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context, attrs);
	}

	public ReadLocationSeekBar(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initView(context, attrs);
	}
	
	private void calcPositionByDraw() {
		bNeedNotity = true;
		// Turns x into a whole percentage of the track width less the right margin, so the page
		// moves in steps of about max/100: with w 415, x 200 and max 300, rate is 50 and the page
		// 151.
		rate =  (int)((dragX / (w - MARGIN_SPACE)) * 100.0F);
		// The +1 makes pages 1-based; at the right end rate is 100 and gives max + 1, which the
		// clamp pulls back to max.
		progress = rate*max/100 + 1;
		if (progress > max)
			progress = max;
		// A negative rate, as from a touch while w is still 0, would give a page of 0 or less.
		if (progress <= 0)
			progress = 1;
	}

	private void calcPositionBySetValue() {
		bNeedNotity = false;
		dragX =MARGIN_SPACE;
		if (max > 0) {
			// Maps the page back to x over the full width: progress 151, max 300, w 415 gives x
			// 208. Before the first draw w is 0, so x stays 0 and onDraw maps it once w is known.
			dragX =  (int)((progress / (float) max) * w);
			if (dragX < MARGIN_SPACE && w > 0)
				dragX = MARGIN_SPACE;
		}
	}
	
	private void initView(Context context, AttributeSet attrs) {
		try {
			gd = new GestureDetector(this);
		} catch (Exception ex) {

	    }
	}	

	public int getMax() {
		return max;
	}
	
	public SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener(){
		return changeListener;
	}

	
	public int getProgress() {
		return progress;
	}
	
	public float getXPosition(){
		return dragX;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// A touch reports the new progress; the end of tracking follows when the finger lifts.
		// The page is computed before x is clamped to the margin.
		dragX = (int) e.getX();
		calcPositionByDraw();
        if(dragX < MARGIN_SPACE){
        	dragX = MARGIN_SPACE;
        }
        postInvalidate();
        if (changeListener != null) {
        	changeListener.onProgressChanged(this, progress, true);
		}
	   return true;
	}

	/**
	 * Skips the SeekBar drawing, so only what is painted here shows: a grey track, a green part up
	 * to x, a white mark at x and two translucent circles.
	 */
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		w = getWidth();
		h = getHeight();

		// Only a page above 1 needs mapping; page 1 or a max of 1 falls to the left margin on the
		// next line.
		if (dragX == 0 && max > 1 && progress > 1)
			calcPositionBySetValue();
		if (dragX == 0)
			dragX = MARGIN_SPACE;;
		// Keeps the thumb inside the right margin even when a touch reports an x past the end.
		if (dragX >= w - MARGIN_SPACE)
			dragX = w - MARGIN_SPACE;
		
		
		//线
		Paint linePaint = new Paint();
		linePaint.setColor(0xFFAFAFAD);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(1.0F);
		linePaint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(MARGIN_SPACE, h / 2, w - MARGIN_SPACE, h / 2, linePaint);
		
		//drawX
		Paint paintX = new Paint();
		paintX.setColor(0xFFB9F570);
		paintX.setAntiAlias(true);
		paintX.setStrokeWidth(4.0F);
		canvas.drawLine(MARGIN_SPACE, h / 2, dragX , h / 2, paintX);
        //drawX;
		paintX.setColor(0xffffffff);
		canvas.drawLine(dragX - 3, h / 2, dragX + 1 , h / 2, paintX);
		
		//圆点
		Paint paint = new Paint();
		paint.setColor(0x70B9F570);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1.0F);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(dragX, h / 2, 8, paint);
		canvas.drawCircle(dragX, h / 2, 15, paint);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Places the thumb where the fling ended; its velocity is not used.
		dragX = (int) e2.getX();
		calcPositionByDraw();
        if(dragX < MARGIN_SPACE){
        	dragX = MARGIN_SPACE;
        }
		postInvalidate();
		if (changeListener != null) {
			changeListener.onProgressChanged(this, progress, true);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		lastActionIsScroll = true;
		dragX = (int) e2.getX();
		calcPositionByDraw();
		if (dragX < MARGIN_SPACE) {
			dragX = MARGIN_SPACE;
		} 
		postInvalidate();
		if (changeListener != null) {
			changeListener.onProgressChanged(this, progress, true);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first and calls onDown, onScroll or onFling; returning true keeps
		// every event here, so the base SeekBar never sees them.
		gd.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// A tap, a drag and a fling all end here; before the lift they report only progress.
			if (changeListener != null) {
				lastActionIsScroll = false;
				changeListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	public void setChangeListener(SeekBar.OnSeekBarChangeListener changeListener) {
		this.changeListener = changeListener;
	}
	@Override
	public void setMax(int max) {
		if (this.max != max) {
			this.max = max;
			calcPositionBySetValue();
			postInvalidate();
		}
	}
	@Override
	public void setProgress(int progress) {
		// Only a changed value moves the thumb, and this path never notifies the listener, unlike
		// a touch.
		if (this.progress != progress) {
			this.progress = progress;
			calcPositionBySetValue();
			postInvalidate();
		}
	}

}
