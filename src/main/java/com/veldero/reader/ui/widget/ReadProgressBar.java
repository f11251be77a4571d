/*
 * Draws a row of page dots from two shared bitmaps: background dots filling every slot and, over
 * them, thumb dots whose count is proportional to current_page out of total_page. Each layer is
 * rendered once into its own per-instance bitmap of the view's size, and onDraw then only copies
 * the cached bitmaps. setPageInfo redraws just the thumb layer and requests a redraw; before the
 * view has a size, the first onDraw builds that layer instead.
 */
package com.veldero.reader.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.veldero.ah2.R;

public class ReadProgressBar extends View {
	
	private static final String TAG = "ReadProgressBar";
	private static final int MAX_WIDTH_DOT_COUNT = 60;
	private static final int MAX_PAGE = 100;
	private static final int SEP_PIX = 2;
	
	/**
	 * Shared by all instances; initView decodes each only while it is still null.
	 */
	private static Bitmap bitmap_backgroud = null;
	private static Bitmap bitmap_thumb = null;
	private static int bgDotCount = 0;
	
	private int current_page = 0;
	private int total_page = 1;
	
	private Bitmap bitmap_opt_backgroud = null;
	private Bitmap bitmap_opt_thumb = null;
	private int thumDotCount = 0;
	private Context context;

	public ReadProgressBar(Context context) {
		super(context);
		this.context = context;
		initView(context, null);
	}

	public ReadProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context, attrs);
	}

	public ReadProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		try {
			if (bitmap_backgroud == null) {
				bitmap_backgroud = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_read_bg);
			}
			if (bitmap_thumb == null) {
				bitmap_thumb = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_read_thum);
			}
		} catch (Exception ex) {

		}
	}

	private void preFrontBitmap(Canvas cancas) {
		int maxCount = MAX_WIDTH_DOT_COUNT;
		int w = getWidth();
		int h = getHeight();
		
		if (w <= 0 || h <= 0)
			return;

		// Created at the view's size on first use, afterwards cleared and redrawn in place at that
		// same size.
		if (bitmap_opt_thumb == null) {
			 bitmap_opt_thumb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} else {
			bitmap_opt_thumb.eraseColor(Color.TRANSPARENT);
		}

		// Slots are background dots plus 2-pixel gaps fitting the width, less one, capped at 60: a
		// 480-pixel view with 6-pixel dots gives 480 / 8 - 1 = 59.
		maxCount = w / (bitmap_backgroud.getWidth() + SEP_PIX) - 1;
		if (maxCount > MAX_WIDTH_DOT_COUNT)
			maxCount = MAX_WIDTH_DOT_COUNT;
		
		// With no page or no total, the thumb layer stays cleared.
		if (total_page <= 0 || current_page <= 0) {
			return;
		}

		{
			Canvas canvas = new Canvas(bitmap_opt_thumb);
			// Truncates: page 30 of 120 with 59 slots gives 14.75, so 14 thumb dots.
			thumDotCount = (int) (((float) current_page / total_page) * maxCount);
			for (int i = 0; i < thumDotCount; ++i) {
				if (i >= maxCount)
					break;
				canvas.drawBitmap(bitmap_thumb,
						bitmap_thumb.getWidth() * i + SEP_PIX * i,
						5.0F, null);
			}

			// From setPageInfo there is no canvas; the cache is now non-null, so the requested
			// onDraw only copies it.
			if (cancas == null) {
				postInvalidate();
			} else {
				cancas.drawBitmap(bitmap_opt_thumb, 0, 0, null);
			}
		}
	}

	private void prepareBackBitmap(Canvas canvas) {
		int maxCount = MAX_WIDTH_DOT_COUNT;
		int w = getWidth();
		int h = getHeight();
		// Built once per instance, at the first nonzero size; later calls return at once.
		if (w <= 0 || h <= 0 || bitmap_opt_backgroud != null)
			return;
		 if (bitmap_opt_backgroud == null) 
		 {
			 bitmap_opt_backgroud = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		 }

		{
			maxCount = w / (bitmap_backgroud.getWidth() + SEP_PIX) - 1;
			if (maxCount > MAX_WIDTH_DOT_COUNT)
				maxCount = MAX_WIDTH_DOT_COUNT;

			Canvas cc = new Canvas(bitmap_opt_backgroud);
			for (int i = 0; i < maxCount; ++i) {
				cc.drawBitmap(bitmap_backgroud,
						bitmap_backgroud.getWidth() * i + SEP_PIX * i, 5.0F, null);
			}
			canvas.drawBitmap(bitmap_opt_backgroud, 0, 0, null);
		}
	}

	public int getCurrent_page() {
		return current_page;
	}

	public int getTotal_page() {
		return total_page;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);

		// Background is copied first so the thumb dots sit on top.
		if (bitmap_opt_backgroud == null) {
			prepareBackBitmap(canvas);
		} else {
			canvas.drawBitmap(bitmap_opt_backgroud, 0, 0, null);
		}
		
		if (bitmap_opt_thumb == null) {
			preFrontBitmap(canvas);
		} else {
			canvas.drawBitmap(bitmap_opt_thumb, 0, 0, null);
		}

	}
	
	public void setPageInfo(int current_page, int total_page) {
		// Unchanged values skip the redraw.
		if(this.total_page != total_page || this.current_page != current_page){
			this.current_page=current_page;
			this.total_page=total_page;
			preFrontBitmap(null);
		}
	}
}
