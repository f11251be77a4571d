/*
 * Renders one PDF page from a PDFKitDocument into bitmaps and draws them on a Canvas, in two
 * modes. In whole-page mode, load renders the page fitted to the screen into one bitmap, and
 * showPage, flipMoveTo and the scale methods draw it together with the book name and a bookmark
 * icon. In tiled mode, calcLandPage sizes the page to a width and calcChildBlock splits it into a
 * row-major grid of child PDFImage objects; each child renders its own region through
 * loadLandRegion, with this parent's 100-pixel-wide thumbnail drawn as a placeholder until then.
 * locationRect holds where the page sits on screen: moveTo pans it, recordStatus snapshots it and
 * zoomFrom scales it from that snapshot, so recordStatus must run before a zoom gesture.
 * calcLandPage must run before loadChildBlock or drawLandPage, since they read the grid it builds.
 * The static drawOldRect and loadcount are shared by every page.
 */
package com.veldero.reader.ui.widget.pdfview.wrapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;

import com.veldero.pdfkit.wrapper.PDFKitDocument;
import com.veldero.reader.model.Book;
import com.veldero.reader.ui.action.PDFReadingActivity;
import com.veldero.reader.ui.widget.pdfview.PDFReaderView;

import java.util.ArrayList;

public class PDFImage {

	private static final String TAG = "PDFImage";
	/**
	 * Values for the public loadtype field; within this class only the default LOADTYPE_LOAD is
	 * ever assigned.
	 */
	public static final int LOADTYPE_LOAD = 1;
	public static final int LOADTYPE_ZOOM = 2;
	public static final int LOADTYPE_REGION = 3;
	public static final int LOADTYPE_LAND_LOAD = 4;
	public static final int LOADTYPE_LAND_CHILD = 5;
	/**
	 * Values for status; this class sets it only to ST_LOADING and ST_LOADED, and loadLandRegion
	 * skips a child whose status is ST_LOADING.
	 */
	public static final int ST_NONE = 0;
	public static final int ST_LOADED = 1;
	public static final int ST_LOADING = 2;
	public static final int ST_ZOOMED = 3;
	/**
	 * Shared by all pages: it becomes 1 after the first load, and while it is still 0, or for page
	 * 0, showPage and flipMoveTo take their placement from drawOldRect.
	 */
	private static int loadcount = 0;
	/**
	 * Reach of the grid window: drawLandPage visits this many cells on each side of matrixLeftTop
	 * (up to 5 by 5), and loadChildBlock first loads a 2 by 2 block starting at matrixLeftTop.
	 */
	private static final int WIDTH_BLOCK_MAX_SIZE = 2;
	private static final int HEIGHT_BLOCK_MAX_SIZE = 2;
	/**
	 * Added to each block size; at 0 a block is exactly half a screen in each direction.
	 */
	private static final int ADJUST_SPACE = 0;
	/**
	 * Shared centred screen rect of the page most recently loaded, used as a fallback placement
	 * before any page has drawn.
	 */
	public static RectF drawOldRect = new RectF();

	/**
	 * Set only on children by calcChildBlock; loadLandRegion drops a child's bitmap when its scale
	 * or page no longer matches the parent's.
	 */
	private PDFImage parent;
	private int page = 0;
	private int matrixtype = 0;
	public int matrix_x = 0;
	public int matrix_y = 0;
	private boolean needload = false;
	public boolean hasDrawRegion = false;
	/**
	 * Grid cell (column x, row y) of the first child found on screen in row-major order;
	 * drawLandPage and loadChildBlock centre their windows on it.
	 */
	private MatrixKey matrixLeftTop = new MatrixKey(0, 0);
	/**
	 * Grid size; a child at column c and row r sits at index r * matrixColNumber + c in
	 * listChildImage.
	 */
	private int matrixColNumber = 0;
	private int matrixRowNumber = 0;
	public int loadtype = LOADTYPE_LOAD;
	private int basewidth = 0;
	private int baseheight = 0;
	/**
	 * Fit-to-screen factor chosen by load.
	 */
	private float basescale = 1.0f;
	/**
	 * Factor at which this page or region is rendered; set by load, calcLandPage, showPage and the
	 * scale methods, and copied to each child.
	 */
	private float pagescale = 1.0f;
	/**
	 * Reset to 1 by calcLandPage and copied into lastScale by recordStatus, which makes it the
	 * base that canScale and zoomFrom multiply.
	 */
	private float var_scale = 1.0f;
	private int currentPageWidth = 0;
	private int currentPageHeight = 0;
	/**
	 * Rendered bitmap owned by this object; dispose recycles it and sets it to null.
	 */
	private Bitmap bitmap = null;
	private boolean hasBookmark = false;
	/**
	 * Whole page rendered 100 pixels wide by loadThumbNail, drawn scaled up for children whose own
	 * bitmap is not loaded.
	 */
	private Bitmap bitmapThumbNail = null;
	private PDFKitDocument reader = null;
	public boolean hasLoaded = false;
	public boolean hasCalced = false;
	/**
	 * For a whole page, (0, 0, width, height) at basescale; for a child, its region of the page in
	 * imageRect pixels. In both cases it is also the size of the bitmap that gets rendered.
	 */
	private Rect drawSrcRect = new Rect();
	private RectF drawDestRect = new RectF();
	private RectF drawScaleDestRect = new RectF();
	private RectF drawRegionDestRect = new RectF();
	private RectF drawBigRect = new RectF();
	/**
	 * The page at pagescale with its origin at 0,0; the child grid covers exactly this rect.
	 */
	private RectF imageRect = new RectF();
	/**
	 * Where the page currently sits on screen; zooming changes its size while imageRect keeps the
	 * rendered size.
	 */
	private RectF locationRect = new RectF();
	private RectF dstBookmarkRect = new RectF();
	/**
	 * Snapshot of locationRect taken by recordStatus, the base that zoomFrom scales from.
	 */
	private RectF lastMarkRect = new RectF();
	private float lastScale = 1.0f;
	private float lastPageScale = 1.0f;
	/**
	 * Multiplier from imageRect pixels to screen pixels in tiled mode; zoomFrom sets it to zoom *
	 * lastScale.
	 */
	private float curScale = 1.0f;
	private float curPageScale = 1.0f;
	private Rect loadRegionRect = new Rect();
	private int status = ST_NONE;
	/**
	 * Child blocks in row-major order; calcChildBlock holds its lock while releasing and clearing
	 * the old children.
	 */
	public ArrayList listChildImage = new ArrayList();
	public boolean thumbLoaded = false;
	/**
	 * Lock object so that concurrent loadThumbNail calls render the thumbnail once.
	 */
	private byte[] lockThumbLoad = new byte[1];

	public PDFImage(int page) {
		this.page = page;
	}

	// Splits the page into child blocks of half a screen each.
	private void calcChildBlock() {
		// The old children's bitmaps are recycled before the grid is rebuilt, so a recalculation
		// does not keep a second set of region bitmaps.
		synchronized (listChildImage) {
			for (int i = 0; i < listChildImage.size(); i++) {
				PDFImage img = (PDFImage) listChildImage.get(i);
				img.dispose();
				img.setHasLoaded(false);
			}
			listChildImage.clear();
		}
		System.gc();
		int bigWidth = (int) (imageRect.width());
		int bigHeight = (int) (imageRect.height());
		// On a 1080x1920 screen, blocks are 540 wide and 960 high.
		int screenWidth = PDFDrawManager.screenWidth;
		int screenHeight = PDFDrawManager.screenHeight;
		int widthBlockSize = Math.round(screenWidth / 2) + ADJUST_SPACE;
		int heightBlockSize = Math.round(screenHeight / 2) + ADJUST_SPACE;
		boolean calcLeftTop = false;
		// Block counts are floored. A 1300-wide image with 540-wide blocks gives 2 columns, and
		// the last column stretches to imageRect.right, so it is 760 wide. An image narrower or
		// shorter than one block still gets 1 column or row, as wide or high as the image.
		int colNumber = Math.max(Math.round(bigWidth / widthBlockSize), 1);
		int rowNumber = Math.max(Math.round(bigHeight / heightBlockSize), 1);
		matrixColNumber = colNumber;
		matrixRowNumber = rowNumber;
		// j and m always equal i and k, so each child's matrix_x is its column and matrix_y is its
		// row.
		for (int k = 0, m = 0; k < rowNumber; k++, m++) {
			for (int i = 0, j = 0; i < colNumber; i++, j++) {
				PDFImage childImage = new PDFImage(page);
				RectF destRect = new RectF();
				destRect.left = imageRect.left + i * widthBlockSize;
				destRect.top = imageRect.top + k * heightBlockSize;
				if (i == colNumber - 1) {
					destRect.right = imageRect.right;
				} else {
					destRect.right = destRect.left + widthBlockSize;
				}
				if (k == rowNumber - 1) {
					destRect.bottom = imageRect.bottom;
				} else {
					destRect.bottom = destRect.top + heightBlockSize;
				}
				childImage.setDrawRegionDestRect(destRect);
				// The source rect is the destination floored; because calcLandPage puts imageRect
				// at 0,0, this is in rendered page pixels and also gives the child's bitmap size.
				Rect srcRect = new Rect();
				srcRect.left = (int) Math.floor(destRect.left);
				srcRect.top = (int) Math.floor(destRect.top);
				srcRect.right = (int) Math.floor(destRect.right);
				srcRect.bottom = (int) Math.floor(destRect.bottom);
				childImage.setDrawSrcRect(srcRect);
				// Every child gets a reference to this same imageRect object, not a copy.
				childImage.setDrawBigRect(imageRect);
				childImage.setMatrix_x(j);
				childImage.setMatrix_y(m);
				childImage.setNeedload(false);
				childImage.setPagescale(pagescale);
				childImage.setParent(this);
				Rect drawSrc = childImage.getDrawSrcRect();
				// Maps the child to the screen as curScale times its source plus the locationRect
				// offset. With curScale 1 and locationRect.left at -600, a block spanning
				// 540..1080 maps to -60..480, which is on screen, so it can become matrixLeftTop;
				// if no child is on screen, matrixLeftTop keeps its earlier value.
				RectF destRectF = new RectF((drawSrc.left) * curScale
						+ locationRect.left, (drawSrc.top) * curScale
						+ locationRect.top, drawSrc.right * curScale
						+ locationRect.left, drawSrc.bottom * curScale
						+ locationRect.top);
				if (isInScreen(destRectF) && !calcLeftTop) {
					matrixLeftTop.x = childImage.matrix_x;
					matrixLeftTop.y = childImage.matrix_y;
					calcLeftTop = true;
				}

				listChildImage.add(childImage);
			}
		}
	}

	private void drawBlankPage(Canvas canvas, RectF destRect) {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawRect(destRect, paint);
	}

	/**
	 * Draws a child's own bitmap when loaded; otherwise the matching slice of this parent's
	 * thumbnail stretched to the child's rect, or white when there is no thumbnail.
	 */
	private void drawChildLandRegion(Canvas canvas, PDFImage childImage) {
		if (childImage.hasLoaded) {
			childImage.drawLandRegion(canvas);
		} else {
			if (bitmapThumbNail != null && thumbLoaded) {
				Rect srcRect = childImage.getDrawSrcRect();
				// Converts imageRect pixels to thumbnail pixels. With imageRect 1080 wide and a
				// 100-wide thumbnail the factor is about 0.0926, so a block spanning 540..1080
				// reads thumbnail columns 50..100.
				float scale = bitmapThumbNail.getWidth() / imageRect.width();
				Rect subRect = new Rect();
				subRect.left = (int) Math.floor(srcRect.left * scale);
				subRect.top = (int) Math.floor(srcRect.top * scale);
				subRect.right = (int) Math.floor(srcRect.right * scale);
				subRect.bottom = (int) Math.floor(srcRect.bottom * scale);
				canvas.drawBitmap(this.bitmapThumbNail, subRect,
						childImage.getDrawRegionDestRect(), null);
			} else {
				drawBlankPage(canvas, childImage.getDrawRegionDestRect());
			}
		}
	}

	/**
	 * Draws the book name in translucent grey, centred and 30 pixels below the top edge, and a
	 * bookmark icon 42x70 placed 20 pixels in from the right edge. The icon rect is kept in
	 * dstBookmarkRect so hitBookMark can test taps against it.
	 */
	private void drawOtherInfo(Canvas canvas, RectF destRect) {
		Book savebook = PDFPreLoadManager.getInstance().getBook();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0x60848181);
		paint.setTextSize(18);
		String filename = "" + savebook.getBookName();
		float fwidth = paint.measureText(filename);
		canvas.drawText(filename, destRect.left + destRect.width() / 2
				- fwidth / 2, destRect.top + 30, paint);

		Bitmap bookmark = PDFReaderView.bitmap_noBookmark;
		if (PDFReadingActivity.activity.hasBookMark(page)) {
			bookmark = PDFReaderView.bitmap_bookmark;
		}
		dstBookmarkRect.left = destRect.right - 42 - 20;
		dstBookmarkRect.top = destRect.top;
		dstBookmarkRect.right = destRect.right - 20;
		dstBookmarkRect.bottom = destRect.top + 70;
		// Source starts at row 3, so the top 3 rows of the icon bitmap are not drawn.
		Rect srcRect = new Rect(0, 3, bookmark.getWidth(),
				bookmark.getHeight());
		canvas.drawBitmap(bookmark, srcRect, dstBookmarkRect, null);
	}

	/**
	 * Takes a source rect of drawSrc's size anchored at (0, 0), because each bitmap was rendered
	 * at exactly drawSrcRect's size; drawSrc's offset is not used. Falls back to the thumbnail
	 * with that same rect, then to white.
	 */
	private void innerdraw(Canvas canvas, Bitmap bitmap2, Rect drawSrc,
			RectF drawDest) {
		if (bitmap != null && hasLoaded)
		{
			Rect subRect = new Rect();
			subRect.left = 0;
			subRect.top = 0;
			subRect.right = drawSrc.width();
			subRect.bottom = drawSrc.height();
			canvas.drawBitmap(bitmap, subRect, drawDest, null);
		} else if (bitmapThumbNail != null) {
			Rect subRect = new Rect();
			subRect.left = 0;
			subRect.top = 0;
			subRect.right = drawSrc.width();
			subRect.bottom = drawSrc.height();
			canvas.drawBitmap(bitmapThumbNail, subRect, drawDest, null);
		} else {
			drawBlankPage(canvas, drawDest);
		}
	}

	/**
	 * Like innerdraw but draws nothing when unloaded, leaving the fallback to drawChildLandRegion.
	 */
	private void innerdrawRegion(Canvas canvas, Bitmap bitmap2, Rect drawSrc,
			RectF drawDest) {
		if (bitmap != null && hasLoaded)
		{
			Rect subRect = new Rect();
			subRect.left = 0;
			subRect.top = 0;
			subRect.right = drawSrc.width();
			subRect.bottom = drawSrc.height();
			canvas.drawBitmap(bitmap, subRect, drawDest, null);
		}
	}

	/**
	 * The zoom rect is always stored in drawScaleDestRect, but the page is drawn only when move is
	 * true.
	 */
	public void ZoomMoveTo(Canvas canvas, RectF zoomRect, boolean move) {
		drawScaleDestRect.left = zoomRect.left;
		drawScaleDestRect.top = zoomRect.top;
		drawScaleDestRect.right = zoomRect.right;
		drawScaleDestRect.bottom = zoomRect.bottom;
		if (move) {
			innerdraw(canvas, bitmap, drawSrcRect, drawScaleDestRect);
		}
	}

	/**
	 * Does its work only while hasCalced is false. With noLocation, the page is scaled to the
	 * screen width and locationRect is set to the origin at that size; otherwise the scale matches
	 * locationRect's current width, so the page keeps its place on screen. A 612-wide page on a
	 * 1080 screen gives a pagescale of about 1.765. It always returns 0.
	 */
	public int calcLandPage(PDFKitDocument reader, boolean noLocation) {
		if (!hasCalced) {
			this.reader = reader;
			matrixLeftTop.x = 0;
			matrixLeftTop.y = 0;
			var_scale = 1.0f;
			curScale = 1.0f;
			lastPageScale = 1.0f;
			// Selects this page on the reader before the size queries that follow.
			this.reader.gotoPage(page);
			if (noLocation) {
				// Clearing thumbLoaded makes the next loadThumbNail render the thumbnail again.
				thumbLoaded = false;
				pagescale = (float) PDFDrawManager.screenWidth
						/ (float) this.reader.getPageWidth();
			} else {
				pagescale = locationRect.width()
						/ (float) this.reader.getPageWidth();
			}
			float width = this.reader.getScaledPageWidth(pagescale);
			float height = this.reader.getScaledPageHeight(pagescale);
			imageRect.left = 0;
			imageRect.top = 0;
			imageRect.right = width;
			imageRect.bottom = height;
			if (noLocation) {
				locationRect.left = 0;
				locationRect.top = 0;
				locationRect.right = width;
				locationRect.bottom = height;
			}
			hasCalced = true;
			calcChildBlock();
		}
		
		return 0;
	}

	/**
	 * Rejects a zoom that would make the page wider than four screens. With locationRect 1080 wide
	 * and lastScale 1, zoom 4 gives 4320, which is accepted, while 4.5 gives 4860, which is
	 * rejected.
	 */
	public boolean canScale(float zoom) {
		zoom = locationRect.width() * zoom * lastScale;
		if (zoom > PDFDrawManager.screenWidth * 4) {
			return false;
		}
		return true;
	}

	/**
	 * Recycles the bitmap while holding its lock; a second call finds bitmap null and only clears
	 * hasLoaded.
	 */
	public void dispose() {
		hasLoaded = false;
		if (bitmap != null) {
			synchronized (bitmap) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	/**
	 * Visits up to 5x5 cells around matrixLeftTop, recomputes each child's screen rect, recycles
	 * children more than two screens away, and draws the ones on screen. The first on-screen child
	 * becomes the new matrixLeftTop, so the window follows scrolling. For example, matrixLeftTop
	 * (3,1) on a grid 4 columns wide and 6 rows high covers columns 1..3 and rows 0..3.
	 */
	public void drawLandPage(Canvas canvas) {
		boolean calcLeftTop = false;
		int matrixCalcLeft = Math.max(matrixLeftTop.x - WIDTH_BLOCK_MAX_SIZE, 0);
		int matrixCalcRight = Math.min(matrixLeftTop.x + WIDTH_BLOCK_MAX_SIZE,
				matrixColNumber - 1);
		int matrixCalcTop = Math
				.max(matrixLeftTop.y - HEIGHT_BLOCK_MAX_SIZE, 0);
		int matrixCalcBottom = Math.min(matrixLeftTop.y + HEIGHT_BLOCK_MAX_SIZE,
				matrixRowNumber - 1);
		for (int j = matrixCalcTop; j <= matrixCalcBottom; j++) {
			for (int i = matrixCalcLeft; i <= matrixCalcRight; i++) {
				int index = j * matrixColNumber + i;
				if (index < 0 || index >= listChildImage.size()) {
					continue;
				}
				PDFImage childImage = (PDFImage) listChildImage.get(index);
				Rect srcRect = childImage.getDrawSrcRect();
				RectF destRectF = new RectF((srcRect.left) * curScale
						+ locationRect.left, (srcRect.top) * curScale
						+ locationRect.top, srcRect.right * curScale
						+ locationRect.left, srcRect.bottom * curScale
						+ locationRect.top);
				childImage.setDrawRegionDestRect(destRectF);
				// Only the bitmap is released; the child stays in the grid and is loaded again
				// when it comes back in range.
				if (!isNeedLoad(destRectF)) {
					childImage.dispose();
					childImage.setNeedload(false);
				}
				if (isInScreen(destRectF)) {
					if (!calcLeftTop) {
						matrixLeftTop.x = childImage.matrix_x;
						matrixLeftTop.y = childImage.matrix_y;
						calcLeftTop = true;
					}
					drawChildLandRegion(canvas, childImage);
				}
			}
		}
	}

	/**
	 * Draws this child's own bitmap into drawRegionDestRect, or nothing if it is not loaded.
	 */
	public int drawLandRegion(Canvas canvas) {
		innerdrawRegion(canvas, bitmap, drawSrcRect, drawRegionDestRect);
		return 0;
	}

	/**
	 * Draws only once loaded, and records that it did so in hasDrawRegion.
	 */
	public int drawRegion(Canvas canvas) {
		if (hasLoaded) {
			hasDrawRegion = true;
			innerdraw(canvas, bitmap, drawSrcRect, drawRegionDestRect);
		}
		return 0;
	}

	/**
	 * Draws the page with its left edge at point.x during a page flip. Before the first load, or
	 * for page 0, it takes its size from drawOldRect. The vertical placement comes from
	 * PDFDrawUtil.scaleToScreen, while the horizontal edges are overwritten from point.x.
	 */
	public void flipMoveTo(Canvas canvas, final PointF point) {
		if ((loadcount == 0 || page == 0) && drawOldRect.right > 0) {
			drawSrcRect.left = (int) (drawOldRect.left);
			drawSrcRect.right = (int) (drawOldRect.right);
			drawSrcRect.top = (int) drawOldRect.top;
			drawSrcRect.bottom = (int) drawOldRect.bottom;
			currentPageWidth = drawSrcRect.width();
			currentPageHeight = drawSrcRect.height();
		}
		PDFDrawUtil.scaleToScreen(drawSrcRect, drawDestRect);
		drawDestRect.left = point.x;
		drawDestRect.right = drawDestRect.left + currentPageWidth;
		if (hasLoaded) {
			innerdraw(canvas, bitmap, drawSrcRect, drawDestRect);
			drawOtherInfo(canvas, drawDestRect);
		} else
		{
			drawBlankPage(canvas, drawDestRect);
		}
	}

	/** getter setter ***************************************** */
	public int getBaseheight() {
		return baseheight;
	}

	public float getBasescale() {
		return basescale;
	}

	public int getBasewidth() {
		return basewidth;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public float getCurScale() {
		return curScale;
	}

	public int getCurrentPageHeight() {
		return currentPageHeight;
	}

	public int getCurrentPageWidth() {
		return currentPageWidth;
	}

	public RectF getDrawBigRect() {
		return drawBigRect;
	}

	public RectF getDrawDestRect() {
		return drawDestRect;
	}

	public RectF getDrawRegionDestRect() {
		return drawRegionDestRect;
	}

	public RectF getDrawScaleDestRect() {
		return drawScaleDestRect;
	}

	public Rect getDrawSrcRect() {
		return drawSrcRect;
	}

	public RectF getImageRect() {
		return imageRect;
	}

	/**
	 * Page height on screen at the current zoom; the overload below uses a zoom given by the
	 * caller instead.
	 */
	public float getLandScaleHeight() {
		return locationRect.height() * curScale;
	}

	public float getLandScaleHeight(float zoom) {
		return locationRect.height() * zoom;
	}

	public RectF getLocationRect() {
		return locationRect;
	}

	public int getMatrix_x() {
		return matrix_x;
	}

	public int getMatrix_y() {
		return matrix_y;
	}

	public int getMatrixtype() {
		return matrixtype;
	}

	public int getPage() {
		return page;
	}

	public float getPagescale() {
		return pagescale;
	}

	public PDFImage getParent() {
		return parent;
	}

	public PDFKitDocument getReader() {
		return reader;
	}

	/**
	 * These queries require reader to be set, which happens only in load, calcLandPage,
	 * loadLandRegion or loadRegion.
	 */
	public float getRealScaleHeight(float zoom) {
		reader.gotoPage(page);
		return reader.getScaledPageHeight(zoom);
	}

	public float getRealScaleWidth(float zoom) {
		reader.gotoPage(page);
		return reader.getScaledPageWidth(zoom);
	}

	/**
	 * Tests against the icon rect from the last drawOtherInfo; before any draw the rect is empty,
	 * so this returns false.
	 */
	public boolean hitBookMark(float x, float y) {
		if (dstBookmarkRect.contains(x, y)) {
			return true;
		}
		return false;
	}

	public boolean isHasLoaded() {
		return hasLoaded;
	}

	/**
	 * Overlap test against the screen with strict bounds, so a rect whose right edge is exactly 0
	 * counts as off screen.
	 */
	public boolean isInScreen(RectF destRect) {
		if (destRect.right <= 0) {
			return false;
		}
		if (destRect.left >= PDFDrawManager.screenWidth) {
			return false;
		}
		if (destRect.top >= PDFDrawManager.screenHeight) {
			return false;
		}
		if (destRect.bottom <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Keeps rects within two screen sizes beyond each edge: with a 1080-wide screen, a rect whose
	 * right edge is at -2000 is kept and one at -2200 is dropped.
	 */
	public boolean isNeedLoad(RectF destRect) {
		if (destRect.right < -PDFDrawManager.screenWidth * 2) {
			return false;
		}
		if (destRect.left > PDFDrawManager.screenWidth * 2) {
			return false;
		}
		if (destRect.top > PDFDrawManager.screenHeight * 2) {
			return false;
		}
		if (destRect.bottom < -PDFDrawManager.screenHeight * 2) {
			return false;
		}
		return true;
	}

	public boolean isNeedload() {
		return needload;
	}

	/**
	 * Renders the whole page fitted to the screen. The page index returned by gotoPage replaces
	 * page. An OutOfMemoryError leaves hasLoaded false, so showPage draws a blank rect; other
	 * exceptions propagate to the caller.
	 */
	public int load(PDFKitDocument reader)
	{
		try {
			this.reader = reader;
			hasLoaded = false;
			page = this.reader.gotoPage(page);
			basewidth = this.reader.getPageWidth();
			baseheight = this.reader.getPageHeight();

			// The smaller ratio fits the page inside the screen: a 612x792 page on 1080x1920 gives
			// 1.765 and 2.424, so basescale is 1.765.
			float scalex = (float) PDFDrawManager.screenWidth / basewidth;
			float scaley = (float) PDFDrawManager.screenHeight / baseheight;
			if (scalex < scaley) {
				basescale = scalex;
			} else {
				basescale = scaley;
			}
			pagescale = basescale;
			currentPageWidth = reader.getScaledPageWidth(basescale);
			currentPageHeight = reader.getScaledPageHeight(basescale);
			drawSrcRect.left = 0;
			drawSrcRect.top = 0;
			drawSrcRect.right = currentPageWidth;
			drawSrcRect.bottom = currentPageHeight;

			// Centres the page with integer division; the result is stored in the shared
			// drawOldRect.
			drawOldRect.left = (PDFDrawManager.screenWidth - currentPageWidth) / 2;
			drawOldRect.right = drawOldRect.left + currentPageWidth;
			drawOldRect.top = (PDFDrawManager.screenHeight - currentPageHeight) / 2;
			drawOldRect.bottom = drawOldRect.top + currentPageHeight;
			try {
				if (bitmap != null) {
					dispose();
				}
				bitmap = Bitmap.createBitmap(currentPageWidth,
						currentPageHeight, Bitmap.Config.ARGB_8888);
				reader.drawPage(bitmap, this.basescale);
				hasLoaded = true;
			} catch (OutOfMemoryError e) {
				hasLoaded = false;
				Log.e(TAG, "out of memeory:" + e);
			}
			if (loadcount == 0) {
				loadcount = 1;
			}
		} catch (Exception e) {
			throw e;
		}
		return 0;
	}

	/**
	 * Renders the thumbnail first, then the 2x2 block at matrixLeftTop, then every other block
	 * within 4 cells that isNeedLoad accepts. Each on-screen block is painted straight onto the
	 * surface, and the listener hears about every block it visits.
	 */
	public void loadChildBlock(PDFKitDocument reader,
			OnPDFLoadStatusChangeListener listener) {
		int matrixCalcLeft = Math.max(matrixLeftTop.x - 4, 0);
		int matrixCalcRight = Math.min(matrixLeftTop.x + 4,
				matrixColNumber - 1);
		int matrixCalcTop = Math.max(matrixLeftTop.y - 4, 0);
		int matrixCalcBottom = Math.min(matrixLeftTop.y + 4, matrixRowNumber
				- 1);
		loadThumbNail(reader);
		// load the blocks at the visible top-left corner first
		for (int j = matrixLeftTop.y; j < matrixLeftTop.y
				+ HEIGHT_BLOCK_MAX_SIZE; j++) {
			for (int i = matrixLeftTop.x; i < matrixLeftTop.x
					+ WIDTH_BLOCK_MAX_SIZE; i++) {
				int index = j * matrixColNumber + i;
				if (index < 0 || index >= listChildImage.size()) {
					continue;
				}
				PDFImage childImage = (PDFImage) listChildImage.get(index);
				if (!childImage.hasLoaded) {
					childImage.loadLandRegion(reader);
				}
				Rect srcRect = childImage.getDrawSrcRect();
				// These screen rects add only the locationRect offset, without curScale, so they
				// agree with drawLandPage's rects only when curScale is 1.
				RectF destRectF = new RectF(srcRect.left + locationRect.left,
						srcRect.top + locationRect.top, srcRect.right
								+ locationRect.left, srcRect.bottom
								+ locationRect.top);
				childImage.setDrawRegionDestRect(destRectF);
				if (isInScreen(destRectF)) {
					SurfaceHolder holder = PDFDrawManager.getInstance()
							.getHolder();
					Canvas canvas = null;
					try {
						Rect rect = new Rect((int) destRectF.left,
								(int) destRectF.top, (int) destRectF.right,
								(int) destRectF.bottom);
						// Locks just this block's rect so only that area is repainted; the finally
						// clause posts whatever was drawn.
						canvas = holder.lockCanvas(rect);
						synchronized (holder) {
							if (canvas != null) {
								if (childImage.hasLoaded) {
									childImage.drawLandRegion(canvas);
								} else {
									drawChildLandRegion(canvas, childImage);
								}
							}
						}
					} finally {
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
					}
				}
				if (listener != null) {
					listener.onLandLoaded(childImage);
				}
			}
		}
		// then the surrounding blocks that are near enough to need loading
		for (int j = matrixCalcTop; j <= matrixCalcBottom; j++) {
			for (int i = matrixCalcLeft; i <= matrixCalcRight; i++) {
				// Cells handled in the first pass are skipped here.
				if (i >= matrixLeftTop.x
						&& i < matrixLeftTop.x + WIDTH_BLOCK_MAX_SIZE
						&& j >= matrixLeftTop.y
						&& j < matrixLeftTop.y + HEIGHT_BLOCK_MAX_SIZE) {
					continue;
				}
				int index = j * matrixColNumber + i;
				if (index < 0 || index >= listChildImage.size()) {
					continue;
				}
				PDFImage childImage = (PDFImage) listChildImage.get(index);
				Rect srcRect = childImage.getDrawSrcRect();
				RectF destRectF = new RectF(srcRect.left + locationRect.left,
						srcRect.top + locationRect.top, srcRect.right
								+ locationRect.left, srcRect.bottom
								+ locationRect.top);
				childImage.setDrawRegionDestRect(destRectF);
				if (isNeedLoad(destRectF)) {
					if (!childImage.hasLoaded) {
						childImage.loadLandRegion(reader);
					}
					RectF destRect = new RectF(srcRect.left + locationRect.left,
							srcRect.top + locationRect.top, srcRect.right
									+ locationRect.left, srcRect.bottom
									+ locationRect.top);
					childImage.setDrawRegionDestRect(destRect);
					if (isInScreen(destRect)) {
						SurfaceHolder holder = PDFDrawManager.getInstance()
								.getHolder();
						Canvas canvas = null;
						try {
							Rect rect = new Rect((int) destRect.left,
									(int) destRect.top, (int) destRect.right,
									(int) destRect.bottom);
							canvas = holder.lockCanvas(rect);
							synchronized (holder) {
								if (canvas != null) {
									if (childImage.hasLoaded) {
										childImage.drawLandRegion(canvas);
									} else {
										drawChildLandRegion(canvas, childImage);
									}
								}
							}
						} finally {
							if (canvas != null) {
								holder.unlockCanvasAndPost(canvas);
							}
						}
					}
					if (listener != null) {
						listener.onLandLoaded(childImage);
					}
				}
			}
		}
		System.gc();
	}

	/**
	 * Does nothing while the child is loaded or already loading. It renders drawSrcRect's region
	 * at pagescale into a bitmap of the same size. On failure, hasLoaded stays false but status
	 * ends as ST_LOADED, so a later call tries again. Only exceptions thrown outside the inner try
	 * reach the caller.
	 */
	public int loadLandRegion(PDFKitDocument reader) {
		try {
			if (!hasLoaded && status != PDFImage.ST_LOADING) {
				if (parent != null) {
					// A child left over from an earlier scale or page drops its stale bitmap
					// before rendering again.
					if (parent.pagescale != pagescale || parent.page != page) {
						dispose();
					}
				}
				status = PDFImage.ST_LOADING;
				this.reader = reader;
				hasLoaded = false;
				hasDrawRegion = false;
				page = this.reader.gotoPage(page);
				// draw to bitmap
				try {
					if (bitmap != null) {
						dispose();
					}
					bitmap = Bitmap.createBitmap(drawSrcRect.width(),
							drawSrcRect.height(), Bitmap.Config.ARGB_8888);
					if (bitmap != null) {
						reader.drawPageRegion(page, bitmap, drawSrcRect.left,
								drawSrcRect.top, drawSrcRect.right,
								drawSrcRect.bottom, pagescale);
						hasLoaded = true;
					}
					status = PDFImage.ST_LOADED;
				} catch (OutOfMemoryError e) {
					dispose();
				} catch (Exception e) {
					dispose();
				}
				status = PDFImage.ST_LOADED;
			}
		} catch (Exception e) {
			hasLoaded = false;
			throw e;
		}
		return 0;
	}

	/**
	 * Unlike loadLandRegion, this always renders again with no status or hasLoaded check, and it
	 * passes the original page index p to drawPageRegion.
	 */
	public int loadRegion(PDFKitDocument reader) {
		try {
			status = PDFImage.ST_LOADING;
			this.reader = reader;
			hasLoaded = false;
			hasDrawRegion = false;
			int p = page;
			page = this.reader.gotoPage(p);

			// draw to bitmap
			try {
				dispose();

				if (bitmap != null) {
					dispose();
				}
				bitmap = Bitmap.createBitmap(drawSrcRect.width(),
						drawSrcRect.height(), Bitmap.Config.ARGB_8888);

				if (bitmap != null) {
					reader.drawPageRegion(p, bitmap, drawSrcRect.left,
							drawSrcRect.top, drawSrcRect.right,
							drawSrcRect.bottom, pagescale);
					hasLoaded = true;
				}
			} catch (OutOfMemoryError e) {
				dispose();
			} catch (Exception e) {
				dispose();
			}

			status = PDFImage.ST_LOADED;
		} catch (Exception e) {
			throw e;
		}
		return 0;
	}

	/**
	 * Does nothing while thumbLoaded is true; an old thumbnail is recycled before a new one is
	 * rendered.
	 */
	public void loadThumbNail(PDFKitDocument reader) {
		synchronized (lockThumbLoad) {
			if (!thumbLoaded) {
				if (bitmapThumbNail != null) {
					thumbLoaded = false;
					bitmapThumbNail.recycle();
					bitmapThumbNail = null;
				}
				page = reader.gotoPage(page);
				// thumbnail is always 100 pixels wide
				float scale = (float) 100 / reader.getPageWidth();
				bitmapThumbNail = Bitmap.createBitmap(100,
						reader.getScaledPageHeight(scale),
						Bitmap.Config.ARGB_8888);
				reader.drawPage(bitmapThumbNail, scale);
				thumbLoaded = true;
			}
		}
	}

	/**
	 * Moves the page's top-left corner to (x, y) and keeps its size.
	 */
	public void moveTo(float x, float y) {
		float width = locationRect.width();
		float height = locationRect.height();
		locationRect.left = x;
		locationRect.top = y;
		locationRect.right = width + x;
		locationRect.bottom = height + y;
	}

	public void onDraw(Canvas canvas) {
	}

	/**
	 * Must be called before a zoom gesture, since zoomFrom measures from this snapshot.
	 */
	public void recordStatus() {
		lastMarkRect.left = locationRect.left;
		lastMarkRect.top = locationRect.top;
		lastMarkRect.right = locationRect.right;
		lastMarkRect.bottom = locationRect.bottom;
		lastScale = var_scale;
		lastPageScale = pagescale;
	}

	/**
	 * Centres drawDestRect on the screen; a size of zero falls back to the screen size, so the
	 * rect then fills the whole screen.
	 */
	public void restoreshow() {
		if (currentPageWidth == 0) {
			currentPageWidth = PDFDrawManager.screenWidth;
		}
		if (currentPageHeight == 0) {
			currentPageHeight = PDFDrawManager.screenHeight;
		}
		drawDestRect.left = (PDFDrawManager.screenWidth - currentPageWidth) / 2;
		drawDestRect.right = drawDestRect.left + currentPageWidth;
		drawDestRect.top = (PDFDrawManager.screenHeight - currentPageHeight) / 2;
		drawDestRect.bottom = drawDestRect.top + currentPageHeight;
	}

	public void setCurScale(float curScale) {
		this.curScale = curScale;
	}

	public void setDrawBigRect(RectF drawBigRect) {
		this.drawBigRect = drawBigRect;
	}

	public void setDrawDestRect(RectF drawDestRect) {
		this.drawDestRect = drawDestRect;
	}

	public void setDrawRegionDestRect(RectF drawRegionDestRect) {
		this.drawRegionDestRect = drawRegionDestRect;
	}

	public void setDrawScaleDestRect(RectF drawScaleDestRect) {
		this.drawScaleDestRect = drawScaleDestRect;
	}

	public void setDrawSrcRect(Rect drawSrcRect) {
		this.drawSrcRect = drawSrcRect;
	}

	public void setHasLoaded(boolean hasLoaded) {
		this.hasLoaded = hasLoaded;
	}

	public void setMatrix_x(int matrix_x) {
		this.matrix_x = matrix_x;
	}

	public void setMatrix_y(int matrix_y) {
		this.matrix_y = matrix_y;
	}

	public void setMatrixtype(int matrixtype) {
		this.matrixtype = matrixtype;
	}

	public void setNeedload(boolean needload) {
		this.needload = needload;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setPagescale(float pagescale) {
		this.pagescale = pagescale;
	}

	public void setParent(PDFImage parent) {
		this.parent = parent;
	}

	/**
	 * Stores scale in pagescale without rendering again and stretches the existing bitmap into
	 * destRect; showRealScalePage does the same.
	 */
	public int showNormalScalePage(Canvas canvas, RectF destRect, float scale) {
		drawScaleDestRect.left = destRect.left;
		drawScaleDestRect.top = destRect.top;
		drawScaleDestRect.right = destRect.right;
		drawScaleDestRect.bottom = destRect.bottom;
		this.pagescale = scale;
		innerdraw(canvas, bitmap, drawSrcRect, drawScaleDestRect);
		return 0;
	}

	/**
	 * When loaded, both destination rects are refreshed, pagescale goes back to basescale, and the
	 * first drawn rect is recorded in drawOldRect.
	 */
	public void showPage(Canvas canvas) {
		if (hasLoaded) {
			PDFDrawUtil.scaleToScreen(drawSrcRect, drawDestRect);
			PDFDrawUtil.scaleToScreen(drawSrcRect, drawScaleDestRect);
			pagescale = basescale;
			if (drawOldRect.right == 0) {
				drawOldRect.left = drawDestRect.left;
				drawOldRect.right = drawDestRect.right;
				drawOldRect.top = drawDestRect.top;
				drawOldRect.bottom = drawDestRect.bottom;
			}
			innerdraw(canvas, bitmap, drawSrcRect, drawDestRect);
			drawOtherInfo(canvas, drawDestRect);
		} else {
			// When not loaded, the blank placeholder reuses drawOldRect before the first load or
			// for page 0.
			if ((loadcount == 0 || page == 0) && drawOldRect.right > 0) {
				drawDestRect.left = drawOldRect.left;
				drawDestRect.right = drawOldRect.right;
				drawDestRect.top = drawOldRect.top;
				drawDestRect.bottom = drawOldRect.bottom;
			}
			drawBlankPage(canvas, drawDestRect);
		}
	}

	public int showRealScalePage(Canvas canvas, RectF destRect, float scale) {
		drawScaleDestRect.left = destRect.left;
		drawScaleDestRect.top = destRect.top;
		drawScaleDestRect.right = destRect.right;
		drawScaleDestRect.bottom = destRect.bottom;
		this.pagescale = scale;
		innerdraw(canvas, bitmap, drawSrcRect, drawScaleDestRect);
		return 0;
	}

	/**
	 * Each edge of lastMarkRect moves away from point by zoom times its distance, which amounts to
	 * point + (edge - point) * zoom. With point.x 500, left 100, right 1180 and zoom 2, left
	 * becomes -300 and right 1860, so a width of 1080 becomes 2160.
	 */
	public void zoomFrom(float zoom, PointF point) {
		curScale = zoom * lastScale;
		if (point.x > lastMarkRect.left) {
			locationRect.left = point.x
					- Math.abs(point.x - lastMarkRect.left) * zoom;
		} else {
			locationRect.left = point.x
					+ Math.abs(point.x - lastMarkRect.left) * zoom;
		}
		if (point.y > lastMarkRect.top) {
			locationRect.top = point.y
					- Math.abs(point.y - lastMarkRect.top) * zoom;
		} else {
			locationRect.top = point.y
					+ Math.abs(point.y - lastMarkRect.top) * zoom;
		}
		if (point.x > lastMarkRect.right) {
			locationRect.right = point.x
					- Math.abs(lastMarkRect.right - point.x) * zoom;
		} else {
			locationRect.right = point.x
					+ Math.abs(lastMarkRect.right - point.x) * zoom;
		}
		if (point.y > lastMarkRect.bottom) {
			locationRect.bottom = point.y
					- Math.abs(lastMarkRect.bottom - point.y) * zoom;
		} else {
			locationRect.bottom = point.y
					+ Math.abs(lastMarkRect.bottom - point.y) * zoom;
		}
	}
}
