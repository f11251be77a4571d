package com.veldero.reader.ui.widget.pdfview.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.veldero.pdfkit.wrapper.PDFKitDocument;
import com.veldero.reader.ui.action.PDFReadingActivity;

/**
 * One page of the landscape reader, stacked in PDFScrollView. The page is one block rendered
 * through ImageCacheManager at the view's width; the bitmap is rendered when the page is preloaded
 * or first drawn.
 */
public class PDFImageView extends View {

	private int page = 1;
	private float pagescale = 1.0f;
	private float zoomScale = 1.0f;
	private int scalewidth = 0;
	private int scaleheight = 0;
	private ImageBlock block = new ImageBlock();
	private ImageCacheManager.CacheBlock cacheBlock;

	/**
	 * 页面分块，ImageCacheManager 据 isNeedLoad 判断其位图能否被回收
	 */
	public class ImageBlock {
		Rect rect = new Rect();

		/**
		 * Needed while the page is within two pages of the current one, the range the reader
		 * preloads.
		 */
		public boolean isNeedLoad() {
			return Math.abs(page - PDFReadingActivity.curPosition) <= 2;
		}
	}

	public PDFImageView(Context context) {
		super(context);
	}

	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * 按宽度计算页面显示大小
	 */
	public void initImageInfoByWidth(int width) {
		PDFKitDocument reader = PDFPreLoadManager.getInstance().getReader();
		reader.gotoPage(page);
		pagescale = (float) width / reader.getPageWidth();
		scalewidth = width;
		scaleheight = reader.getScaledPageHeight(pagescale);
	}

	public int getScalewidth() {
		return scalewidth;
	}

	public int getScaleheight() {
		return scaleheight;
	}

	public void setZoomScale(float zoom) {
		this.zoomScale = zoom;
	}

	private String getSpecialFlag() {
		return page + ":" + pagescale;
	}

	private boolean isLoaded() {
		if (cacheBlock == null || !getSpecialFlag().equals(cacheBlock.getSpecialFlag())) {
			return false;
		}
		Bitmap bitmap = cacheBlock.getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}

	private void load() {
		block.rect.set(0, 0, scalewidth, scaleheight);
		cacheBlock = ImageCacheManager.getInstance().require(
				PDFPreLoadManager.getInstance().getReader(), page, getSpecialFlag(),
				block, block.rect, pagescale, false);
	}

	/**
	 * 预加载页面位图
	 */
	public void preLoad() {
		if (!isLoaded()) {
			load();
			invalidate();
		}
	}

	/**
	 * 缩放后重新渲染
	 */
	public void reLoadImage() {
		destroy();
		preLoad();
	}

	public void destroy() {
		if (cacheBlock != null) {
			ImageCacheManager.getInstance().release(cacheBlock.getSeqNo());
			cacheBlock = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isLoaded()) {
			load();
		}
		if (isLoaded()) {
			canvas.drawBitmap(cacheBlock.getBitmap(), 0, 0, null);
		} else {
			canvas.drawColor(Color.WHITE);
		}
	}
}
