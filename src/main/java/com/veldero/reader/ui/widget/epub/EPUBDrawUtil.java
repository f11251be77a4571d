package com.veldero.reader.ui.widget.epub;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;

public class EPUBDrawUtil {
	/** 在左右页面间移动时添加的额外距离 */
	public static final int FLIP_DRAG_PAGE_SPACE = 15;
	private static final String TAG = "PDFDrawUtil";

	private static long lasttime = 0;
	private static long curtime = 0;
	private static float lastX = 0;

	/**
	 * 绘制时，得到新的要绘制的坐标.
	 * @param moveTo 输出
	 * @param moveLeft 输出
	 * @param moveRight 输出
	 * @param originPoint 输入,原点,在上次打开页面之后：或打开时，初始位置.
	 * @param startPoint 输入,手指第一次点击屏幕时候的坐标,翻页期间不变,停止期间为null
	 * @param nowPoint 输入,手指移动时候的坐标
	 */
	public static int calcFlipMoveTo(PointF moveTo, PointF moveLeft,
			PointF moveRight, PointF originPoint, PointF startPoint,
			PointF nowPoint) {
		int lastFlipDirection = 0;
		// diff is signed: positive for a right drag, negative for a left one. Equal x counts as
		// left with diff 0. Example: start 100, now 40 gives diff -60 and direction -1.
		float diff = Math.abs(nowPoint.x - startPoint.x);
		if (nowPoint.x > startPoint.x) {// 手指右移,
			lastFlipDirection = 1;
		} else {// 手指左移,
			lastFlipDirection = -1;
			diff = -diff;
		}

		moveTo.x = originPoint.x + diff;
		// Neighbour pages sit one screen width plus the 15px gap away. Example: width 480 and
		// moveTo.x -60 give left -555 and right 435.
		moveLeft.x = moveTo.x - FLIP_DRAG_PAGE_SPACE - EPUBScrollView.screenWidth;
		moveRight.x = moveTo.x + FLIP_DRAG_PAGE_SPACE + EPUBScrollView.screenWidth;

		return lastFlipDirection;
	}

	/**
	 * 绘制时，得到当前页和左右页新的要绘制的区域.
	 * @param resultRect0 输出,当前页
	 * @param rectLeft 输出,左侧页
	 * @param rectRight 输出,右侧页
	 * @param originPoint 输入,原点,在上次打开页面之后：或打开时，初始位置.
	 * @param startPoint 输入,手指第一次点击屏幕时候的坐标,翻页期间不变,停止期间为null
	 * @param nowPoint 输入,手指移动时候的坐标
	 */
	public static int calcFlipMoveTo(Rect originPagePDFSize0,RectF resultRect0,Rect pagePDFSizeLeft,RectF rectLeft,Rect pagePDFSizeRight,RectF rectRight,
			PointF originPoint, PointF startPoint,PointF nowPoint) {
		int lastFlipDirection = 0;
		float diff = Math.abs(nowPoint.x - startPoint.x);
		if (nowPoint.x > startPoint.x) {// 手指右移,
			lastFlipDirection = 1;
		} else {// 手指左移,
			lastFlipDirection = -1;
			diff = -diff;
		}

		// The width is read before left moves, so each rect keeps its width after the shift.
		float pageWidth=resultRect0.width();
		resultRect0.left = originPoint.x + diff;
		resultRect0.right=resultRect0.left+pageWidth;
		
		float leftPageWidth=rectLeft.width();
		rectLeft.left=resultRect0.left -FLIP_DRAG_PAGE_SPACE - leftPageWidth;
		rectLeft.right=rectLeft.left+leftPageWidth;
		//左侧页面和原始页在同一y方向有滑动
		rectLeft.top=resultRect0.top;
		rectLeft.bottom=resultRect0.bottom;
		float rightPageWidth=rectRight.width();
		rectRight.left=resultRect0.right + FLIP_DRAG_PAGE_SPACE;
		rectRight.right=rectRight.left+rightPageWidth;
		rectRight.top=resultRect0.top;
		rectRight.bottom=resultRect0.bottom;
		
		
		return lastFlipDirection;
	}
	/**
	 * 计算两点的中点.
	 * @param mid 输出
	 * @param a
	 * @param b
	 */
	public static void calcMidPoint(PointF mid,PointF a,PointF b){
		mid.set((a.x-b.x)/2+b.x, (a.y-b.y)/2+b.y);	
	}
	/**
	 * 
	 * @param vo 输出
	 * @param o 原区域
	 * @param f 缩放中心点
	 * @param p 缩放比例
	 */
	public static void calcZoomTo(RectF vo, RectF o, PointF f, float p) { 
		// Each edge's signed distance from the focus is scaled by p, so the focus stays put even
		// outside the rect. Example: f.x 100, o.left 60, p 2 gives vo.left 20.
		vo.left = f.x - (f.x - o.left) * p;
		vo.top = f.y - (f.y - o.top) * p;
		vo.right = f.x + (o.right - f.x) * p;
		vo.bottom = f.y + (o.bottom - f.y) * p;
	}		
	/**
	 * 将页面居中于屏幕
	 * @param pageSize
	 * @param resultRect 输出
	 */
	public static void scaleToScreen(Rect pageSize, RectF resultRect) {
		// If the page is larger than the screen, left/top go negative, so the overflow is split
		// evenly on both sides.
		resultRect.left = (EPUBScrollView.screenWidth - pageSize.width()) / 2;
		resultRect.right = resultRect.left + pageSize.width();

		resultRect.top = (EPUBScrollView.screenHeight - pageSize.height()) / 2;
		resultRect.bottom = resultRect.top + pageSize.height();
	}

	/**
	 * 初始化点
	 * @param originPoint
	 * @param moveLeft
	 * @param moveRight
	 */
	public static int setOriginPage(PointF originPoint, PointF moveLeft,
			PointF moveRight) {
		originPoint.x = 0;
		moveLeft.x = originPoint.x - FLIP_DRAG_PAGE_SPACE - EPUBScrollView.screenWidth;
		moveRight.x = originPoint.x + FLIP_DRAG_PAGE_SPACE + EPUBScrollView.screenWidth;
		return 0;
	}

	/**
	 * 两点间距离
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static float calcDistance(PointF p1, PointF p2) {
		float x = p1.x - p2.x;
		float y = p1.y - p2.y;
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * 判断是否双击
	 * @param nowX
	 * @return
	 */
	public static boolean isDoubleClick(float nowX) {
		curtime = System.currentTimeMillis();
		// A double click needs two taps within 300ms and under 30px apart horizontally. State is
		// reset afterwards so a third tap starts a new pair. A first tap at x 0 never pairs.
		if (curtime - lasttime < 300) {
			if (lastX != 0 && Math.abs(lastX-nowX)<30) {
				lasttime = 0;
				curtime = 0;
				lastX=0;
				return true;
			}
			return false;
		} else {
			lastX = nowX;
			lasttime = curtime;
		}
		return false;
	}
	//手指不移动一定范围，才能显示工具
	public static boolean canShowTools(float x, float y){
		// Only the middle three fifths in each axis counts. Example: width 480 allows x strictly
		// between 96 and 384.
		return x < (EPUBScrollView.screenWidth-EPUBScrollView.screenWidth / 5) && x > (EPUBScrollView.screenWidth / 5)
				&& y < (EPUBScrollView.screenHeight-EPUBScrollView.screenHeight / 5) && y > (EPUBScrollView.screenHeight / 5);
	}
	//手指点击的范围不同可以滑动结果也不同
	public static boolean canShowTools(Context context, float x, float y){
		int leftXRange = EPUBScrollView.screenWidth / 5;
		int rightXRange = EPUBScrollView.screenWidth - leftXRange;
		int topYRange = EPUBScrollView.screenHeight / 5;
		int bottomYRange = EPUBScrollView.screenHeight - topYRange;

		return x < rightXRange && x > leftXRange
				&& y < bottomYRange && y > topYRange;
	}
	public static boolean canTouch(float x, float y){
		// Touches in the top or bottom sixth of the screen are rejected.
		return !(y > (EPUBScrollView.screenHeight-EPUBScrollView.screenHeight / 6)) && !(y < (EPUBScrollView.screenHeight / 6));
	}
	public static boolean canScroll(float y){
		return !(y > (EPUBScrollView.screenHeight-EPUBScrollView.screenHeight / 6)) || !(y < EPUBScrollView.screenHeight);
	}
}
