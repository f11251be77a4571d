/*
 * Draws a book cover inside a shelf frame assembled from bitmap pieces, then overlays status marks
 * chosen from the attached Book and, when enabled, a delete mark at the top-right corner. Each
 * onDraw caches the view size, paints the frame and cover, then the status marks, and recomputes
 * the delete mark's rectangle, which onTouchEvent later hit-tests to call the listener. The
 * setters store state and call postInvalidate so the next draw picks it up. The frame and icon
 * bitmaps are static, so every instance shares them and each construction decodes them again.
 */
package com.veldero.reader.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.veldero.ah2.R;
import com.veldero.reader.model.Book;

import java.text.DecimalFormat;

public class BookItemView extends ImageView {

	private static final String TAG = "BookItemView";

	private static final int SEP_TOP = 8;
	private static final int SEP_RIGHT = 20;

	private Bitmap bmpSrc = null;
	/**
	 * Shared by every instance; initView overwrites them on each construction.
	 */
	private static Bitmap bmpBottomLeft = null;
	private static Bitmap bmpBottomStretch = null;
	private static Bitmap bmpBottomRight = null;
	private static Bitmap bmpRightStretch = null;
	private static Bitmap bmpTopRight = null;

	private static Bitmap bmpDefault = null;

	private static Bitmap bmpLocalFlag = null;
	private static Bitmap bmpExpireFlag = null;
	private static Bitmap bmpConsumeMonthFlag = null;

	private static Bitmap bmpDownFlag = null;
	private static Bitmap bmpDeleteFlag = null;
	private static Bitmap bmpDownStart = null;
	private static Bitmap bmpDownStop = null;
	private static Bitmap bmpDownPause = null;

	/**
	 * Rebuilt on every drawBookBound call, so it always matches the current view size.
	 */
	private Rect corverRect;
	// isFocus是指是否获取焦点
	private boolean isFocus = false;
	// isSelect是指是否选中（点击）
	private boolean isSelect = false;
	private boolean isLocal = true;
	private boolean showDeleteFlag = false;
	private boolean isPause = false;

	/**
	 * Set by setDegree, but drawBookStatus overwrites it on each draw whose book progress is 1.
	 */
	private int degree = 45;

	private int width, height;
	private Rect downRect;
	/**
	 * Stays all zero until the first onDraw, so before then the strict bounds test in onTouchEvent
	 * can never match.
	 */
	private Rect dstDeleteFlagDraw = new Rect(0, 0, 0, 0);

	private long totalsize = 0;
	private long cursize = 0;
	private boolean bCanDrawProcess = false;
	/**
	 * Used for the percentage text; for example, a ratio of 0.375 becomes 37.5 and is shown as
	 * "37.5%".
	 */
	private DecimalFormat dataFormat = new DecimalFormat("###.0");

	private Context context;
	private Book book;
	private int position;
	private OnDeleteBookClickListener deleteBookClickListener;

	public BookItemView(Context context) {
		super(context);
		this.context = context;

		initView(context, null);
	}

	public BookItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initView(context, attrs);
	}

	public BookItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		initView(context, attrs);
	}

	/**
	 * Paints the bottom-left, bottom-right and top-right pieces at fixed positions, stretches the
	 * two strip bitmaps between them, then scales bmpSrc into the space left of the right strip
	 * and above the bottom pieces. bmpSrc must be non-null here, or the draw throws.
	 */
	private void drawBookBound(Canvas canvas) {

		Paint paint = new Paint();
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		paint.setTextSize(20);

		// bottom-left
		canvas.drawBitmap(bmpBottomLeft, 0, getHeight() - bmpBottomLeft.getHeight(), paint);

		// bottom-right
		canvas.drawBitmap(bmpBottomRight, getWidth() - bmpBottomRight.getWidth(), getHeight() - bmpBottomRight.getHeight(),
				paint);

		// top-right
		canvas.drawBitmap(bmpTopRight, getWidth() - bmpTopRight.getWidth(), SEP_TOP, paint);

		// bottom-stretch
		Rect rectf = new Rect(bmpBottomRight.getWidth(), getHeight() - bmpBottomLeft.getHeight(), getWidth()
				- bmpTopRight.getWidth(), getHeight());
		// The whole strip bitmap is the source, so it is scaled to any view width.
		Rect srcf = new Rect(0, 0, bmpBottomStretch.getWidth(), bmpBottomStretch.getHeight());
		// The strip runs from the bottom-right piece's width to the left edge of the right-hand
		// column.
		canvas.drawBitmap(bmpBottomStretch, srcf, rectf, paint);

		// The right strip fills the gap between the top-right and bottom-right pieces.
		rectf = new Rect(getWidth() - bmpTopRight.getWidth(), bmpTopRight.getHeight() + SEP_TOP, getWidth(), getHeight()
				- bmpBottomRight.getHeight());
		srcf = new Rect(0, 0, bmpRightStretch.getWidth(), bmpRightStretch.getHeight());
		canvas.drawBitmap(bmpRightStretch, srcf, rectf, paint);

		// bitmap corver
		corverRect = new Rect(2, SEP_TOP, getWidth() - bmpTopRight.getWidth(), getHeight() - bmpBottomRight.getHeight());
		// Drawn after the strips, so the cover sits over the frame pieces wherever they overlap.
		srcf = new Rect(0, 0, bmpSrc.getWidth(), bmpSrc.getHeight());
		canvas.drawBitmap(bmpSrc, srcf, corverRect, paint);

		// Grey edge lines on the left, top and right of the cover, all starting at SEP_TOP.
		canvas.drawLine(1, SEP_TOP, 1, getHeight() - bmpBottomLeft.getHeight(), paint);

		canvas.drawLine(2, SEP_TOP, getWidth() - bmpTopRight.getWidth(), SEP_TOP, paint);

		canvas.drawLine(getWidth() - bmpTopRight.getWidth(), SEP_TOP, getWidth() - bmpTopRight.getWidth(), getHeight()
				- bmpBottomRight.getHeight() + SEP_TOP, paint);
	}

	/**
	 * Draws nothing when no book is set. A book whose version is 2 gets only the local flag. Any
	 * other book gets a ring with a progress icon unless its progress is 2, plus an expired or
	 * monthly flag at the top-right when its type is 2.
	 */
	private void drawBookStatus(Canvas canvas) {
		if (book != null) {
			if (book.getVersion() == 2) {
				Rect rectf = new Rect(getWidth() - bmpLocalFlag.getWidth(), SEP_TOP, getWidth(), bmpLocalFlag.getHeight()
						+ SEP_TOP);
				Rect srcf = new Rect(0, 0, bmpLocalFlag.getWidth(), bmpLocalFlag.getHeight());
				canvas.drawBitmap(bmpLocalFlag, srcf, rectf, null);
			} else {
				Paint paint = new Paint();
				paint.setColor(0xff594021);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3.0f);

				// A square of side width/2 centred at (width/2 + 2, height/2). For a 100 × 140
				// view this gives left 27, top 45, right 77 and bottom 95, matching the circle of
				// radius 25 drawn below.
				RectF elipseRect = new RectF(width / 4 + 2, height / 2 - width / 4, width + 2 - width / 4, height / 2
						+ width / 4);
				// 下载状态
				if (book.getProgress() != 2) {
					// Uses the width and height cached by onDraw, so drawBookStatus must run after
					// onDraw stores them.
					canvas.drawCircle(width / 2 + 2, height / 2, width / 4, paint);
					if (book.getProgress() == 1) {

						Paint paintp = new Paint();
						paintp.setColor(0x80000000);
						paintp.setAntiAlias(true);

						Rect rectf = new Rect(0, 0, bmpDownStart.getWidth(), bmpDownStart.getHeight());
						canvas.drawBitmap(bmpDownStart, rectf, elipseRect, paint);

						// Ratio of last to total read time. A zero total keeps the ratio at 0 and
						// avoids a float division by zero.
						float brate = 0.0f;
						if (book.getTotalReadTime() == 0) {
							brate = 0;
						} else {
							brate = (float) book.getLastReadTime() / book.getTotalReadTime();
						}
						// For example, 30 / 120 gives 0.25, so degree is 90. The wedge then starts
						// at 270 (straight up) and sweeps 90 degrees clockwise in translucent
						// black.
						degree = (int) (360 * brate);
						canvas.drawArc(elipseRect, 270, degree, true, paintp);

						Paint paintText = new Paint();
						paintText.setColor(Color.BLACK);
						paintText.setAntiAlias(true);

						// The text starts 12 pixels left of the ring centre, on its vertical
						// middle.
						canvas.drawText(dataFormat.format(brate * 100) + "%", width / 2 + 2 - 12, height / 2, paintText);

					}
					// Each progress value maps to its own icon, scaled into the ring square. Only
					// one of these checks can match a given value.
					if (book.getProgress() == 4) {

						Rect rectf = new Rect(0, 0, bmpDownPause.getWidth(), bmpDownPause.getHeight());
						canvas.drawBitmap(bmpDownPause, rectf, elipseRect, paint);

					}
					if (book.getProgress() == 5) {

						Rect rectf = new Rect(0, 0, bmpDownStop.getWidth(), bmpDownStop.getHeight());
						canvas.drawBitmap(bmpDownStop, rectf, elipseRect, paint);

					}

					if (book.getProgress() == 0) {

						Rect rectf = new Rect(0, 0, bmpDownFlag.getWidth(), bmpDownFlag.getHeight());
						canvas.drawBitmap(bmpDownFlag, rectf, elipseRect, paint);
					}
				}

				// Both flags sit at the top-right at SEP_TOP, the same place as the local flag.
				if (book.getType() == 2) {
					if (book.isExpired()) {
						Rect rectf = new Rect(getWidth() - bmpExpireFlag.getWidth(), SEP_TOP, getWidth(),
								bmpExpireFlag.getHeight() + SEP_TOP);
						Rect srcf = new Rect(0, 0, bmpExpireFlag.getWidth(), bmpExpireFlag.getHeight());
						canvas.drawBitmap(bmpExpireFlag, srcf, rectf, null);
					} else {
						Rect rectf = new Rect(getWidth() - bmpConsumeMonthFlag.getWidth(), SEP_TOP, getWidth(),
								bmpConsumeMonthFlag.getHeight() + SEP_TOP);
						Rect srcf = new Rect(0, 0, bmpConsumeMonthFlag.getWidth(), bmpConsumeMonthFlag.getHeight());
						canvas.drawBitmap(bmpConsumeMonthFlag, srcf, rectf, null);
					}
				}
			}
		}
	}

	/**
	 * Decodes every shared bitmap, then takes the cover from the view's current drawable, falling
	 * back to a default resource. Any exception is swallowed, leaving the fields as they were.
	 */
	private void initView(Context context, AttributeSet attrs) {
		try {
			bmpBottomLeft = BitmapFactory.decodeResource(getResources(), R.drawable.extrude_bottom_left);
			bmpBottomStretch = BitmapFactory.decodeResource(getResources(), R.drawable.extrude_stretch_bottom);
			bmpBottomRight = BitmapFactory.decodeResource(getResources(), R.drawable.extrude_bottom_right);
			bmpRightStretch = BitmapFactory.decodeResource(getResources(), R.drawable.extrude_stretch_right);
			bmpTopRight = BitmapFactory.decodeResource(getResources(), R.drawable.extrude_top_right);

			bmpDownFlag = BitmapFactory.decodeResource(getResources(), R.drawable.ic_down);
			bmpDeleteFlag = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_book);
			bmpLocalFlag = BitmapFactory.decodeResource(getResources(), R.drawable.ic_local_flag);
			bmpExpireFlag = BitmapFactory.decodeResource(getResources(), R.drawable.ic_expire_flag);
			bmpConsumeMonthFlag = BitmapFactory.decodeResource(getResources(), R.drawable.ic_consume_month);

			bmpDownStart = BitmapFactory.decodeResource(getResources(), R.drawable.ic_down_start);
			bmpDownStop = BitmapFactory.decodeResource(getResources(), R.drawable.ic_down_stop);
			bmpDownPause = BitmapFactory.decodeResource(getResources(), R.drawable.ic_down_pause);

			if (this.getDrawable() != null) {
				// Assumes the drawable is a BitmapDrawable.
				bmpSrc = ((BitmapDrawable) this.getDrawable()).getBitmap();
			} else {
				bmpSrc = BitmapFactory.decodeResource(getResources(), R.drawable.book_corver);
			}
		} catch (Exception e) {
		}

	}

	public long getCursize() {
		return cursize;
	}

	public int getDegree() {
		return degree;
	}

	public Bitmap getImageSrc() {
		return bmpSrc;
	}

	public int getPosition() {
		return position;
	}

	public long getTotalsize() {
		return totalsize;
	}

	public boolean isPause() {
		return isPause;
	}

	public boolean isShowDeleteFlag() {
		return showDeleteFlag;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Cached for drawBookStatus, which reads these fields instead of calling getWidth and
		// getHeight.
		width = getWidth();
		height = getHeight();
		Paint paint = new Paint();
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		paint.setTextSize(20);
		canvas.drawColor(Color.TRANSPARENT);

		drawBookBound(canvas);
		drawBookStatus(canvas);

		// Recomputed on every draw even while the mark is hidden. onTouchEvent also checks
		// showDeleteFlag, so a hidden mark never fires.
		dstDeleteFlagDraw.left = getWidth() - bmpDeleteFlag.getWidth();
		dstDeleteFlagDraw.top = 0;
		dstDeleteFlagDraw.right = getWidth();
		dstDeleteFlagDraw.bottom = bmpDeleteFlag.getHeight();

		if (showDeleteFlag) {
			Rect rectf = new Rect(0, 0, bmpDeleteFlag.getWidth(), bmpDeleteFlag.getHeight());
			canvas.drawBitmap(bmpDeleteFlag, rectf, dstDeleteFlagDraw, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		// Strict comparisons ignore touches exactly on the edge. The test runs for every event
		// action passed in; the mark takes them all, and deletes once, when the finger lifts.
		if (dstDeleteFlagDraw.left < x && x < dstDeleteFlagDraw.right && dstDeleteFlagDraw.top < y
				&& y < dstDeleteFlagDraw.bottom && showDeleteFlag && deleteBookClickListener != null) {

			// Only the lifting of the finger deletes. Down and move events inside the mark are
			// still consumed.
			if (event.getAction() == MotionEvent.ACTION_UP)
				deleteBookClickListener.OnDelete(this);
			return true;
		}

		// Outside the delete mark the event reaches ImageView, so normal click handling continues.
		return super.onTouchEvent(event);
	}

	/**
	 * Behaves exactly like updateBookStatus. postInvalidate lets either one be called off the UI
	 * thread.
	 */
	public void setBook(Book book) {
		this.book = book;
		this.postInvalidate();
	}

	public void setCursize(long cursize) {
		this.cursize = cursize;
	}

	/**
	 * Also sets bCanDrawProcess, which is true only for a positive degree.
	 */
	public void setDegree(int degree) {
		this.degree = degree;

		if (degree > 0)
			bCanDrawProcess = true;
		else
			bCanDrawProcess = false;

		this.postInvalidate();
	}

	/**
	 * Keeps bmpSrc in step with the image, because drawBookBound paints bmpSrc rather than the
	 * ImageView drawable.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		this.bmpSrc = bm;
		this.postInvalidate();
	}

	public void setIsLocal(boolean isLocal) {
		this.isLocal = isLocal;
		this.postInvalidate();
	}

	public void setIsSelect(boolean isSelect) {
		this.isSelect = isSelect;
		this.postInvalidate();
	}

	public void setOnDeleteBookClickListener(OnDeleteBookClickListener deleteBookClickListener) {
		this.deleteBookClickListener = deleteBookClickListener;
	}

	public void setPause(boolean isPause) {
		this.isPause = isPause;
		this.postInvalidate();
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setShowDeleteFlag(boolean showDeleteFlag) {
		this.showDeleteFlag = showDeleteFlag;
		this.postInvalidate();
	}

	public void setTotalsize(long totalsize) {
		this.totalsize = totalsize;
	}

	public void updateBookStatus(Book book) {
		this.book = book;
		this.postInvalidate();
	}

	/**
	 * Receives this view itself, so the caller can use getPosition to find which book to delete.
	 */
	public interface OnDeleteBookClickListener {

		public void OnDelete(View v);

	}
}
