/*
 * Edit field that paints the leftmost 16-pixel-wide slice of a bitmap, stretched to the view's
 * full height, at its left edge before the normal EditText drawing puts the text on top.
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
import android.widget.EditText;

import com.veldero.ah2.R;

public class SearchEditText extends EditText {
	private static Bitmap bitmap_backgroud = null;

	public SearchEditText(Context context) {
		super(context);
		initView(context, null);
	}
	
	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}
	
	public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context, attrs);
	}
	
	private void initView(Context context, AttributeSet attrs){
		try{
		// Decoded again on each construction into a static field shared by all instances.
		bitmap_backgroud = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search_default);
		}catch(Exception ex){
			
		}
	}
	

	protected void onDraw(Canvas canvas){
		canvas.drawColor(Color.TRANSPARENT);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int w = getWidth();
		int h = getHeight();
		// With no bitmap, only the normal EditText drawing is done.
		if(bitmap_backgroud != null){
			Rect rectDest = new Rect(0, 0, 16, h);
			Rect rectSrc = new Rect(0, 0, 16, bitmap_backgroud.getHeight());
			canvas.drawBitmap(bitmap_backgroud, rectSrc, rectDest,paint);
		}
		
		// Called last so the text is drawn over the slice.
		super.onDraw(canvas);
		
	}
	
}
