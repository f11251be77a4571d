/*
 * Draws a popup tip: an arrow bitmap at a horizontal position and a 300-pixel bar bitmap centred
 * on it but kept inside the view, with a caption and a smaller page line centred in the bar.
 * setArrowPosition stores all three values and requests a redraw; onDraw clamps the position and
 * lays out both destination rectangles on every draw.
 */
package com.veldero.reader.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.veldero.ah2.R;

public class ReadTipInfoView extends View {
	private static Bitmap bitmap_popup_bar = null;
	private static Bitmap bitmap_popup_arrow = null;
	private static int MAX_WIDTH = 300;
	private static int MAX_CHAR_SIZE = 20;
	private int w, h;
	private float arrowPosition = 10;
	private String caption = "ReadTipInfoView";
	private String pageinfo ="1/1";
	private Rect srcLeftRect = new Rect(0, 0, 0, 0);
	private Rect srcMidArrowRect = new Rect(0, 0, 0, 0);
	private Rect destLeftRect = new Rect(0, 0, 0, 0);
	private Rect destMidArrowRect = new Rect(0, 0, 0, 0);

	public ReadTipInfoView(Context context) {
		super(context);
		initView(context, null);
	}

	public ReadTipInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public ReadTipInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		try {
			bitmap_popup_bar = BitmapFactory.decodeResource(getResources(),
					R.drawable.popup_bar);
			bitmap_popup_arrow = BitmapFactory.decodeResource(getResources(),
					R.drawable.popup_arrow);

			srcLeftRect.left = 0;
			srcLeftRect.top = 0;
			srcLeftRect.right = bitmap_popup_bar.getWidth();
			srcLeftRect.bottom = bitmap_popup_bar.getHeight();

			srcMidArrowRect.left = 0;
			srcMidArrowRect.top = 0;
			srcMidArrowRect.right = bitmap_popup_arrow.getWidth();
			srcMidArrowRect.bottom = bitmap_popup_arrow.getHeight();
		} catch (Exception ex) {
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		
		w = getWidth();
		h = getHeight();
		
		// Clamps the stored field to at least 20 pixels from the left and 50 from the right: with
		// w 480, a position of 470 becomes 430.
		if (arrowPosition < 20)
			arrowPosition = 20;
		if (arrowPosition + 50 > w)
			arrowPosition = w - 50;

		destMidArrowRect.left = (int) arrowPosition;
		destMidArrowRect.top = 0;
		destMidArrowRect.right = destMidArrowRect.left + srcMidArrowRect.width();
		// Both rectangles are 100 pixels tall, so both bitmaps are scaled to that height; only the
		// arrow keeps its own width.
		destMidArrowRect.bottom = 100;

		// Centres the bar on the arrow unless it would cross an edge: position 100 gives left 0,
		// and 430 in a 480-pixel view gives left 180 and right 480.
		if (arrowPosition - MAX_WIDTH / 2 < 0) {
			destLeftRect.left = 0;
		} else if (arrowPosition + MAX_WIDTH / 2 > w) {
			destLeftRect.left = (w - MAX_WIDTH);
		} else
			destLeftRect.left = (int)arrowPosition - MAX_WIDTH / 2;
		destLeftRect.top = 0;
		destLeftRect.right = destLeftRect.left + MAX_WIDTH;
		destLeftRect.bottom = 100;

		canvas.drawBitmap(bitmap_popup_arrow, srcMidArrowRect, destMidArrowRect,
				null);
		// The bar is drawn twice with clips that leave out the arrow's column, so the arrow drawn
		// first stays visible between the halves; each restore drops its clip.
		canvas.save();

		// bar part left of the arrow
		canvas.clipRect(0, 0, destMidArrowRect.left, destLeftRect.bottom);
		canvas.drawBitmap(bitmap_popup_bar, srcLeftRect, destLeftRect, null);

		canvas.restore();
		// bar part right of the arrow
		canvas.save();
		canvas.clipRect(destMidArrowRect.right, 0, destLeftRect.right,
				destLeftRect.bottom);
		canvas.drawBitmap(bitmap_popup_bar, srcLeftRect, destLeftRect, null);
		canvas.restore();

		Paint paint = new Paint();
		paint.setTextSize(20.0F);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		// Shortens only a caption both wider than 300 pixels at size 20 and longer than 20
		// characters, keeping 20 plus an ellipsis, and stores the result; a wide caption of 20
		// characters or fewer is drawn in full.
		if(paint.measureText(caption) > MAX_WIDTH){
			if (caption.length() > MAX_CHAR_SIZE) {
				caption = caption.substring(0, MAX_CHAR_SIZE) + "...";
			}
		}
		float textWidth = paint.measureText(caption);
		// Baselines are fixed at 22 and 50 pixels from the top, and both lines are centred on the
		// bar, not on the arrow.
		canvas.drawText(caption, destLeftRect.left + destLeftRect.width() / 2 -  textWidth / 2, 22,
				paint);
		
		paint.setTextSize(13.0F);
		textWidth = paint.measureText(pageinfo);
		canvas.drawText(pageinfo, destLeftRect.left + destLeftRect.width() / 2 -  textWidth / 2, 50,
				paint);
		
	}
	
	
	public void setArrowPosition(float pos, String text, String pageinfo ) {
		arrowPosition = pos;
		caption = text;
		this.pageinfo = pageinfo;
		postInvalidate();
	}

}
