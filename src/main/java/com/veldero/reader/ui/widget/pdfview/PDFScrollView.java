/*
 * A vertical scroller over a LinearLayout of page views. Each touch goes to a ScaleGestureDetector
 * and a GestureDetector before the ScrollView sees it. Both double tap and pinch go through
 * zoomTo, which has the activity resize and re-render the pages and sets scrollAfterLayout, so
 * onLayout returns to the current page's top. onScrollChanged finds the page under the top edge,
 * passes its index to preLoadPage and shows the page number for one second.
 */
package com.veldero.reader.ui.widget.pdfview;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.veldero.reader.ui.action.PDFReadingActivity;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFDrawUtil;

/**
 * Landscape reader: the pages (PDFImageView) stacked in one vertical LinearLayout. Scrolling tells
 * the activity which page is at the top; a tap in the centre shows or hides the tool bars; double
 * tap and pinch widen the current page, which can then be dragged sideways.
 */
public class PDFScrollView extends ScrollView {

	private PDFReadingActivity act;
	private GestureDetector gd;
	private ScaleGestureDetector sgd;
	/**
	 * The product of scale factors since the pinch began; onScaleBegin resets it.
	 */
	private float pinchScale = 1.0f;
	private boolean scrollAfterLayout = false;
	/**
	 * Bound to the thread that builds the view; it delays hiding the page number.
	 */
	private Handler handler = new Handler();
	private Runnable hidePageNumber = new Runnable() {
		@Override
		public void run() {
			act.showPageNumber(false);
		}
	};

	public PDFScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// 点击屏幕中间显示或隐藏工具栏
				if (PDFDrawUtil.canShowTools(getContext(), e.getRawX(), e.getRawY())) {
					// The static showToolBar flag decides between hiding and showing.
					if (PDFReaderView.showToolBar) {
						act.hideObject();
					} else {
						act.showObject();
					}
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// 双击放大一倍，再双击恢复
				View page = getCurrentPage();
				// Toggles the width. With a 720 px screen, a 720 page becomes 1440, and a 1440
				// page goes back to 720.
				int width = page.getWidth() > PDFReadingActivity.screenWidth ? PDFReadingActivity.screenWidth
						: PDFReadingActivity.screenWidth * 2;
				zoomTo(width, new PointF(e.getX(), e.getY()));
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// 放大后的页面可左右拖动
				View pages = getChildAt(0);
				// The horizontal offset runs from 0 to the page width minus the view width. A 1440
				// page in a 720 view allows 0..720.
				int max = Math.max(getCurrentPage().getWidth() - getWidth(), 0);
				int x = (int) Math.min(Math.max(pages.getScrollX() + distanceX, 0), max);
				pages.scrollTo(x, 0);
				// Only the child layout moves sideways; the ScrollView still receives the event
				// for vertical scrolling.
				return false;
			}
		});
		sgd = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				pinchScale = 1.0f;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				pinchScale *= detector.getScaleFactor();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// The pinch product is applied to the current width: 720 × 1.5 = 1080, then
				// clamped in zoomTo.
				zoomTo((int) (getCurrentPage().getWidth() * pinchScale),
						new PointF(detector.getFocusX(), detector.getFocusY()));
			}
		});
	}

	public void setAct(PDFReadingActivity act) {
		this.act = act;
	}

	private View getCurrentPage() {
		// curPosition is 1-based, while child indexes are 0-based.
		return ((ViewGroup) getChildAt(0)).getChildAt(PDFReadingActivity.curPosition - 1);
	}

	/**
	 * 页面宽度限于一到三倍屏宽
	 */
	private void zoomTo(int width, PointF center) {
		// Clamp example with a 720 px screen: a request of 2500 becomes 2160, and 500 becomes 720.
		width = Math.max(PDFReadingActivity.screenWidth, Math.min(width, PDFReadingActivity.screenWidth * 3));
		act.adjustLandImageView(width, center);
		act.reloadImageView();
		// At base width the sideways offset is reset, so the page is not left shifted.
		if (width == PDFReadingActivity.screenWidth) {
			getChildAt(0).scrollTo(0, 0);
		}
		// Resizing moves every page's top, so the scroll waits for the next layout.
		scrollAfterLayout = true;
	}

	/**
	 * Scrolls to (x, y). Pages that are not laid out yet have no top, so the scroll to the current
	 * page is made after the next layout.
	 */
	public void scrollPageToX(int x, int y) {
		// While a layout is pending, (x, y) is dropped; onLayout scrolls to the current page's top
		// instead.
		if (isLayoutRequested()) {
			scrollAfterLayout = true;
		} else {
			scrollTo(x, y);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (scrollAfterLayout && act != null) {
			scrollAfterLayout = false;
			scrollTo(0, act.getCurrentPageViewTop());
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (act == null) {
			return;
		}
		// 视窗顶部所在的页为当前页
		ViewGroup pages = (ViewGroup) getChildAt(0);
		int index = 0;
		// Advances while the next page's top is at or above the offset. With tops 0, 1000, 2000
		// and t = 1500, the index is 1 (0-based).
		while (index + 1 < pages.getChildCount() && pages.getChildAt(index + 1).getTop() <= t) {
			index++;
		}
		act.preLoadPage(index);
		act.showPageNumber(true);
		handler.removeCallbacks(hidePageNumber);
		// Hides the page number one second after the last scroll.
		handler.postDelayed(hidePageNumber, 1000);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		sgd.onTouchEvent(ev);
		gd.onTouchEvent(ev);
		// During a pinch the event is consumed, so the list does not scroll.
		if (sgd.isInProgress()) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
