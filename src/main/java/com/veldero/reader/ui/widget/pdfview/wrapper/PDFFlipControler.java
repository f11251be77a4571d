/*
 * Animates PDF page turns by moving the current page in fixed 80-unit steps until it reaches a
 * computed stop point, and asks PDFDrawManager to redraw it at each step. Horizontal flings use a
 * Runnable that reposts itself on handler_anim and end by flipping to the next or previous page,
 * then hide the page number a second later. Vertical flings use a RepeatingTimer and only move the
 * page. Each start method first calls markPageOrgPoint so offsets are measured from where the page
 * began. All of these share the static tmpStart, tmpEnd, curSpace and isTurnPageing, so each start
 * cancels whatever animation is already running.
 */
package com.veldero.reader.ui.widget.pdfview.wrapper;

import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.veldero.ah2.GlobalValue;
import com.veldero.reader.net.RepeatingTimer;
import com.veldero.reader.net.TimerListener;
import com.veldero.reader.ui.action.PDFReadingActivity;
import com.veldero.reader.ui.widget.pdfview.PDFReaderView;

public class PDFFlipControler {

	private static final String TAG = "PDFFlipControler";
	
	// 动画块移动间隔
	private final static int ANIM_MOVE_INTERVAL = 1;
	// 动画块上下翻页
	private final static int ANIM_UP_DOWN_MOVE_INTERVAL = 1;
	// 拖拽阀值
	private final static int DRAG_SPEED = 300;
	private static PDFFlipControler _instance = null;
	private static byte[] lock = new byte[1];
	static Scroller scroller;
	static PDFDrawManager drawManager = PDFDrawManager.getInstance();
	private static PDFPreLoadManager loadManage = PDFPreLoadManager.getInstance();

	// 记录拖动事件开始的点
	private static PointF startPoint = new PointF();
	private static PointF endPoint = new PointF();
	private static PointF leftMaxPoint = new PointF();
	private static PointF rightMaxPoint = new PointF();
	private static long dragtime = 0;
	static RepeatingTimer flingUpDownTimer = null;

	static PointF tmpStart = new PointF();
	static PointF tmpEnd = new PointF();
	static float moveSpace = 80;
	// 动画停止点
	static float curSpace = 0;
	static boolean isTurnPageing = false;
	static Handler handler = new Handler();
	/**
	 * Posted 1000 ms after a horizontal flip ends to hide the page number; it needs
	 * PDFReadingActivity.activity to be set.
	 */
	static Runnable delegate = new Runnable() {
		@Override
		public void run() {
			PDFReadingActivity.activity.showPageNumber(false);
		}
	};
	static Handler handler_anim = new Handler();
	/**
	 * Holds the current horizontal step chain, and removeCallbacks matches on this object, so each
	 * start method removes it before putting a new Runnable here.
	 */
	static Runnable delegate_anim = null;

	/**
	 * Creates the instance under lock on first use; all animation state is static, so the instance
	 * only serves isTurnPageing and onTouchEvent.
	 */
	public static PDFFlipControler getInstance() {
		synchronized (lock) {
			if (_instance != null) {
				return _instance;
			}
			_instance = new PDFFlipControler();
			return _instance;
		}
	}

	/**
	 * 触屏跳转到指定页
	 * 
	 * @param index
	 */
	public static void gotoPage(int index) {
		drawManager.gotoPage(index);
	}

	/**
	 * 动画块 垂直下移
	 * @param velocityY
	 */
	public static void startAnimFlingDown(float velocityY) {
		isTurnPageing = true;
		// 标记初始的位置
		drawManager.markPageOrgPoint();
		// Steps run from 0 up to half the screen height: with a height of 1280, tmpEnd.y goes 80,
		// 160, … 640, then the next tick sees 720 > 640, pins it at 640 and stops the timer.
		curSpace = PDFDrawManager.screenHeight / 2;

		tmpStart.y = 0;
		tmpEnd.y = 0;

		// Only one timer may drive the vertical animation; stop the old one first, and any
		// horizontal step chain, which moves the page through the same shared state.
		if (null != flingUpDownTimer) {
			flingUpDownTimer.stop();
			flingUpDownTimer = null;
		}
		handler_anim.removeCallbacks(delegate_anim);

		flingUpDownTimer = new RepeatingTimer(new TimerListener() {
			@Override
			public void OnTimer() {
				if (isTurnPageing) {
					if ((tmpEnd.y + moveSpace) > curSpace) {
						isTurnPageing = false;
						tmpEnd.y = curSpace;
						drawManager.filpLandMovePageTo(tmpStart, tmpEnd);
						// Stopping and nulling the timer from inside its own callback lets the
						// next fling see that none is running.
						flingUpDownTimer.stop();
						flingUpDownTimer = null;
					} else {
						tmpEnd.y = tmpEnd.y + moveSpace;
						drawManager.filpLandMovePageTo(tmpStart, tmpEnd);
					}
				}
			}
		});
		flingUpDownTimer.start();
	}
	
	/**
	 * 快翻到下页
	 * @param velocityX
	 */
	public static void startAnimFlingLeft( float velocityX ){
		// Drops a page-number hide still pending from an earlier flip, so a fresh one is posted
		// 1000 ms after this flip ends.
		handler.removeCallbacks(delegate);
		// Drop the previous step chain and any vertical timer, because they all share tmpStart,
		// tmpEnd and isTurnPageing and two would move the same page.
		handler_anim.removeCallbacks(delegate_anim);
		if (null != flingUpDownTimer) {
			flingUpDownTimer.stop();
			flingUpDownTimer = null;
		}
		// Needs PDFReaderView.pdfReaderView to exist already for its context.
		scroller = new Scroller(PDFReaderView.pdfReaderView.getContext());
		isTurnPageing = true;
		// 标记初始的位置
		drawManager.markPageOrgPoint();
		// With the page's right edge at 600, curSpace is 615 and tmpEnd.x goes 535, 455, … 55; the
		// next step would go below 0, so it is pinned at 0 and the next page is shown.
		curSpace = drawManager.getCurrentDestRect().right + 15.0F;
		scroller.startScroll((int) curSpace, 0, 1, 0);
		scroller.fling(0, 0, 12, 0, 1, (int)curSpace,0, 0);
		
		tmpStart.x = curSpace;
		tmpEnd.x = curSpace;
		delegate_anim = new Runnable() {
			@Override
			public void run() {
				if (isTurnPageing) {
					if ( tmpEnd.x - moveSpace < 0 ) {
						// Clearing the flag first means a callback already queued does nothing.
						isTurnPageing = false;
						
						if( scroller.computeScrollOffset() ){
							String TAG = "scroller:x=" + scroller.getCurrX();
						}
						tmpEnd.x = 0;
						drawManager.filpMovePageTo(tmpStart, tmpEnd);
						drawManager.FlipNextPage();
						//延时隐藏页码
						handler.postDelayed(delegate, 1000);
						
						handler_anim.removeCallbacks(delegate_anim);
					} else {
						if( scroller.computeScrollOffset() ){
							String TAG = "scroller:x=" + scroller.getCurrX();
						}
						tmpEnd.x = tmpEnd.x - moveSpace;
						drawManager.filpMovePageTo(tmpStart, tmpEnd);
						handler_anim.postDelayed(delegate_anim, ANIM_MOVE_INTERVAL);
					}
				}
			}
		};
		handler_anim.postDelayed(delegate_anim, ANIM_MOVE_INTERVAL);
	}
	
	/**
	 * 快翻到上页
	 */
	public static void startAnimFlingRight( float velocityX ){
		isTurnPageing = true;
		// 标记初始的位置
		drawManager.markPageOrgPoint();
		handler.removeCallbacks(delegate);
		handler_anim.removeCallbacks(delegate_anim);
		if (null != flingUpDownTimer) {
			flingUpDownTimer.stop();
			flingUpDownTimer = null;
		}
		float left = drawManager.getCurrentDestRect().left;
		// The travel is the screen width minus the page's left edge, plus 30: with a width of 720
		// and left at 0, tmpEnd.x rises 80 … 720, then is pinned at 750 and the previous page is
		// shown.
		curSpace = PDFDrawManager.screenWidth - left + 30.0F;
		
		tmpStart.x = 0;
		tmpEnd.x = 0;
		delegate_anim = new Runnable() {
			@Override
			public void run() {
				if (isTurnPageing) {
					if ((tmpEnd.x + moveSpace) > curSpace) {
						isTurnPageing = false;
						tmpEnd.x = curSpace;
						drawManager.filpMovePageTo(tmpStart, tmpEnd);
						drawManager.FlipLastPage();
						//延时隐藏页码
						handler.postDelayed(delegate, 1000);
						
						handler_anim.removeCallbacks(delegate_anim);
					} else {
						tmpEnd.x = tmpEnd.x + moveSpace;
						drawManager.filpMovePageTo(tmpStart, tmpEnd);
						handler_anim.postDelayed(delegate_anim, ANIM_MOVE_INTERVAL);
					}
				}
			}
		};
		handler_anim.postDelayed(delegate_anim, ANIM_MOVE_INTERVAL);
	}
	
	/** 动画块 垂直上移 */
	public static void startAnimFlingUp( float velocityY ){
		isTurnPageing = true;

		// 标记初始的位置
		drawManager.markPageOrgPoint();
		// This runs the reverse of the downward fling: tmpEnd.y starts at half the screen height
		// and drops by 80 per tick until the next step would go below 0, where it is set to 0.
		curSpace = PDFDrawManager.screenHeight/2;
		tmpStart.x = 0;
		tmpEnd.x = 0;
		tmpStart.y = curSpace;
		tmpEnd.y = curSpace;
		// This local Scroller hides the static field of the same name.
		Scroller scroller = new Scroller( GlobalValue.appContext );
		scroller.fling(0, 0, 0, (int) velocityY, 0, 0, 0, (int)curSpace);
		if(null != flingUpDownTimer){
			flingUpDownTimer.stop();
			flingUpDownTimer = null;
		}
		handler_anim.removeCallbacks(delegate_anim);
		
		flingUpDownTimer = new RepeatingTimer(new TimerListener() {
			@Override
			public void OnTimer() {
				if (isTurnPageing) {
					if ((tmpEnd.y - moveSpace) < 0) {
						isTurnPageing = false;
						tmpEnd.y = 0;
						drawManager.filpLandMovePageTo(tmpStart, tmpEnd);
						flingUpDownTimer.stop();
						flingUpDownTimer = null;
					} else {
						if( scroller.computeScrollOffset() ){
							String TAG = "startAnimFlingUp===>scroller.getCurrY():" + scroller.getCurrY();
						}
						tmpEnd.y = tmpEnd.y - moveSpace;
						drawManager.filpLandMovePageTo(tmpStart, tmpEnd);
					}
				}
			}
		});
		flingUpDownTimer.start();
	}
	
	/**
	 * True from the start of any fling until its last step.
	 */
	public boolean isTurnPageing(){
		return isTurnPageing;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
	
		// Reports every event as handled without reading it.
		return true;
	}
}
