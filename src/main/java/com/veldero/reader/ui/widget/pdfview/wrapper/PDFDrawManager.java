/*
 * Runs one background drawing thread that paints PDF pages onto a SurfaceHolder for portrait page
 * flipping, portrait zoom and pan, and landscape vertical scrolling. Gesture methods update shared
 * static page positions and scales and set drawMode, then call notifyDraw. notifyDraw wakes run,
 * which locks the surface and lets onDraw paint according to drawMode. Page bitmaps come from
 * PDFPreLoadManager, whose load callbacks (onLoaded, onRegionZoomed, onZoomed, onLandLoaded) come
 * back through the listener interface and queue further redraws. setAct and init must come before
 * any redraw request, because onDraw relies on the holder, the load manager and the activity that
 * they set.
 */
package com.veldero.reader.ui.widget.pdfview.wrapper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.veldero.reader.ui.action.PDFReadingActivity;

import java.util.List;

/**
 * 阅读界面绘制管理者
 * 
 */
public class PDFDrawManager extends Thread implements OnPDFLoadStatusChangeListener {

	private static final String TAG = "PDFDrawManager"; // 日志
	/**
	 * Static reference set by setAct; every sendMessage, showChangePage and bookmark call goes
	 * through it.
	 */
	private static PDFReadingActivity act = null; // 阅读界面
	public static final int SCROLL_DIRECTION_UP = 0; // 滚动向上
	public static final int SCROLL_DIRECTION_DOWN = 1; // 滚动向下
	public static final int SCROLL_DIRECTION_LEFT = 2; // 滚动向左
	public static final int SCROLL_DIRECTION_RIGHT = 3;// 滚动向右
	public static final int SCROLL_DIRECTION_NULL = -1; // 滚动初始状态
	/**
	 * Written by ZoomMovePageTo and filpLandMovePageTo from the sign of the vertical drag, and
	 * read by onDraw to choose the order in which landscape neighbour pages are painted.
	 */
	public static int scrollDirection = SCROLL_DIRECTION_NULL;

	private Canvas canvas = null; // 画布

	/**
	 * setRunning reads this back to decide whether to post DIE; the draw loop itself is driven by
	 * action.
	 */
	private boolean running = false; // 线程结束标志
	private static PDFPreLoadManager pdfLoadManager;
	/**
	 * Created once in init at the screen size; because of the null check, a later init with a
	 * different size keeps the first bitmap.
	 */
	private Bitmap drawBitmapBuffer; // 画图缓冲
	private Canvas drawBufferCanvas;// 画布缓冲

	/**
	 * One monitor serves three jobs: it guards action, it carries wait/notify between callers and
	 * the draw thread, and it serialises singleton creation.
	 */
	private static byte[] lock = new byte[1]; // 同步锁
	/**
	 * 1-based; FlipLastPage stops at 1 and FlipNextPage stops at getMaxPage.
	 */
	private static int currentPage = 1; // 当前页码
	/**
	 * Default 100 until init overwrites both; they bound the off-screen and edge checks during
	 * panning and scrolling.
	 */
	public static int screenWidth = 100;
	public static int screenHeight = 100;
	private SurfaceHolder holder;// surface操作对象
	private Context context;

	private static int background_color = 0xFF000000; // 背景色（黑色）

	/**
	 * Filled by markPageScaleOriginRect when a gesture starts; zoom and pan results are always
	 * computed from it, not from the previous frame.
	 */
	private static RectF pageScaleOriginRect = new RectF(); // 拖动前页面的位置矩形
	private static RectF pageScaleNewRect = new RectF(); // 拖动后页面的位置矩形
	/**
	 * pageOriginPoint is set by markPageOrgPoint; PDFDrawUtil.calcFlipMoveTo derives the other
	 * three points from it, and the DRAG_MOVE branch of onDraw paints at them.
	 */
	private static PointF pageOriginPoint = new PointF();
	private static PointF pageCurrentPoint = new PointF();
	private static PointF pageNextPoint = new PointF();
	private static PointF pageLastPoint = new PointF();

	/**
	 * Location of the current page's corner at drag start in landscape; each landscape move is an
	 * offset from this point.
	 */
	private static PointF pageLandOriginPoint = new PointF();
	private static PointF pageLandCurrentPoint = new PointF();
	private static PointF pageLandNextPoint = new PointF();
	private static PointF pageLandLastPoint = new PointF();

	private static RectF pageLandScaleOriginRect = new RectF();
	private static float pageLandTotalScale = 1.0f;
	private static float pageLandOriginScale = 1.0f;
	private static float pageLandBaseScale = 1.0f;

	/**
	 * Set from the current page's base scale in onLoaded; resizePageToScreen restores pageNewScale
	 * to it.
	 */
	private static float pageBaseScale; // 页面基础缩放

	/**
	 * Live zoom scale; optDrawRegion and onRegionZoomed draw or accept a block only if its scale
	 * equals this exactly.
	 */
	private static float pageNewScale;
	private static float pageOriginScale;
	private static float curPageOrgScale;

	private static PDFDrawManager _instance;
	/**
	 * Only cancelled, in filpMovePageTo while a middle page is dragged.
	 */
	private Toast toast;

	public float getPageBaseScale() {
		return pageBaseScale;
	}

	/**
	 * 清空屏幕
	 */
	private void clearScreen() {
		canvas = null;
		try {
			// lockCanvas(null) locks the whole surface; the finally block posts the frame even if
			// drawing throws, but only when a canvas was obtained.
			canvas = holder.lockCanvas(null);
			synchronized (holder) {
				canvas.drawColor(background_color);
			}

		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}

	}

	/**
	 * Used inside onDraw on the canvas that run has already locked, so it must not lock again.
	 */
	private void clearScreen(Canvas canvas) {
		if (canvas != null) {
			canvas.drawColor(background_color);
		}
	}

	public static float getCurPageOrgScale() {
		return curPageOrgScale;
	}

	public static int getCurrentPage() {
		return currentPage;
	}

	/**
	 * The whole check runs under lock, so concurrent first calls build one instance; constructing
	 * it also starts the thread through restart.
	 */
	public static PDFDrawManager getInstance() {
		synchronized (lock) {
			if (_instance != null) {
				return _instance;
			}

			_instance = new PDFDrawManager();
		}

		return _instance;
	}
	
	public static PointF getPageCurrentPoint() {
		return pageCurrentPoint;
	}
	public static float getPageNewScale() {
		return pageNewScale;
	}

	
	public static float getPageOriginScale() {
		return pageOriginScale;
	}

	private static Handler handler = new Handler(); // 用于设置页码显示的延时

	/**
	 * When run, hides the page number through the activity's static instance.
	 */
	private static Runnable delegate = new Runnable() { // 设置页码显示的延时任务
		public void run() {
			PDFReadingActivity.activity.showPageNumber(false);
		}
	};

	/*
	 * 通知重新绘制画面
	 */
	private void notifyDraw() {
		// run holds lock for a whole draw, so this blocks until any frame in progress finishes;
		// RUN is then seen on the next loop pass. Requests made during one draw therefore coalesce
		// into a single redraw and none is lost.
		synchronized (lock) {
			action = RUN;
			lock.notify();
		}
	}


	/*
	 * 重新绘制
	 */
	private void onDraw(Canvas canvas) {
		if (canvas == null) {
			return;
		}
  
		// Each branch below that uses a neighbour page checks it for null before drawing it.
		PDFImage curImage = pdfLoadManager.getPageImage(currentPage); // 当前页
		// 上一页和下一页（预先获取）
		PDFImage lastImage = pdfLoadManager.getPageImage(currentPage - 1);// 上一页
		PDFImage nextImage = pdfLoadManager.getPageImage(currentPage + 1);// 下一页
 
		// drawMode is the mode chosen by the last gesture or callback; DRAW_MODE_ZOOM_SHOWPAGE
		// leaves the locked canvas untouched.
		switch (drawMode) {
		case DRAW_MODE_DRAG_SHOWPAGE:
			if (curImage != null) {
				clearScreen(canvas);
				// 判断当前页是否被裁剪（即上方或者左方是否有空白）
				if (curImage.getDrawDestRect().top > 0 || curImage.getDrawDestRect().left > 0) {
					act.sendMessage(act.ADJUST_BOOKMARK_IMG_POS, (int) curImage.getDrawDestRect().top, (int) curImage
							.getDrawDestRect().left);
				}
				curImage.showPage(canvas);
				// The loading indicator stays visible until the page image reports it has loaded.
				if (curImage.isHasLoaded()) {
					act.sendMessage(act.LOADING_HIDE);
				}
			}
			break;
		case DRAW_MODE_DRAG_MOVE:
			clearScreen(canvas);
			// Neighbours are fetched again from the singleton and painted at the offsets
			// calcFlipMoveTo gave them, so both pages slide in together.
			curImage.flipMoveTo(canvas, pageCurrentPoint);
			PDFImage nImage = PDFPreLoadManager.getInstance().getPageImage(currentPage + 1);
			if (nImage != null) {
				nImage.flipMoveTo(canvas, pageNextPoint);
			}
			PDFImage lImage = PDFPreLoadManager.getInstance().getPageImage(currentPage - 1);
			if (lImage != null) {
				lImage.flipMoveTo(canvas, pageLastPoint);
			}
			

			break;
		case DRAW_MODE_ZOOM_SHOWPAGE:
			break;
		case DRAW_MODE_ZOOM_MOVE:
			clearScreen(canvas);
			curImage.ZoomMoveTo(canvas, pageScaleNewRect, true);
			break;
		case DRAW_MODE_ZOOM_NORMAL:
			clearScreen(canvas);
			// Stretches the already loaded page bitmap to pageNewScale as a quick preview while
			// pinching.
			curImage.showNormalScalePage(canvas, pageScaleNewRect, pageNewScale);
			break;
		case DRAW_MODE_ZOOM_REAL:
			clearScreen(canvas);
			// Uses the separately rendered scaled image instead of the stretched page bitmap.
			PDFImage iScalePage = PDFPreLoadManager.getInstance().getScalePageImage(currentPage);
			iScalePage.showRealScalePage(canvas, pageScaleNewRect, pageNewScale);
			break;
		case DRAW_MODE_ZOOM_REGION:
			clearScreen(canvas);
			// The stretched base page is painted first as a backdrop; optDrawRegion then paints
			// sharp blocks over it wherever they are ready.
			if(curImage.isHasLoaded()){
				curImage.showNormalScalePage(canvas, pageScaleNewRect, pageNewScale);
			}			
			optDrawRegion();
			break;
			
		case DRAW_MODE_LAND_DRAG_SHOWPAGE:
			clearScreen(canvas);
			pdfLoadManager.drawLandPage(canvas, currentPage);
			break;
		case DRAW_MODE_LAND_DRAG_MOVE:
		case DRAW_MODE_LAND_ZOOM_NORMAL:
		case DRAW_MODE_LAND_ZOOM_MOVE:
			clearScreen(canvas);
			pdfLoadManager.drawLandPage(canvas, currentPage);
			// Pages painted later cover earlier ones where they overlap: scrolling down paints the
			// next page before the previous one, scrolling up paints the previous first, and no
			// direction paints as for down.
			if (scrollDirection == PDFDrawManager.SCROLL_DIRECTION_DOWN) {
				pdfLoadManager.drawLandPage(canvas, currentPage + 1);
				pdfLoadManager.drawLandPage(canvas, currentPage - 1);
			}else if (scrollDirection == PDFDrawManager.SCROLL_DIRECTION_UP) {
				pdfLoadManager.drawLandPage(canvas, currentPage -1);
				pdfLoadManager.drawLandPage(canvas, currentPage + 1);
			} else {
				pdfLoadManager.drawLandPage(canvas, currentPage + 1);
				pdfLoadManager.drawLandPage(canvas, currentPage - 1);
			}
			break;
		default:
			break;

		}
	}

	// 优化绘制区域
	private void optDrawRegion() {
		PDFPreLoadManager preLoadManager = PDFPreLoadManager.getInstance();
		List<PDFImage> zoomBlockArray = preLoadManager.getZoomBlockArray();
		MatrixKey leftTopKey = preLoadManager.getMatrixLeftTop();
		int matrixColNumber = preLoadManager.getMatrixColNumber();
		int matrixRowNumber = preLoadManager.getMatrixRowNumber();
		int leftTopX = leftTopKey.x;
		int leftTopY = leftTopKey.y;
		// Visits columns leftTopX-2 to leftTopX+3 and rows leftTopY-2 to leftTopY+6, clamped at 0
		// and at the matrix size with an inclusive upper bound. For example, a top-left of (1,4)
		// with 5 columns and 10 rows visits x 0..4 and y 2..10.
		int startX = leftTopX - 2, startY = leftTopY - 2;
		startX = Math.max(startX, 0);
		int endX = leftTopX + 3;
		endX = Math.min(endX, matrixColNumber);
		int endY = leftTopY + 6;
		endY = Math.min(endY, matrixRowNumber);
		startY = Math.max(startY, 0);
		for (int x = startX; x <= endX; x++) {
			for (int y = startY; y <= endY; y++) {
				int index = y * matrixColNumber + x;
				// Row-major index; with 5 columns, row 10 gives 50..54, and any index at or past
				// the list size is skipped.
				if (index >= 0 && index < zoomBlockArray.size()) {
					PDFImage blockImage = zoomBlockArray.get(index);
					Float imgScale = new Float(blockImage.getPagescale());
					Float curScale = new Float(pageNewScale);

					// 只绘制与当前缩放比例相同的图片块
					if (imgScale.compareTo(curScale) == 0) {
						RectF destRect = blockImage.getDrawRegionDestRect();
						// Blocks lying wholly off screen are skipped.
						if (destRect.right < 0 || destRect.left > screenWidth || destRect.top > screenHeight
								|| destRect.bottom < 0) {
							continue;
						}
						// Unloaded blocks are skipped, which leaves the backdrop visible in their
						// place.
						if (!blockImage.isHasLoaded()) {
							continue;
						}
						blockImage.drawRegion(canvas);
					}

				}
			}
		}
	}

	private static final int SLEEP = 0; // 睡眠中
	private static final int DIE = 1; // 结束
	private static final int RUN = 2; // 动作中
	/**
	 * Starts at DIE so that the constructor's restart call starts the thread; after that it is
	 * read and written under lock.
	 */
	private int action = DIE; // 线程动作

	public static void setAct(PDFReadingActivity act) {
		PDFDrawManager.act = act;
	}

	/**
	 * Replaces the shared point object; later flip calculations write into whichever object is set
	 * here.
	 */
	public static void setPageCurrentPoint(PointF pageCurrentPoint) {
		PDFDrawManager.pageCurrentPoint = pageCurrentPoint;
	}

 

	/**
	 * Does nothing on page 1 (1-1 <= 0) or while the current page is still loading. After moving
	 * back it queues a redraw and asks for the new page and the page before it to be loaded.
	 */
	public void FlipLastPage() {
		if (currentPage - 1 <= 0) {
			return;
		}

		if (!PDFPreLoadManager.getInstance().getPageImage(currentPage).isHasLoaded()) {
			return;
		}

		currentPage--;
		if (!PDFPreLoadManager.getInstance().getPageImage(currentPage).isHasLoaded()) {
			act.sendMessage(act.LOADING_SHOW);
		}

		drawMode = DRAW_MODE_DRAG_SHOWPAGE;
		act.showChangePage(currentPage);
		notifyDraw();
		PDFPreLoadManager.getInstance().notifyLoad(currentPage);
		PDFPreLoadManager.getInstance().notifyLoad(currentPage - 1);
	}

	/**
	 * Mirror of FlipLastPage: it stops at getMaxPage and preloads the page after the new one.
	 */
	public void FlipNextPage() {
		if (currentPage + 1 > PDFPreLoadManager.getInstance().getMaxPage()) {
			return;
		}

		if (!PDFPreLoadManager.getInstance().getPageImage(currentPage).isHasLoaded()) {
			return;
		}

		currentPage++;
		if (!PDFPreLoadManager.getInstance().getPageImage(currentPage).isHasLoaded()) {
			act.sendMessage(act.LOADING_SHOW);
		}

		drawMode = DRAW_MODE_DRAG_SHOWPAGE;
		act.showChangePage(currentPage);
		notifyDraw();
		PDFPreLoadManager.getInstance().notifyLoad(currentPage);
		PDFPreLoadManager.getInstance().notifyLoad(currentPage + 1);
	}

	/**
	 * The hit test is done by the current page image; on a hit the activity toggles the bookmark
	 * and a redraw follows, and the return value tells the caller the touch was consumed.
	 */
	public boolean hitBookmarkCheck(float x, float y) {
		PDFImage iImage = pdfLoadManager.getPageImage(currentPage);
		if (iImage.hitBookMark(x, y)) {
			act.changeBookMark();
			notifyDraw();
			return true;
		} else {
			return false;
		}
	}

	private PDFDrawManager() {
		restart();
	}

	/*
	 * 放大后页面移动
	 */
	public void ZoomMovePageTo(PointF orignP, PointF toP) {
		if (PDFReadingActivity.screenMode == Configuration.ORIENTATION_PORTRAIT) {
			PDFImage iImage = PDFPreLoadManager.getInstance().getPageImage(currentPage);
			if (!iImage.isHasLoaded()) {
				PDFPreLoadManager.getInstance().notifyLoad(currentPage);
				return;
			}
			float distancex = toP.x - orignP.x;
			float distancey = toP.y - orignP.y;
			// 滑动距离太小的话，不用重新绘制
			if (Math.abs(distancex) < 10 && Math.abs(distancey) < 10) {
				return;
			}

			// Updated before the bounds checks, so it also changes for moves that are then
			// rejected.
			if (distancey > 0) {
				scrollDirection = SCROLL_DIRECTION_DOWN;

			} else if (distancey < 0) {
				scrollDirection = SCROLL_DIRECTION_UP;
			}

			// 边界判断处理，页面边缘与屏幕边缘最多相距200
			if (pageScaleOriginRect.left + distancex > 200) // 已经超出右边界
			{
				return;
			}

			if (pageScaleOriginRect.top + distancey > 200) // 已经超出上边界
			{
				return;
			}

			if (pageScaleOriginRect.left + pageScaleOriginRect.width() + distancex < screenWidth - 200) // 已经超出左边界
			{
				return;
			}
			if (pageScaleOriginRect.top + pageScaleOriginRect.height() + distancey < screenHeight - 200) // 已经超出下边界
			{
				return;
			}

			pageScaleNewRect.left = pageScaleOriginRect.left + distancex;
			pageScaleNewRect.top = pageScaleOriginRect.top + distancey;
			pageScaleNewRect.right = pageScaleNewRect.left + pageScaleOriginRect.width();
			pageScaleNewRect.bottom = pageScaleNewRect.top + pageScaleOriginRect.height();

			// Redraws with whatever blocks are ready, then asks for blocks covering the new
			// rectangle to load.
			PDFPreLoadManager.getInstance().adjustZoomBlockArray(orignP, toP);

			drawMode = DRAW_MODE_ZOOM_REGION;

			notifyDraw();

			// 通知图片块进行加载
			PDFPreLoadManager.getInstance().notifyZoomBlock(pageNewScale, pageScaleNewRect);
		} else { // 横屏翻页
			float distancex = toP.x - orignP.x;
			float distancey = toP.y - orignP.y;

			// 滑动距离太小的话，不用重新绘制
			if (Math.abs(distancex) < 5 && Math.abs(distancey) < 5) {
				return;
			}

			PDFImage iImage = PDFPreLoadManager.getInstance().getPageImage(currentPage);
			PDFImage nImage = PDFPreLoadManager.getInstance().getPageImage(currentPage + 1);
			PDFImage lImage = PDFPreLoadManager.getInstance().getPageImage(currentPage - 1);
			// If the moved page would be entirely off screen it snaps to (0,0); otherwise it
			// follows the finger.
			float left = pageLandOriginPoint.x + distancex;
			float top = pageLandOriginPoint.y + distancey;
			float right = iImage.getLocationRect().width() + left;
			float bottom = iImage.getLocationRect().height() + top;
			if (right < 0 || left > screenWidth || top > screenHeight || bottom < 0) {
				// 不在区域内
				iImage.moveTo(0, 0);
			} else {
				iImage.moveTo(pageLandOriginPoint.x + distancex, pageLandOriginPoint.y + distancey);
			}

			if (nImage != null) {
				// Next page goes below the current one and the previous page above it, each with a
				// 15px gap and sized by its own landscape height.
				nImage.moveTo(iImage.getLocationRect().left, iImage.getLocationRect().top + iImage.getLandScaleHeight() + 15);
			}
			if (lImage != null) {
				lImage.moveTo(iImage.getLocationRect().left, iImage.getLocationRect().top - lImage.getLandScaleHeight() - 15);
			}

			drawMode = DRAW_MODE_LAND_ZOOM_MOVE;

			notifyDraw();
			// 通知图片块进行加载
			pdfLoadManager.notifyLoadLand(currentPage);
		}
	}

 
	/**
	 * Returns an absolute scale, baseScale * sqrt(maxMemory / (width*height*4)), at which one ARGB
	 * page fits maxMemory. For example, a 1000x1500 page needs 6,000,000 bytes; with 24,000,000
	 * the root is 2, so a base of 0.5 gives 1.0.
	 */
	public float calcMaxScale(int maxMemory) {
		PDFImage iImage = PDFPreLoadManager.getInstance().getPageImage(currentPage);
		float baseScale = iImage.getBasescale();
		float baseScaleSquared = baseScale * baseScale;
		int width = iImage.getCurrentPageWidth();
		int height = iImage.getCurrentPageHeight();
		int memoryPerBlock = width * height * 4;
		float times = (float) Math.sqrt(maxMemory * baseScaleSquared / memoryPerBlock);
		return times;
	}

	public int calcRectMemorySize(float scaleMultiples) {
		// Grows linearly with scaleMultiples, and the int cast truncates: a 1000x1500 rect at 2
		// gives 12,000,000.
		int memoryPerBlock = (int) (pageScaleOriginRect.width() * pageScaleOriginRect.height() * 4 * scaleMultiples);
		return memoryPerBlock;
	}

	/**
	 * Posts DIE, then joins until the thread ends, swallowing interrupts and retrying. Calling it
	 * from the draw thread itself would wait forever, since a thread cannot join itself.
	 */
	public void destroy() {
		boolean retry = true;
		this.setRunning(false);
		while (retry) {
			try {
				this.join();
				retry = false;
			} catch (InterruptedException e) {

			}
		}
	}

	/**
	 * Landscape continuous vertical scroll: the current page moves to its drag-start y plus the
	 * offset, with neighbours stacked 15px above and below. Moves under 5px are ignored. Scrolling
	 * up is refused on the last page once its bottom is on screen, and scrolling down on page 1
	 * once its top is at or below 0.
	 */
	public void filpLandMovePageTo(PointF orignP, PointF toP) {
		if (toP.y == orignP.y) {
			return;
		}

		float distancey = toP.y - orignP.y;
		// 滑动距离太小的话，不用重新绘制
		if (Math.abs(distancey) < 5) {
			return;
		}

		if (distancey > 0) {
			// 当前页往上移动拉向下页
			scrollDirection = SCROLL_DIRECTION_DOWN;

		} else if (distancey < 0) {
			// 下页移上来遮住当前页
			scrollDirection = SCROLL_DIRECTION_UP;
		}

		PDFImage iLandImage = pdfLoadManager.getPageImage(currentPage);
		if (currentPage == pdfLoadManager.getMaxPage() && iLandImage.getLocationRect().bottom <= screenHeight && distancey < 0) {
			return;
		}

		if (currentPage == 1 && iLandImage.getLocationRect().top >= 0 && distancey > 0) {
			return;
		}

		iLandImage.moveTo(0, pageLandOriginPoint.y + distancey);
		PDFImage nlandImage = pdfLoadManager.getPageImage(currentPage + 1);
		if (nlandImage != null) {
			nlandImage.moveTo(0, pageLandOriginPoint.y + iLandImage.getLocationRect().height() + distancey + 15);
		}
		PDFImage llandImage = pdfLoadManager.getPageImage(currentPage - 1);
		if (llandImage != null) {
			llandImage.moveTo(0, pageLandOriginPoint.y - llandImage.getLocationRect().height() + distancey - 15);
		}

		// 视觉保持连续性，处理翻页临界点
		if (iLandImage.getLocationRect().bottom < 0 && iLandImage.getLocationRect().top < 0) {
			currentPage++;
			act.showChangePage(currentPage);
			markPageOrgPoint();
		} else if (iLandImage.getLocationRect().top > 0 && iLandImage.getLocationRect().bottom > 0 && llandImage != null) {
			if (llandImage.getLocationRect().bottom >= 0 && llandImage.getLocationRect().top < 0) {
				currentPage--;
				act.showChangePage(currentPage);
				markPageOrgPoint();
			}
		}

		drawMode = DRAW_MODE_LAND_DRAG_MOVE;
		notifyDraw();
		// 通知重新加载
		pdfLoadManager.notifyLoadLand(currentPage);
		
		// Both checks use the page number after any handover. For a page 800 high with top -200,
		// |top| 200 >= 200 preloads the next page, and bottom 600 >= 200 also preloads the
		// previous one.
		if(iLandImage.getLocationRect().top < 0 && Math.abs(iLandImage.getLocationRect().top) >= iLandImage.getLocationRect().height() / 4){
			pdfLoadManager.calcLandPage(currentPage + 1,false);
			pdfLoadManager.notifyLoadLand(currentPage + 1);
		}
		
		if(iLandImage.getLocationRect().bottom >= iLandImage.getLocationRect().height() / 4){
			pdfLoadManager.calcLandPage(currentPage - 1,false);
			pdfLoadManager.notifyLoadLand(currentPage - 1);
		}
	}

	
	/**
	 * 记录拖动前当前页的初始位置
	 */
	public void markPageOrgPoint() {
		PDFImage iImage = PDFPreLoadManager.getInstance().getPageImage(currentPage);
		float left = iImage.getDrawDestRect().left;
		float top = iImage.getDrawDestRect().top;
		pageOriginPoint.set(left, top);
		pageLandOriginPoint.set(iImage.getLocationRect().left, iImage.getLocationRect().top);
	}

	/**
	 * Portrait horizontal page drag, ignored until the page loads or when x has not changed. On
	 * page 1 dragged right with the page already at x >= 0, and on the last page dragged left at x
	 * <= 0, positions are reset and no redraw is queued.
	 */
	public void filpMovePageTo(PointF orignP, PointF toP) {
		PDFImage iImage = PDFPreLoadManager.getInstance().getPageImage(currentPage);
		if (!iImage.isHasLoaded()) {
			return;
		}

		if (toP.x == orignP.x) {
			return;
		}

		// 计算当前页、上页及下页的移动后的新的位置
		PDFDrawUtil.calcFlipMoveTo(pageCurrentPoint, pageLastPoint, pageNextPoint, pageOriginPoint, orignP, toP);

		if (currentPage == 1) { // 当前处理第1页
			// 如果当前页的x坐标大于0，则表示第1页没有数据往右移动
			if (pageCurrentPoint.x >= 0) {
				float distancex = toP.x - orignP.x;
				if (distancex > 0) {
					PDFDrawUtil.setOriginPage(pageCurrentPoint, pageLastPoint, pageNextPoint);
					return;
				}
			}
		}

		else if (currentPage == PDFPreLoadManager.getInstance().getMaxPage()) { // 当前处理最后1页
			if (pageCurrentPoint.x <= 0) { // 如果当前页的x坐标小于0，则表示已经是最后1页，没有数据往左移动
				float distancex = toP.x - orignP.x;
				if (distancex < 0) {
					PDFDrawUtil.setOriginPage(pageCurrentPoint, pageLastPoint, pageNextPoint);
					return;
				}
			}
		} else {
			if (toast != null) {
				toast.cancel();
			}
		}

		drawMode = DRAW_MODE_DRAG_MOVE;

		// 通知需要重新绘制画面
		notifyDraw();
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public RectF getCurrentDestRect() {
		PDFImage iImage = PDFPreLoadManager.getInstance().getPageImage(currentPage);
		return iImage.getDrawDestRect();
	}

	 
	public SurfaceHolder getHolder() {
		return holder;
	}

	public void gotoLandPage(int page) {
	}

	public void gotoPage(int page) {
		gotoPortPage(page);
	}
 
	/**
	 * Zoom blocks are dropped first. The cached image is redrawn directly only if it is loaded and
	 * reports the requested page number; otherwise it is reset and the loading indicator is shown.
	 * The page and both neighbours are then requested.
	 */
	public void gotoPortPage(int page) {
		drawMode = DRAW_MODE_DRAG_SHOWPAGE;

		currentPage = page;
		PDFPreLoadManager.getInstance().disposeZoomBlockArray(currentPage);

		// 如果setpage时，待显示的页面已经加载则重新绘制，否则重新加载
		if (PDFPreLoadManager.getInstance().getPageImage(currentPage).isHasLoaded()
				&& PDFPreLoadManager.getInstance().getPageImage(currentPage).getPage() == currentPage) {
			notifyDraw();
		} else {
			PDFImage iImage = PDFPreLoadManager.getInstance().getPageImage(currentPage);
			iImage.setHasLoaded(false);
			iImage.restoreshow();
			notifyDraw();
			act.sendMessage(act.LOADING_SHOW);
		}
		act.showChangePage(currentPage);
		PDFPreLoadManager.getInstance().notifyLoad(currentPage);
		PDFPreLoadManager.getInstance().notifyLoad(currentPage + 1);
		PDFPreLoadManager.getInstance().notifyLoad(currentPage - 1);
	}

	/**
	 * Stores the surface and its size, resets scroll direction, registers this object as the load
	 * listener, then shows the page; gotoPage needs the activity set by setAct.
	 */
	public void init(SurfaceHolder holder, Context context, int width, int height, int currentPage) {
		this.holder = holder;
		this.context = context;
		this.screenWidth = width;
		this.screenHeight = height;

		scrollDirection = SCROLL_DIRECTION_NULL;

		if (drawBitmapBuffer == null) {
			drawBitmapBuffer = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.ARGB_8888);
			drawBufferCanvas = new Canvas(drawBitmapBuffer);
		}
		this.currentPage = currentPage;
		pdfLoadManager = PDFPreLoadManager.getInstance();
		pdfLoadManager.addListener(this);
		pageOriginPoint = new PointF();
		gotoPage(this.currentPage);
	}


	public void markPageScaleOriginRect() {
		PDFImage iImage = PDFPreLoadManager.getInstance().getPageImage(currentPage);
		// A zero-width zoomed rect means the page has not been zoomed yet, so the plain drawing
		// rect is used; a new pinch or pan always starts from where the page currently sits.
		if (iImage.getDrawScaleDestRect().width() == 0) {
			pageScaleOriginRect.left = iImage.getDrawDestRect().left;
			pageScaleOriginRect.top = iImage.getDrawDestRect().top;
			pageScaleOriginRect.right = iImage.getDrawDestRect().right;
			pageScaleOriginRect.bottom = iImage.getDrawDestRect().bottom;
		} else {
			pageScaleOriginRect.left = iImage.getDrawScaleDestRect().left;
			pageScaleOriginRect.top = iImage.getDrawScaleDestRect().top;
			pageScaleOriginRect.right = iImage.getDrawScaleDestRect().right;
			pageScaleOriginRect.bottom = iImage.getDrawScaleDestRect().bottom;
		}
		pageOriginScale = iImage.getPagescale();
		iImage.recordStatus();
	}

	private static final int DRAW_MODE_DRAG_SHOWPAGE = 0;
	private static final int DRAW_MODE_DRAG_MOVE = 1;
	private static final int DRAW_MODE_ZOOM_SHOWPAGE = 2;
	private static final int DRAW_MODE_ZOOM_MOVE = 3;
	private static final int DRAW_MODE_ZOOM_NORMAL = 4;
	private static final int DRAW_MODE_ZOOM_REAL = 5;
	private static final int DRAW_MODE_ZOOM_REGION = 6;
	private static final int DRAW_MODE_LAND_DRAG_SHOWPAGE = 7;
	private static final int DRAW_MODE_LAND_DRAG_MOVE = 8;
	private static final int DRAW_MODE_LAND_ZOOM_NORMAL = 9;
	private static final int DRAW_MODE_LAND_ZOOM_MOVE = 10;

	/**
	 * Written by gesture threads outside lock, always before notifyDraw, whose synchronized block
	 * makes the value visible to the draw thread.
	 */
	private int drawMode = DRAW_MODE_DRAG_SHOWPAGE;

	/*
	 * 图片加载完成
	 */
	@Override
	public void onLoaded(PDFImage image) {
		// In DRAG_SHOWPAGE only the current page updates the scales and redraws. In DRAG_MOVE any
		// page triggers a redraw, so neighbours appear mid-drag. Other modes ignore loads.
		switch (drawMode) {
		case DRAW_MODE_DRAG_SHOWPAGE:
			if (image.getPage() == currentPage) {
				pageBaseScale = image.getBasescale(); // 页面基础缩放
				pageNewScale = image.getBasescale(); // 页面实时缩放
			} else {
				return;
			}
			break;
		case DRAW_MODE_DRAG_MOVE:
			break;
		default:
			return;
		}
		notifyDraw();
	}

	//横屏图片加载成功后通知主界面改变状态
	@Override
	public void onLandLoaded(PDFImage image) {
		// Only hides the indicator; it queues no redraw.
		if (currentPage == image.getPage()) {
			act.sendMessage(act.LOADING_HIDE);
		}
	}

	/*
	 * 图片缩放（已经进行了实时缩放，正在转为真实缩放）（区块）
	 */
	@Override
	public void onRegionZoomed(PDFImage image) {

		// A block whose scale no longer matches the live zoom is ignored; a null image always
		// forces region mode.
		if (image != null && image.getPagescale() != pageNewScale) {
			return;
		}
		drawMode = DRAW_MODE_ZOOM_REGION;
		notifyDraw();
	}

	/*
	 * 图片缩放完成（转为真实缩放）
	 */
	@Override
	public void onZoomed(PDFImage image) {
		act.sendMessage(act.LOADING_HIDE);
		drawMode = DRAW_MODE_ZOOM_REAL;
		notifyDraw();
	}

	public void printsysinfo() {
		act.sendMessage(act.SHOW_SYSINFO);
	}

	/*
	 * 页面回到普通缩放状态
	 */
	public void resizePageToScreen() {
		// The redraw is queued before the blocks are disposed; DRAG_SHOWPAGE does not paint
		// blocks.
		pageNewScale = pageBaseScale;
		drawMode = DRAW_MODE_DRAG_SHOWPAGE;
		notifyDraw();
		// 尝试释放相关资源
		PDFPreLoadManager.getInstance().disposeZoomBlockArray(currentPage);

	}

	public void restart() {
		// Java allows start only once per Thread object, so this branch works only for a thread
		// never started; otherwise only the flag is stored.
		if (action == DIE) {
			this.setPriority(MAX_PRIORITY);
			setRunning(true);
			this.start();
		} else {
			setRunning(true);
		}
	}

	@Override
	public void run() {
		// Interrupts during wait are logged and waiting resumes. A DIE that arrives while waiting
		// still leads to one more draw before the loop exits. The whole draw runs under lock, so
		// callers of notifyDraw wait for it.
		action = SLEEP;
		while (action != DIE) {
			synchronized (lock) {
				while (action == SLEEP) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						Log.e(TAG, TAG + " InterruptedException:" + e);
					}
				}
				canvas = null;
				try {
					canvas = holder.lockCanvas(null);
					synchronized (holder) {
						onDraw(canvas);
					}
				} finally {
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
				if (action != DIE) {
					action = SLEEP;// 转入休眠状态
				}
			}
		}
	}

	/*
	 * 缩放
	 */
	public void scalePage(float scale, float newScale, PointF scalePoint) {

		// Portrait zoom applies only when newScale / base scale lies strictly between 1 and 4:
		// with base 0.5, newScale 2.0 gives 4 and is refused, while 1.5 gives 3 and is accepted.
		// An unloaded page is requested instead.
		if (PDFReadingActivity.screenMode == Configuration.ORIENTATION_PORTRAIT) {

			PDFImage iImage = PDFPreLoadManager.getInstance().getPageImage(currentPage);
			float param = newScale / iImage.getBasescale();
			if (param >= 4 || param <= 1) {
				return;
			}

			if (!iImage.isHasLoaded()) {
				PDFPreLoadManager.getInstance().notifyLoad(currentPage);
			} else {
				// 缩放前，隐藏书签图片
				act.hideBookMarkImgPosition();

				PDFDrawUtil.calcZoomTo(pageScaleNewRect, pageScaleOriginRect, scalePoint, scale);


				float ww = iImage.getRealScaleWidth(newScale);
				float hh = iImage.getRealScaleHeight(newScale);

				// The rect is shrunk evenly so its size matches the real page size at newScale.
				// The cast applies before the halving, so a difference of 101.6 becomes 101 and
				// then 50 per side.
				int offw = (int) (pageScaleNewRect.width() - ww) / 2;

				int offh = (int) (pageScaleNewRect.height() - hh) / 2;

				pageScaleNewRect.left += offw;
				pageScaleNewRect.top += offh;
				pageScaleNewRect.right -= offw;
				pageScaleNewRect.bottom -= offh;

				drawMode = DRAW_MODE_ZOOM_NORMAL;

				pageNewScale = newScale;

				notifyDraw();
			}
		} else {

			// Landscape: zooms the current page about the pinch point if its limits allow, then
			// gives both neighbours the same scale and restacks them 15px away.
			PDFImage iLandImage = PDFPreLoadManager.getInstance().getPageImage(currentPage);
			PDFImage nImage = PDFPreLoadManager.getInstance().getPageImage(currentPage + 1);
			PDFImage lImage = PDFPreLoadManager.getInstance().getPageImage(currentPage - 1);

			if (iLandImage.canScale(scale)) {
				iLandImage.zoomFrom(scale, scalePoint);
			}
			if (nImage != null) {
				nImage.setCurScale(iLandImage.getCurScale());
				nImage.moveTo(iLandImage.getLocationRect().left, iLandImage.getLocationRect().bottom
						+ 15);
			}
			if (lImage != null) {
				lImage.setCurScale(iLandImage.getCurScale());
				lImage.moveTo(iLandImage.getLocationRect().left, iLandImage.getLocationRect().top
						- lImage.getLandScaleHeight() - 15);
			}

			drawMode = DRAW_MODE_LAND_ZOOM_NORMAL;
			pageNewScale = newScale;
			notifyDraw();
		}
	}

	/**
	 * Applies the same 1-to-4 window to pageNewScale. In portrait it rebuilds the block grid for
	 * the current rect and requests the blocks; in landscape it asks the manager to prepare and
	 * load the current page again.
	 */
	public void scaleRealPageByRegion() {
		if (PDFReadingActivity.screenMode == Configuration.ORIENTATION_PORTRAIT) {
			PDFImage iImage = PDFPreLoadManager.getInstance().getPageImage(currentPage);
			float param = pageNewScale / iImage.getBasescale();
			if (param >= 4 || param <= 1) {
				return;
			}

			if (!iImage.isHasLoaded()) {
				PDFPreLoadManager.getInstance().notifyLoad(currentPage);
			} else {
				// 区块化缩放不用管原始页面，直接转为区块化真实放大
				PDFPreLoadManager.getInstance().disposeZoomBlockArray(currentPage);
				PDFPreLoadManager.getInstance().initZoomBlockArray(currentPage, pageScaleNewRect);
				// 通知图片块进行加载
				PDFPreLoadManager.getInstance().notifyZoomBlock(pageNewScale, pageScaleNewRect);
			}
		} else {

			pdfLoadManager.calcLandPage(currentPage,true);

			pdfLoadManager.notifyLoadLand(currentPage);
		}

	}

	/**
	 * Only false has an effect on the thread: it posts DIE under lock and wakes the loop; true
	 * just stores the flag.
	 */
	public void setRunning(boolean running) {
		this.running = running;
		if (!this.running) {
			synchronized (lock) {
				action = DIE; // 退出线程
				lock.notify();
			}
		}
	}
}
