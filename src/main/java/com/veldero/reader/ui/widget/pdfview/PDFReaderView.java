/*
 * Turns touches on a drawing surface into page turns, zoom changes and toolbar toggles for a PDF
 * reader, while the PDFDrawManager, PDFFlipControler and PDFZoomControler singletons do the actual
 * moving and drawing. onTouch sees every raw event first and switches a shared mode between
 * turn-page and zoom on second-finger down and up. It then forwards the event to a
 * GestureDetector, whose tap, double-tap, scroll and fling callbacks act according to that mode.
 * Gesture state lives in static fields, so every instance shares it, and setAct must run before
 * any gesture reaches code that calls the activity.
 */
package com.veldero.reader.ui.widget.pdfview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.OverScroller;
import android.widget.Scroller;

import com.veldero.ah2.R;
import com.veldero.pdfkit.wrapper.PDFKitDocument;
import com.veldero.reader.model.Book;
import com.veldero.reader.ui.action.PDFReadingActivity;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFDrawManager;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFDrawUtil;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFFlipControler;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFPreLoadManager;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFZoomControler;
import com.veldero.reader.ui.widget.pdfview.wrapper2.PDFEventManager;

public class PDFReaderView extends SurfaceView implements
		GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
		SurfaceHolder.Callback, View.OnTouchListener {

	/** 日志标识 **/
	private static final String TAG = "PDFReaderView";

	// 用于记录当前滑动事件发生的类型，是滑页还是放大缩小
	// 11:指当前滑动事件是滑页事件
	// 22:指当前滑动事件是放大缩小事件
	private final static int TOUCH_ACTION_TURN_PAGE = 11;
	private final static int TOUCH_ACTION_ZOOM_PAGE = 22;

	/**
	 * Set to the most recently constructed view; each new instance replaces it.
	 */
	public static PDFReaderView pdfReaderView;
	static PDFReadingActivity act = null;
	public static boolean isLandMode = false; // 是否横屏

	/**
	 * Shared by all instances and decoded only while still null; if decoding throws, the exception
	 * is swallowed and the field stays null.
	 */
	public static Bitmap bitmap_bookmark = null; // 书签图片
	public static Bitmap bitmap_noBookmark = null;

	/**
	 * Starts in turn-page mode. It switches to zoom on a second finger or on a double tap in turn
	 * mode. It switches back on a double tap in zoom mode, or on a pointer-up that leaves the zoom
	 * controller at normal size.
	 */
	static int touchAction = TOUCH_ACTION_TURN_PAGE;
	// 判断是否是双击
	private static boolean doubleClick = false;
	static boolean showToolBar = false;
	/**
	 * Holds the name of the latest gesture callback. The delayed tap runnable and onFling compare
	 * against it, so any callback that writes it before the 300 ms deadline suppresses a pending
	 * tap.
	 */
	static String lastAction = ""; // 记录上一个动作

	// 收到单击事件后的处理函数类
	static PointF touchPoint = new PointF();
	private static float lastDistanceX = 0f;
	private static Handler handler = new Handler();
	/**
	 * Runs 300 ms after onSingleTapUp and acts only if lastAction is still onSingleTapUp. The
	 * second press of a double tap sets it to onDown and so cancels the single-tap action. Outside
	 * the tool zone in turn mode, a tap's x is compared with half the screen width: with width
	 * 1080, x = 700 flings left and x = 300 flings right, both with velocity 1. A tap exactly at
	 * 540 does nothing.
	 */
	private static Runnable delegate = new Runnable() {
		@Override
		public void run() {
			// 只处理延迟后仍是单击的情况
			if (lastAction.equals("onSingleTapUp")) {
				if (PDFDrawUtil.canShowTools(touchPoint.x, touchPoint.y)) {
					act.showObject();
					// 记录下当前是否显示工具栏
					showToolBar = true;
				} else {
					// 控制翻页事件
					if (touchAction == TOUCH_ACTION_TURN_PAGE) {
						/*
						 * 点击在屏幕右侧则显示下一页
						 */
						if (touchPoint.x > (PDFDrawManager.screenWidth / 2)) {
							// 模拟滑动效果
							PDFFlipControler.startAnimFlingLeft(1);
						} else if (touchPoint.x < (PDFDrawManager.screenWidth / 2)) {
							// 模拟滑动效果
							PDFFlipControler.startAnimFlingRight(1);
						}

					}
				}
			}

		}

	};

	private PDFKitDocument reader;

	// OnGestureListener的变量
	private GestureDetector gd;
	private static PointF startPoint = new PointF(0.0f, 0.0f);
	private static PointF endPoint = new PointF(0.0f, 0.0f);

	private Scroller scroller;
	private OverScroller overScroller;
	private SurfaceHolder holder;

	private Context context;

	private PDFEventManager eventManager;
	/**
	 * 阅读器参数
	 */
	private int screenMode; // 横屏或竖屏 1:竖屏 2:横屏

	private Book book;

	/**
	 * 注册Android 框架的回调
	 */
	private OnUIEventListener onUIEventListener;

	public interface OnUIEventListener {

		public void onUIEvent(Handler handler);

	}

	/**
	 * Registers for surface callbacks and raw touches, and builds the GestureDetector with this
	 * view as listener; because the class also implements OnDoubleTapListener, the detector
	 * reports double taps to it too. It then loads the shared bookmark bitmaps and publishes
	 * itself in pdfReaderView.
	 */
	public PDFReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.holder = getHolder();
		this.holder.addCallback(this);
		this.gd = new GestureDetector(this);
		this.setFocusable(true);
		this.requestFocus();
		this.setLongClickable(true);
		this.setOnTouchListener(this);
		this.setFocusable(true);
		gd.setIsLongpressEnabled(true);

		scroller = new Scroller(context);
		initView(context, attrs);

		pdfReaderView = this;

		// 事件管理器类
		this.eventManager = new PDFEventManager(this);

	}

	// 载入view所用资源
	private void initView(Context context, AttributeSet attrs) {
		try {
			if (bitmap_bookmark == null) {
				bitmap_bookmark = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_bookmark_yes);
			}

			if (bitmap_noBookmark == null) {
				bitmap_noBookmark = BitmapFactory.decodeResource(
						getResources(), R.drawable.ic_bookmark_no);
			}
		} catch (Exception e) {
		}
	}

	// =======================================================================
	// 属性相关方法开始
	/**
	 * 获得阅读引擎
	 */
	public PDFKitDocument getReader() {
		return reader;
	}

	// 属性相关方法结束
	// =======================================================================

	public void gotoPage(int pageNum) {
		PDFDrawManager.getInstance().gotoPage(pageNum);
	}

	// =======================================================================
	// 手势相关方法开始
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// A double tap first hides a visible toolbar. It then toggles zoom: from zoom mode it
		// passes scale 0 and an empty point, and from turn mode it passes scale 2 centred on the
		// tap.
		if (showToolBar) {
			act.hideObject();
			showToolBar = false;
		}
		PointF centerPointF = new PointF();
		// 如果是放大缩小的页面，则此时双击时表示恢复原始大小
		if (touchAction == TOUCH_ACTION_ZOOM_PAGE) {
			PDFZoomControler.getInstance().zoomImage(0f, centerPointF);
			// 恢复放大缩小标志
			touchAction = TOUCH_ACTION_TURN_PAGE;
		}
		// 如果是滑页的页面，则双击时表示放大
		else if (touchAction == TOUCH_ACTION_TURN_PAGE) {
			centerPointF.x = e.getX();
			centerPointF.y = e.getY();
			PDFZoomControler.getInstance().zoomImage(2f, centerPointF);
			touchAction = TOUCH_ACTION_ZOOM_PAGE;
		}

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Overwriting lastAction here cancels any single tap still waiting in the handler. The
		// page origin is marked on every press so a following scroll drags the page from where it
		// stood at touch-down.
		lastAction = "onDown";
		startPoint.y = e.getY();
		PDFDrawManager.getInstance().markPageOrgPoint();

		// 如果页面的Action事件是滑页事件
		if (touchAction == TOUCH_ACTION_TURN_PAGE) {
			// 每次点击到屏幕后对点击点的坐标进行赋值，用于横屏模式下判断点击方向
			PDFPreLoadManager.getInstance().setLandMovePoint(0, 0);
		} else if (touchAction == TOUCH_ACTION_ZOOM_PAGE) {
			PDFZoomControler.getInstance().onTouchEvent(e);
		}
		return false;
	}

	/**
	 * 点击屏幕之后，屏幕根据页面的放大缩小状态进行相应的Action处理
	 */
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		// While the toolbar is shown, a fling counts only if it starts in a scrollable area, and
		// counting it hides the toolbar. A rejected fling returns false and leaves lastAction
		// unchanged.
		if (showToolBar) {
			// 判断当前是否可以滑动页面
			if (PDFDrawUtil.canScroll(event1.getY())) {
				act.hideObject();
				showToolBar = false;
			} else {
				return false;
			}
		}

		// 普通正常的滑动动作
		if (touchAction == TOUCH_ACTION_TURN_PAGE) {
			if (PDFReadingActivity.screenMode == Configuration.ORIENTATION_PORTRAIT) {
				// In portrait, a fling turns the page only right after a scroll, and its direction
				// comes from the sign of that scroll's last distanceX, not from velocityX. A
				// positive value, meaning the finger moved left, flings left; zero does nothing.
				if (lastAction.equals("onScroll")) {
					if (lastDistanceX > 0) {
						PDFFlipControler.startAnimFlingLeft(velocityX);
					} else if (lastDistanceX < 0) {
						PDFFlipControler.startAnimFlingRight(velocityX);
					}
				}

			}
			else {
				// Landscape looks only at vertical travel. Any fling ending less than 5 px below
				// its start animates up, including every upward fling. For example, start y 800
				// and end y 300 gives -500, which flings up.
				float distance = event2.getY() - event1.getY();
				if (distance < 5f) {
					PDFFlipControler.startAnimFlingUp(velocityY);
				}
			}
		}

		lastAction = "onFling";
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onLongPress(MotionEvent e) {
		lastAction = "onLongPress";
	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2,
			float distanceX, float distanceY) {
		// Set before the toolbar check, so even a rejected scroll cancels a pending single tap.
		lastAction = "onScroll";
		if (showToolBar) {
			// 判断当前是否可以滑动页面
			if (PDFDrawUtil.canScroll(event1.getY())) {
				act.hideObject();
				showToolBar = false;
			} else {
				return false;
			}
		}

		act.showPageNumber(true);
		// Kept for onFling, which uses the sign of the latest scroll step to pick the fling
		// direction.
		lastDistanceX = distanceX;
		/*
		 * 如果是滑页事件，则根据手势滑动屏幕
		 */
		if (touchAction == TOUCH_ACTION_TURN_PAGE) {
			// The page is dragged from the gesture's first down point to the current point, not by
			// the step distance. The landscape or portrait mover is chosen from the activity's
			// screen mode.
			PointF startPointF = new PointF();
			startPointF.x = event1.getX();
			startPointF.y = event1.getY();

			PointF endPointF = new PointF();
			endPointF.x = event2.getX();
			endPointF.y = event2.getY();

			if (PDFReadingActivity.screenMode == Configuration.ORIENTATION_LANDSCAPE) {
				PDFDrawManager.getInstance().filpLandMovePageTo(startPointF,
						endPointF);
			} else {
				PDFDrawManager.getInstance().filpMovePageTo(startPointF,
						endPointF);
			}

		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		lastAction = "onShowPress";
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// When no toolbar is visible, the tap's action is deferred to the delegate. When one is
		// visible, a tap in a scrollable area hides it at once and no page action follows.
		lastAction = "onSingleTapUp";
		touchPoint.x = e.getX();
		touchPoint.y = e.getY();
		if (!showToolBar) {
			handler.postDelayed(delegate, 300);
		} else {
			if (PDFDrawUtil.canScroll(e.getY())) {
				act.hideObject();
				showToolBar = false;
			}
		}

		return false;
	}

	/**
	 * 手势方面的判断
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 根据多点控制类型进行相应的处理
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 如果手指离开屏幕则，当前事件的Action状态需要根据当前图片的放大缩小状况进行判断
		case MotionEvent.ACTION_UP:
			// In turn mode, a finger-up on a bookmark returns true before reaching the
			// GestureDetector, so that release produces no tap or fling.
			if (touchAction == TOUCH_ACTION_TURN_PAGE) {
				endPoint.y = event.getY();

				// 判断是否点击到书签
				if (PDFDrawManager.getInstance().hitBookmarkCheck(
						event.getX(), event.getY())) {
					return true;
				}
			}
			break;
		// A second finger switches to zoom mode whatever the current mode is. From then on, move
		// and pointer-up events also go to the zoom controller.
		case MotionEvent.ACTION_POINTER_DOWN:
			touchAction = TOUCH_ACTION_ZOOM_PAGE;
			PDFZoomControler.getInstance().onTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchAction == TOUCH_ACTION_ZOOM_PAGE) {
				PDFZoomControler.getInstance().onTouchEvent(event);
			}
			break;
		// 当前页面被设置为放大后的，图片显示恢复正常时，滑动事件转变为正常
		case MotionEvent.ACTION_POINTER_UP:
			// Zoom mode ends on a pointer-up only if the controller reports normal size. Otherwise
			// single-finger moves keep going to the controller, and onScroll stops dragging pages.
			if (touchAction == TOUCH_ACTION_ZOOM_PAGE) {
				PDFZoomControler.getInstance().onTouchEvent(event);
				// 如果图片显示恢复正常，则将切屏事件变为正常
				if (PDFZoomControler.getInstance().isNormalShow()) {

					touchAction = TOUCH_ACTION_TURN_PAGE;

				}
			}
			break;
		}
		// Runs after the mode updates above, so the gesture callbacks for this event already see
		// the new mode.
		return this.gd.onTouchEvent(event);
	}

	// 手势相关方法结束
	// =======================================================================

	/**
	 * 测试打开本地文件
	 */
	public boolean openFile() {
		return true;
	}

	public void openBook(Book book, int screenMode) {
	}

	/**
	 * Stores the activity in the field shared by all instances and hands it to the draw manager.
	 * Toolbar and page-number calls in the gesture callbacks go through it.
	 */
	public void setAct(PDFReadingActivity activity) {
		act = activity;
		PDFDrawManager.getInstance().setAct(act);
	}

	public void setShowToolBar(boolean show) {
		showToolBar = show;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Runs on every surface size change, including rotation. It reinitialises the draw manager
		// with the new width and height and the activity's current position.
		PDFDrawManager.getInstance().init(holder, context, width, height,
				PDFReadingActivity.curPosition);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view is done with: its event manager's draw thread ends with it.
		eventManager.destroy();
	}

}
