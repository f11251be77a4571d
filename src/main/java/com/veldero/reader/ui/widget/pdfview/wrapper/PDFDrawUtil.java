/*
 * Static geometry helpers for a page view's touch handling: horizontal offsets of the current,
 * previous and next page during a drag flip, pinch-zoom scaling about a midpoint, centering a
 * region on screen, and checks on which screen zone a touch falls in. Most of them read the screen
 * size from PDFDrawManager's static fields, and isDoubleClick keeps the last tap's time and x in
 * static fields that every caller shares.
 */
package com.veldero.reader.ui.widget.pdfview.wrapper;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;

import com.veldero.reader.net.DeviceUtils;

public class PDFDrawUtil {

	private static final String TAG = "PDFDrawUtil";

	/**
	 * Gap in pixels left between neighbouring pages while flipping.
	 */
	public static final int FLIP_DRAG_PAGE_SPACE = 15;
	private static long lasttime = 0;
	private static long curtime = 0;
	private static float lastX = 0;

	public static float calcDistance(PointF p1, PointF p2) {
		float dx = p1.x - p2.x;
		float dy = p1.y - p2.y;
		// Euclidean distance, e.g. (0,0) to (3,4) gives 5.
		return FloatMath.sqrt(dx * dx + dy * dy);
	}

	public static int calcFlipMoveTo(PointF pageCurrentOffset,
			PointF pageLastOffset, PointF pageNextOffset,
			PointF pageBackupOffset, PointF startPoint, PointF endPoint) {

		// Returns 1 for a drag to the right and -1 otherwise, including no movement, with move
		// signed to match. From x 100 to x 40, move is -60, so current is backup - 60 and previous
		// is current - 15 - screenWidth.
		int flipFlag = 0;
		float move = Math.abs(endPoint.x - startPoint.x);
		if (endPoint.x > startPoint.x) {
			flipFlag = 1;
		} else {
			flipFlag = -1;
			move = -move;
		}
		pageCurrentOffset.x = move + pageBackupOffset.x;
		pageLastOffset.x = pageCurrentOffset.x - FLIP_DRAG_PAGE_SPACE
				- PDFDrawManager.screenWidth;
		pageNextOffset.x = pageCurrentOffset.x + FLIP_DRAG_PAGE_SPACE
				+ PDFDrawManager.screenWidth;
		return flipFlag;
	}

	/**
	 * 拖动翻页时计算当前位置Left锚点,上一页left锚点,下一页left锚点
	 */
	public static int calcFlipMoveTo(Rect currentPageDrawBound,
			RectF currentPageDrawOffsetRectF, Rect lastPageDrawBound,
			RectF lastPageDrawOffsetRectF, Rect nextPageDrawBound,
			RectF nextPageDrawOffsetRectF, PointF pageBackupOffset,
			PointF startPoint, PointF endPoint) {

		int flipFlag = 0;
		float move = Math.abs(endPoint.x - startPoint.x);
		if (endPoint.x > startPoint.x) {
			flipFlag = 1;
		} else {
			flipFlag = -1;
			move = -move;
		}
		// Each width is read before its rect is moved, so all three keep their size; previous and
		// next copy the current page's top and bottom.
		float width = currentPageDrawOffsetRectF.width();
		currentPageDrawOffsetRectF.left = move + pageBackupOffset.x;
		currentPageDrawOffsetRectF.right = currentPageDrawOffsetRectF.left + width;

		width = lastPageDrawOffsetRectF.width();
		lastPageDrawOffsetRectF.left = currentPageDrawOffsetRectF.left
				- FLIP_DRAG_PAGE_SPACE - width;
		lastPageDrawOffsetRectF.right = lastPageDrawOffsetRectF.left + width;
		lastPageDrawOffsetRectF.top = currentPageDrawOffsetRectF.top;
		lastPageDrawOffsetRectF.bottom = currentPageDrawOffsetRectF.bottom;

		width = nextPageDrawOffsetRectF.width();
		nextPageDrawOffsetRectF.left = currentPageDrawOffsetRectF.right
				+ FLIP_DRAG_PAGE_SPACE;
		nextPageDrawOffsetRectF.right = nextPageDrawOffsetRectF.left + width;
		nextPageDrawOffsetRectF.top = currentPageDrawOffsetRectF.top;
		nextPageDrawOffsetRectF.bottom = currentPageDrawOffsetRectF.bottom;
		return flipFlag;
	}

	/**
	 * 返回两点之间的中点
	 */
	public static void calcMidPoint(PointF midPoint, PointF firstPoint,
			PointF secondPoint) {
		// Halfway between the points, e.g. (0,0) and (10,4) give (5,2).
		float x = (firstPoint.x - secondPoint.x) / 2 + secondPoint.x;
		float y = (firstPoint.y - secondPoint.y) / 2 + secondPoint.y;
		midPoint.set(x, y);
	}

	/**
	 * 放大移动
	 */
	public static void calcZoomTo(RectF drawRectF, RectF oldDrawRectF,
			PointF midPoint, float jizhi) {
		// Scales each edge's signed distance from midPoint by jizhi, so midPoint stays fixed, also
		// when it lies outside the rect. With left 100, mid 300 and jizhi 2, the new left is -100.
		drawRectF.left = midPoint.x
				- (midPoint.x - oldDrawRectF.left) * jizhi;
		drawRectF.top = midPoint.y
				- (midPoint.y - oldDrawRectF.top) * jizhi;
		drawRectF.right = midPoint.x
				+ (oldDrawRectF.right - midPoint.x) * jizhi;
		drawRectF.bottom = midPoint.y
				+ (oldDrawRectF.bottom - midPoint.y) * jizhi;
	}

	public static boolean canScroll(float y) {
		// False only in the bottom sixth: with height 1200, y between 1000 and 1200, both
		// excluded.
		if (y > (PDFDrawManager.screenHeight - PDFDrawManager.screenHeight / 6)
				&& y < PDFDrawManager.screenHeight) {
			return false;
		}
		return true;
	}


	public static boolean canShowTools(float x, float y) {
		// True only in the central zone with fifth-wide margins: with width 1000, x must lie
		// strictly between 200 and 800.
		if (x < (PDFDrawManager.screenWidth - PDFDrawManager.screenWidth / 5)
				&& x > (PDFDrawManager.screenWidth / 5)
				&& y < (PDFDrawManager.screenHeight - PDFDrawManager.screenHeight / 5)
				&& y > (PDFDrawManager.screenHeight / 5)) {
			return true;
		}
		return false;
	}

	public static boolean canShowTools(Context context, float x, float y) {
		// Same test with quarter margins, sized from DeviceUtils rather than PDFDrawManager.
		int screenWidth = DeviceUtils.getScreenWidth(context);
		int screenHeight = DeviceUtils.getScreenHeight(context);
		if (x < (screenWidth - screenWidth / 4) && x > (screenWidth / 4)
				&& y < (screenHeight - screenHeight / 4) && y > (screenHeight / 4)) {
			return true;
		}
		return false;
	}

	public static boolean isDoubleClick(float x) {
		curtime = System.currentTimeMillis();
		if ((curtime - lasttime) < 300L) {
			// A second tap within 300 ms and 30 px horizontally counts and clears the state. lastX
			// 0 means no earlier tap, so a first tap at x 0 never pairs. A fast but distant tap
			// returns false without recording itself.
			if (lastX != 0 && Math.abs(lastX - x) < 30) {
				lasttime = 0;
				curtime = 0;
				lastX = 0;
				return true;
			}
			return false;
		}
		lastX = x;
		lasttime = curtime;
		return false;
	}

	/**
	 * 将区域居中放置到屏幕上
	 */
	public static void scaleToScreen(Rect src, RectF dist) {
		// Integer division before storing, e.g. screen 1080 and region 1000 give left 40.
		dist.left = (PDFDrawManager.screenWidth - src.width()) / 2;
		dist.right = dist.left + src.width();
		dist.top = (PDFDrawManager.screenHeight - src.height()) / 2;
		dist.bottom = dist.top + src.height();
	}

	public static int setOriginPage(PointF pageBackup, PointF pageLast,
			PointF pageNext) {
		// Puts the drag back at rest: current at 0, neighbours one screen plus the gap away.
		// Always returns 0.
		pageBackup.x = 0;
		pageLast.x = pageBackup.x - FLIP_DRAG_PAGE_SPACE
				- PDFDrawManager.screenWidth;
		pageNext.x = pageBackup.x + FLIP_DRAG_PAGE_SPACE
				+ PDFDrawManager.screenWidth;
		return 0;
	}

	public static boolean canTouch(float x, float y) {
		// Accepts every point.
		return true;
	}
}
