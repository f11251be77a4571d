/*
 * A horizontal scroller over a row of document views that snaps to screen-width pages.
 * dispatchTouchEvent sorts each touch. A drag beyond the touch slop turns one page in the drag
 * direction. A tap either toggles the activity's tools or turns a page by the half of the screen
 * tapped. Fling is disabled, so only turnPage moves between pages. scrollPageToX defers its scroll
 * to onLayout through pendingX, so widths set just before it count. screenWidth and screenHeight
 * are static and reset by each new instance.
 */
package com.veldero.reader.ui.widget.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.ui.action.EPUBReadingActivity;

/**
 * 横向阅读容器：子视图linearLayoutEpub中每个spine文档一个EPUBWebView，
 * 每个文档按屏幕宽度切成页；拖动或点按结束时对齐到页边界
 */
public class EPUBScrollView extends HorizontalScrollView {
	public static int screenWidth;
	public static int screenHeight;

	private EPUBReadingActivity act;
	private boolean canAutoScroll = true;
	private boolean toolsShown = false;
	private float downX, downY;
	private int downScrollX;
	private boolean moved = false;
	private int touchSlop;
	/**
	 * -1 means no scroll is waiting for layout.
	 */
	private int pendingX = -1;
	private boolean pendingAdjust = false;

	private Runnable hidePageNumber = new Runnable() {
		public void run() {
			if (act != null && !toolsShown) {
				act.showPageNumber(false);
			}
		}
	};

	public EPUBScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		screenWidth = DeviceUtils.getScreenWidth(context);
		screenHeight = DeviceUtils.getScreenHeight(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setHorizontalScrollBarEnabled(false);
	}

	public void setAct(EPUBReadingActivity act) {
		this.act = act;
	}

	public void setCanAutoScroll(boolean canAutoScroll) {
		this.canAutoScroll = canAutoScroll;
	}

	/** 滚动到x；x<0（未找到页）时不动。在下次布局后滚动，使刚设的文档宽度生效 */
	public void scrollPageToX(int x) {
		if (x < 0) {
			return;
		}
		pendingX = x;
		pendingAdjust = false;
		// Forces onLayout to run, which then applies pendingX.
		requestLayout();
	}

	/** 滚动到包含x的那一页的起点 */
	public void scrollPageAdjustToX(int x) {
		scrollPageToX(x);
		// Set after scrollPageToX, because that call resets it to false.
		pendingAdjust = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pendingX >= 0) {
			scrollTo(pendingAdjust ? pageStart(pendingX) : pendingX, 0);
			pendingX = -1;
		}
	}

	/** 包含x的文档中，包含x的屏宽页的起点 */
	private int pageStart(int x) {
		ViewGroup row = (ViewGroup) getChildAt(0);
		for (int i = 0; row != null && i < row.getChildCount(); i++) {
			int left = row.getChildAt(i).getLeft();
			if (left <= x && x < row.getChildAt(i).getRight()) {
				// Integer division floors within the document. Example: left 2000, width 720, x
				// 3500 gives 1500 / 720 = 2, so the page starts at 2000 + 1440 = 3440.
				return left + (x - left) / screenWidth * screenWidth;
			}
		}
		// An x outside every document comes back unchanged.
		return x;
	}

	private void turnPage(int direction) {
		int cur = pageStart(downScrollX);
		// Forward snaps cur + screenWidth, which may land on the next document's first page.
		// Example: cur 3440, a document ending at 3800, so 4160 falls in the next document and
		// snaps to 3800. Backward snaps cur - 1 into the previous page; at 0 it stays at 0.
		int target = direction > 0 ? pageStart(cur + screenWidth) : (cur > 0 ? pageStart(cur - 1) : 0);
		scrollTo(target, 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downScrollX = getScrollX();
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement beyond the slop on either axis counts as a drag.
			if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
				moved = true;
				if (act != null) {
					act.showPageNumber(true);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// The scroller gets ACTION_UP first; the page snap then overrides its position.
			boolean handled = super.dispatchTouchEvent(ev);
			// Without an activity, or with auto scroll off, the release is left to the scroller
			// alone.
			if (act == null || !canAutoScroll) {
				return handled;
			}
			if (moved) {
				// A finger moving left goes forward one page.
				turnPage(ev.getX() < downX ? 1 : -1);
				removeCallbacks(hidePageNumber);
				// Restarts the 1.5 s timer, so the page number hides only after the last drag.
				postDelayed(hidePageNumber, 1500);
			} else if (toolsShown) {
				toolsShown = false;
				act.hideObject();
			} else if (EPUBDrawUtil.canShowTools(ev.getX(), ev.getY())) {
				toolsShown = true;
				act.showObject();
			} else {
				// A tap on the right half goes forward, on the left half back.
				turnPage(ev.getX() > screenWidth / 2 ? 1 : -1);
			}
			return handled;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void fling(int velocityX) {
		// 翻页由抬起时的对齐完成
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// EPUBWebView.onDraw 更新当前页并预加载相邻文档
		ViewGroup row = (ViewGroup) getChildAt(0);
		for (int i = 0; row != null && i < row.getChildCount(); i++) {
			// Each document view is invalidated so its onDraw runs at the new scroll position.
			row.getChildAt(i).invalidate();
		}
	}
}
