/*
 * Renders PDF pages off the UI thread through one background worker and reports each result to a
 * single listener. Callers queue requests in imageList through notifyLoad, notifyLoadLand,
 * notifyZoom and notifyZoomBlock, then wake the worker through `lock`. run takes the head, renders
 * it according to its loadtype, stores it in the five-slot ring imageBuffer (slot page % 5), in
 * imageBufferZoom or in its zoom tile, notifies the listener, and only then removes it. init must
 * succeed first: the notify methods do nothing until hasInited is set, and init creates the ring
 * slots that most methods dereference. The class also splits zoomed pages into screen-sized tiles,
 * runs text search in ten-page batches and writes cover thumbnails.
 */
package com.veldero.reader.ui.widget.pdfview.wrapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.veldero.pdfkit.wrapper.PDFKitDocument;
import com.veldero.pdfkit.wrapper.SearchMatch;
import com.veldero.reader.data.SessionManager;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.CacheItem;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.ui.action.BookShelfActivity;
import com.veldero.reader.ui.action.PDFReadingActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PDFPreLoadManager extends Thread 
{	
	private static final String TAG = "PDFPreLoadManager";
	/**
	 * Created lazily by getInstance; because the constructor calls restart, creating it also
	 * starts the worker thread.
	 */
	private static PDFPreLoadManager _instance;
	
	/**
	 * Shared monitor: getInstance creates the instance under it, producers and setRunning notify
	 * on it, and run waits on it while the queue is empty.
	 */
	private static byte[] lock = new byte[1];
	
	private OnPDFLoadStatusChangeListener loadListener = null;
	
	private int currentPage;
	private float currentPageScale;
	private final int MAX_IMAGE_BUFFER = 5;
	/**
	 * Ring of page images where page p sits in slot p % 5, so pages 3 and 8 share slot 3 and
	 * loading one evicts the other.
	 */
	private PDFImage[] imageBuffer = new PDFImage[MAX_IMAGE_BUFFER];
	
	/**
	 * Pending render requests in FIFO order, guarded by synchronizing on the list itself; run
	 * removes the head only after rendering it.
	 */
	private List imageList = new ArrayList();	
	
	/**
	 * 当前页图片的左上方图片矩阵值
	 */
	private MatrixKey matrixLeftTop = new MatrixKey(0, 0);
	
	/**
	 * Size of the zoom tile matrix built by initZoomBlockArray; tile (x, y) is stored at index y *
	 * matrixColNumber + x of zoomBlockArray.
	 */
	private int matrixColNumber = 0;
	private int matrixRowNumber = 0;
	
	/**
	 * Holds the last finished LOADTYPE_ZOOM result; getScalePageImage returns it whatever page is
	 * passed.
	 */
	private PDFImage imageBufferZoom;
	private HashMap imageBufferRegionMatrix = new HashMap();
	
	/**
	 * Tiles of the current zoomed page in row-major order; render and dispose steps on tiles
	 * synchronize on this list.
	 */
	private ArrayList zoomBlockArray = new ArrayList();
	
	public void addListener(OnPDFLoadStatusChangeListener listener)
	{
		loadListener = listener;
	}
	
	public ArrayList getZoomBlockArray()
	{
		return zoomBlockArray;
	}
	
	private void notifyLoaded(PDFImage page) 
	{
		if (loadListener != null)
			loadListener.onLoaded(page);
	}
	
	private void notifyLandLoaded(PDFImage page) 
	{
		if (loadListener != null)
			loadListener.onLandLoaded(page);
	}
	
	private void notifyZoomed(PDFImage page) 
	{
		if (loadListener != null)
			loadListener.onZoomed(page);
	}
	
	private void notifyRegionZoomed(PDFImage page) 
	{
		if (loadListener != null)
			loadListener.onRegionZoomed(page);
	}
	
	public static void stopPreLoad()
	{
	}
	
	public static PDFPreLoadManager getInstance()
	{
		// The first call creates the instance here, which also starts the worker thread through
		// the constructor's restart call.
		synchronized(lock)
		{
			if(_instance == null)
			{
				_instance = new PDFPreLoadManager();
			}
			else
			{
				return _instance;
			}
		}
		return _instance;
	}
	
	/**
	 * 生成PDF封面
	 */
	public static int genLocalPdfCover(String pdfPath, String coverPath, int cw, int ch)
	{
		// Uses its own document, so the shared reader is not touched. The scale is the smaller of
		// the width and height ratios, so the page keeps its aspect and fits inside cw by ch: a
		// 600 by 800 page with a 300 by 300 target gives ratios 0.5 and 0.375, and 0.375 is used.
		// Any exception is printed; the return is 0 if it occurs before getPageCount runs,
		// otherwise the page count.
		int page = 0;
		try
			{
				PDFKitDocument doc = new PDFKitDocument();
				doc.openPdf(pdfPath);
				doc.gotoPage(1);
				page = doc.getPageCount();
				float baseScale = 0;
				
				int currentPageWidth = doc.getPageWidth();
				int currentPageHeight = doc.getPageHeight();
				
				baseScale = (float) cw / currentPageWidth;
				
				float bhscale = (float) ch / currentPageHeight;
				if (baseScale < bhscale) {
					baseScale = baseScale;
				} else {
					baseScale = bhscale;
				}
				currentPageWidth = doc.getScaledPageWidth(baseScale);
				currentPageHeight = doc.getScaledPageHeight(baseScale);
				Bitmap pageBitmap = Bitmap.createBitmap(currentPageWidth, currentPageHeight, Bitmap.Config.ARGB_8888);
				doc.drawPage(pageBitmap, baseScale);
				FileOutputStream fos = new FileOutputStream(coverPath);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				fos.write(baos.toByteArray());
				fos.flush();
				fos.close();
				doc.closeDocument();
				pageBitmap.recycle();
				System.gc();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return page;
	}
	
	private boolean isInit()
	{
		return hasInited;
	}
	
	public PDFImage getPageImage(int page)
	{
		// Pages are 1-based. The returned slot may hold a different page that maps to the same
		// index, so callers compare its getPage with the page they asked for.
		if (page <= 0 || page > getMaxPage())
			return null;
		
		return imageBuffer[page % MAX_IMAGE_BUFFER];
	}
	
	public PDFImage getScalePageImage(int page)
	{
		return imageBufferZoom;
	}
	
	public int getCurrentPage()
	{
		return currentPage;
	}
	
	public float getCurrentPageScale()
	{
		return currentPageScale;
	}
	
	public void setCurrentPage(int page)
	{
		this.currentPage = page;
	}
	
	public void setCurrentPageScale(float pscale)
	{
		this.currentPageScale = pscale;
	}
	
	public void loadLandPage(int page)
	{
		// Only pages within the reader's page count are forwarded to notifyLoadLand.
		if(page <= reader.getPageCount() && page > 0)
		{
			notifyLoadLand(page);
		}
	}
	
	public void notifyLoad(int page)
	{
		if(!isInit())
		{
			return;
		}
		
		if(reader.getPageCount() < page || page <= 0)
		{
			return;
		}
				
		boolean hasExist = false;
		
		// Returns early when any slot already holds this page fully loaded. Without init the slots
		// are null, which is why the isInit check comes first.
		if(imageBuffer != null)
		{
			for (int i = 0; i < imageBuffer.length; i++) 
			{
				if (imageBuffer[i].getPage() == page && imageBuffer[i].isHasLoaded())
				{
					//如果imageBuffer中有数据，不执行
					return;
				}
			}	
		}
		synchronized(imageList)
		{	
			// A page already waiting in the queue is not queued again.
			for (int i = 0; i < imageList.size(); i++) 
			{					
				if (((PDFImage)imageList.get(i)).getPage() == page)
				{					
					hasExist = true;
					break;
				}
			}
			
			if (!hasExist) 
			{	
				// Evicts the slot's current image now and marks it unloaded, so the loaded check
				// above fails until run stores the new image in this slot.
				PDFImage curPage = imageBuffer[page % MAX_IMAGE_BUFFER];
				
				//加入imageBuffer采用下标访问，故需要清除原图像的数据，方便manager的图像数据回收
				curPage.dispose();
				curPage.setHasLoaded(false);
				
				PDFImage pi = new PDFImage(page);
				pi.loadtype = PDFImage.LOADTYPE_LOAD;
				imageList.add(pi);
			} 
		}
		
		// Wakes run if it is blocked in lock.wait on an empty queue.
		synchronized (lock) 
		{
			lock.notify();
		}
	}
	
	public void notifyLoadLand(int page)
	{
		if(!isInit())
		{
			return;
		}
		
		if(reader.getPageCount() < page || page <= 0)
		{
			return;
		}
		
		// Unlike notifyLoad, this queues the existing slot object rather than a new PDFImage. run
		// then loads child blocks for whatever page that slot holds, which calcLandPage and
		// drawLandPage set.
		synchronized(imageList)
		{	
			boolean hasExist = false;
			for (int i = 0; i < imageList.size(); i++) 
			{					
				if (((PDFImage)imageList.get(i)).getPage() == page)
				{
					hasExist = true;
					break;
				}
			}
			if (!hasExist) 
			{	
				PDFImage curPage = imageBuffer[page % MAX_IMAGE_BUFFER];
				
				if(!imageList.contains(curPage))
				{
					curPage.loadtype = PDFImage.LOADTYPE_LAND_LOAD;
					imageList.add(curPage);
				}
			} 
		}
		
		synchronized (lock)
		{
			lock.notify();
		}
	}
	
	public void notifyZoom(int page,float scale)
	{
		// Zoom requests are never deduplicated: every call queues a new image with its scale.
		// Because run handles them in order, the last one to finish becomes imageBufferZoom.
		synchronized(this)
		{
			if(!isInit())
			{
				return;
			}
			
			if(reader.getPageCount() < page || page <= 0)
			{
				return;
			}
			Log.e(TAG, "notifyZoom:**********************" + page);
			synchronized(imageList)
			{	
				PDFImage pi = new PDFImage(page);
				pi.loadtype = PDFImage.LOADTYPE_ZOOM;
				pi.setPagescale(scale);		
				imageList.add(pi);
			}
			
			Log.e(TAG, "************** lock notify");
			synchronized (lock)
			{
				lock.notify();
			}
		}
	}
	
	public void notifyZoomBlock(float scale,RectF canvasRect)
	{
		// Drops every pending request, including whole-page loads, so the worker spends its time
		// on tiles near the current view.
		synchronized(imageList)
		{	
			imageList.clear();
		}
		
		//获取分块数据
		int startX = Math.max(matrixLeftTop.x - 2, 0);
		int endX = Math.min(matrixLeftTop.x + 3, matrixColNumber);
		int startY = Math.max(matrixLeftTop.y - 2, 0);
		int endY = Math.min(matrixLeftTop.y + 6, matrixRowNumber);
		boolean hasFindData = false;
		
		for(int i = startX; i <= endX; i++)
		{
			for(int j = startY; j <= endY; j++)
			{
				/* (共matrixColNumber列)*/
				int index = j * matrixColNumber + i;
				if(index >= 0 && index < zoomBlockArray.size())
				{
					PDFImage pi = (PDFImage)zoomBlockArray.get(index);
					RectF r = pi.getDrawRegionDestRect();
					pi.setPagescale(scale);
					// A tile entirely off screen is disposed and not queued. The first visible
					// tile in scan order, which goes column by column, becomes the new
					// matrixLeftTop.
					if ((r.right < 0 || r.left > PDFDrawManager.screenWidth
							|| r.top > PDFDrawManager.screenHeight || r.bottom < 0)) 
					{
						//回收块
						synchronized (zoomBlockArray)
						{
							pi.dispose();
						}
						pi.setNeedload(false);
					} 
					else 
					{						
						if(hasFindData == false)
						{
							hasFindData = true;
							
							matrixLeftTop.x = pi.getMatrix_x();
							matrixLeftTop.y = pi.getMatrix_y();	
						}
							
						// Only visible tiles without a bitmap are queued, as region loads.
						if(!pi.isHasLoaded())
						{
							pi.setNeedload(true);
							pi.loadtype = PDFImage.LOADTYPE_REGION;
							synchronized(imageList)
							{
								imageList.add(pi);
							}
						}
					}
				}
			}
		}
		
		synchronized (lock)
		{
			lock.notify();
		}
	}	
			
	/**
	 * 根据当前位置的点，为左上角初始值，以此截取坐标窗口
	 */
	public void initZoomBlockArray(int page,RectF r)
	{
		// Splits r into tiles one screen wide and half a screen tall, starting at r's top-left.
		// For example, a 1000 by 1500 r on a 480 by 800 screen gives 400-high tiles: columns start
		// at j = 0, 480 and 960, rows at i = 0, 400, 800 and 1200, so the matrix is 3 by 4. Tiles
		// are appended; zoomBlockArray is emptied by disposeZoomBlockArray and freeMemeory, not
		// here.
		int w = (int)r.width();
		int h = (int)r.height();
		
		int screen_w = PDFDrawManager.screenWidth;
		int screen_h = PDFDrawManager.screenHeight/2;
		boolean findData = false;
		int x_num = 0,y_num = 0;
		boolean finish = false;
		
		for(int i = 0; i <= h; i += screen_h)
		{
			x_num = 0;
			for(int j = 0; j <= w; j += screen_w)
			{
				PDFImage pi = new PDFImage(page);
				RectF f = new RectF();
				
				f.left = r.left + j;
				f.top = r.top + i;
				// Edge tiles are clipped to r: the last row starts at 1200, and 1200 + 400 >=
				// 1500, so its bottom is r.bottom.
				f.bottom = (i + screen_h) >= h?r.bottom:(f.top + screen_h);
				f.right = (j + screen_w) >= w?r.right:(f.left + screen_w);
				pi.setDrawRegionDestRect(f);
				
				Rect sr = new Rect();
				// The source rect is the tile's offset inside r, which is the part of the full
				// scaled page it shows.
				sr.left = (int)(f.left - r.left);
				sr.top = (int)(f.top - r.top);
				sr.right = (int)(f.right - r.left);
				sr.bottom = (int)(f.bottom - r.top);
				pi.setDrawSrcRect(sr);
				
				pi.setDrawBigRect(r);
				
				pi.setMatrix_x(x_num);
				pi.setMatrix_y(y_num);
				
				pi.setNeedload(false);
				
				zoomBlockArray.add(pi);
				
				//验证当前窗口范围，作为展示图片
				if(!(f.right < 0||f.left > PDFDrawManager.screenWidth
						|| f.top > PDFDrawManager.screenHeight || f.bottom < 0) && !findData) 
				{
					//获取屏幕显示的左上点坐标
					matrixLeftTop.x = x_num;
					matrixLeftTop.y = y_num;
					
					findData = true;				
				}
				
				x_num++;
				// Columns are counted during the first row only; every row has the same count
				// because w does not change.
				if(i == 0)
				{
					matrixColNumber = x_num;
				}
			}
			
			y_num++;			
			matrixRowNumber = y_num;
			
			if(finish)
				break;
			
			if(i > h && !finish)
			{
				finish = true;
				i = h;				
			}
		}
	}
		
	/**
	 * Shared by every render in run, by the layout methods called from other threads and by
	 * search.
	 */
	private PDFKitDocument reader = new PDFKitDocument();
	private Book book;
	private String searchKey = "";
	private ArrayList searchList = new ArrayList();
	/**
	 * Last page covered by search so far; searchNext continues from the page after it.
	 */
	private int searchEndPage = 1;
	private static final int SEARCH_PAGES = 10;
	private int currentSearchSelectIndex = 0;
	private int maxPage = 0;
	private boolean hasInited = false;
	
	private PointF lastLandLoc = new PointF();
	private PointF lastLoc = new PointF();
	
	private boolean running = false;
	
	/**
	 * Worker state: restart calls start only while action is DIE, run sets SLEEP when it begins,
	 * and setRunning(false) sets DIE.
	 */
	private final int SLEEP = 0;
	private final int DIE = 1;
	private final int RUN = 2;
	private int action = DIE;
	private int hasLoadCount = 0,hasZoomCount = 0;
	
	private PDFPreLoadManager()
	{
		restart();
	}
		
	public void setLandMovePoint(float x,float y)
	{
		lastLandLoc.x = x;
		lastLandLoc.y = y;
	}
	
	public void setMovePoint(float x,float y)
	{
		lastLoc.x = x;
		lastLoc.y = y;
	}
	
	/**
	 * 据移动位置信息，调整zoomblockArray的图片坐标
	 */
	public void adjustZoomBlockArray(PointF p1,PointF p2)
	{
		// p2 - p1 is the total drag since the gesture began, and lastLoc holds the total already
		// applied, so each tile moves only by the difference. For example, totals of 30 then 50
		// move the tiles by 30 and then by 20. setMovePoint(0, 0) therefore makes a new gesture
		// start from zero.
		float moveX = p2.x - p1.x;
		float moveY = p2.y - p1.y;
		
		int index = matrixLeftTop.x + matrixLeftTop.y * matrixColNumber;
		
		if(index >= 0 && index < zoomBlockArray.size())
		{
			zoomBlockArray.get(index);
		}
		
		for(int i = 0; i < zoomBlockArray.size(); i++)
		{
			PDFImage pi = (PDFImage)zoomBlockArray.get(i);
			
			pi.getDrawRegionDestRect().left += moveX - lastLoc.x;
			pi.getDrawRegionDestRect().top += moveY - lastLoc.y;
			
			pi.getDrawRegionDestRect().right += moveX - lastLoc.x;
			pi.getDrawRegionDestRect().bottom += moveY - lastLoc.y;
		}
		
		setMovePoint(moveX, moveY);
	}
	
	public void adjustLandLocal(final int currentPage,PointF p1,PointF p2)
	{
		// Only vertical drag is applied, as a change in total y like adjustZoomBlockArray. The
		// next page's rect is then placed 5 px below the current one and keeps its height.
		float moveY = p2.y - p1.y;
		
		PDFImage cpage = imageBuffer[currentPage % MAX_IMAGE_BUFFER];
		
		cpage.getDrawDestRect().left += 0 - lastLandLoc.x;
		cpage.getDrawDestRect().top += moveY - lastLandLoc.y;
		
		PDFImage ppage = imageBuffer[(currentPage + 1) % MAX_IMAGE_BUFFER];
		
		float height = ppage.getDrawDestRect().height();
		ppage.getDrawDestRect().top = cpage.getDrawDestRect().bottom + 5;
		ppage.getDrawDestRect().bottom = ppage.getDrawDestRect().top + height;		
		
		setLandMovePoint(0, moveY);
	}
	
	public void drawLandPage(Canvas canvas, final int page)
	{
		if((reader.getPageCount() < page || page <= 0))
		{
			return;
		}
		
		PDFImage cpage = imageBuffer[page % MAX_IMAGE_BUFFER];
		
		//判断是否过期
		if(cpage.getPage() != page)
		{
			cpage.hasCalced = false;
			cpage.thumbLoaded = false;
			cpage.setPage(page);
			cpage.calcLandPage(reader,true);
		}
		
		cpage.drawLandPage(canvas);		
	}
	
	
	public void calcLandPage(final int page,boolean needSetLand)
	{
		if((reader.getPageCount() < page || page <= 0))
		{
			return;
		}		
		
		PDFImage cpage = imageBuffer[page % MAX_IMAGE_BUFFER];
		
		//判断是否过期
		if(cpage.getPage() != page)
		{
			cpage.hasCalced = false;
			cpage.thumbLoaded = false;
			cpage.setPage(page);			
		}		
		
		
		if(needSetLand)
		{
			//如果需要切换landscape就不需要Cache
			cpage.hasCalced = false;
			cpage.calcLandPage(reader,false);
		}
		else
		{
			cpage.calcLandPage(reader,true);
		}
	}
	
	public void freeMemeory()
	{
		//回收block
		for (int i = 0; i < zoomBlockArray.size(); i++) {
			((PDFImage) zoomBlockArray.get(i)).dispose();
			((PDFImage) zoomBlockArray.get(i)).setHasLoaded(false);
		}
		zoomBlockArray.clear();
		
		for(int i = 0; i < imageBuffer.length; i++)
		{
			imageBuffer[i].dispose();
			imageBuffer[i].setHasLoaded(false);
		}
	}
	
	public void disposeZoomBlockArray(int adjunctPage)
	{
		if(!hasInited)
		{
			return;
		}
		synchronized (zoomBlockArray)
		{
			for (int i = 0; i < zoomBlockArray.size(); i++) 
			{
				((PDFImage) zoomBlockArray.get(i)).dispose();
				((PDFImage) zoomBlockArray.get(i)).setHasLoaded(false);
			}
			
			zoomBlockArray.clear();			
		}
		//释放除当前页及其相邻页以外的页面
		synchronized (imageBuffer)
		{
			// Keeps only adjunctPage and its two neighbours; for page 7 those are pages 6, 7 and 8
			// in slots 1, 2 and 3.
			for(int i = 0; i < imageBuffer.length; i++)
			{
				if(imageBuffer[i].getPage() != adjunctPage
						&& imageBuffer[i].getPage() != adjunctPage + 1
						&& imageBuffer[i].getPage() != adjunctPage - 1)
				{				
					imageBuffer[i].dispose();
					imageBuffer[i].setHasLoaded(false);
				}
			}
		}
		
	}
	
	public Book getBook() {
		return book;
	}
	
	public PDFKitDocument getReader()
	{
		return reader;
	}
	
	public synchronized boolean init(Book book, int startPage)
	{
		boolean opened = true;
		try 
		{
			this.book = book;
			UserSession session = UserSession.getInstance();
			CacheItem item = SessionManager.getInstance()
					.getDeviceInfo();
			// Version 2 books are opened as a plain file at the extraInfo path. Other versions are
			// opened as a DRM file in the download directory, using the device key and the user id
			// hash.
			if (book.getVersion() == 2) {
				reader.openPdf(book.getExtraInfo());
			} 
			else 
			{
				int bookshelf_type = BookShelfActivity.bookshelf_type;
				reader.openDrmPdf(ReaderHelper.getDownloadDir().getPath() + "/"
						+ book.getBfmFileName(), item.getKey(), session.getMd5UserId());
			}
			this.currentPage = startPage;
			maxPage = reader.getPageCount();
			
			hasInited = true;
		} catch (Exception e) 
		{
			hasInited = false;
			e.printStackTrace();
			Log.e("PDFPreLoadManager", "+++++:PDFPreLoadMgr error can't open file!");
			opened = false;
		}
		
		// Runs even when opening fails, so ring slots and imageBufferZoom are never null after
		// init; placeholder page 0 matches no real page.
		for(int i = 0; i < MAX_IMAGE_BUFFER; i++)
		{
			imageBuffer[i] = new PDFImage(0);
		}
		imageBufferZoom = new PDFImage(0);
		
		return opened;
	}
	
	public MatrixKey getMatrixLeftTop() {
		return matrixLeftTop;
	}
	

	public int getMatrixRowNumber() {
		return matrixRowNumber;
	}
	
	public int getMatrixColNumber() {
		return matrixColNumber;
	}
	
	public int getMaxPage() {
		return maxPage;
	}
	
	public boolean isHasInited() {
		return hasInited;
	}
	
	public String getCurrrentSearchKey()
	{
		return this.searchKey;
	}
	
	public void searchData(String searchKey)
	{
		// Searching the same key again keeps the existing results. A new key searches the first
		// SEARCH_PAGES pages; searchNext appends the matches of the following ones.
		if(!this.searchKey.equals(searchKey))
		{
			this.searchKey = searchKey;
			searchList.clear();
			searchEndPage = SEARCH_PAGES;
			// A new key searches pages 1 to 10. Each match gets its chapter title as context and
			// the key's length as its length.
			ArrayList tmpList = (ArrayList) reader.searchText(searchKey, true, 1, searchEndPage);
			Iterator itr = tmpList.iterator();
			SearchMatch m = null;
			while(itr.hasNext())
			{
				m = (SearchMatch)itr.next();
				m.context = PDFReadingActivity.activity.getChapterTitelByPage(m.page);
				
				m.length = this.searchKey.length();
				searchList.add(m);
			}
		}
	}
	
	public ArrayList getSearchList()
	{
		return searchList;
	}
	
	public void searchNext()
	{
		// Searches the next ten pages; after the first batch that is pages 11 to 20, and
		// searchEndPage becomes 20.
		ArrayList tmpList = (ArrayList) reader.searchText(searchKey,false, searchEndPage + 1, searchEndPage + SEARCH_PAGES);
		searchEndPage += SEARCH_PAGES;
		Iterator itr = tmpList.iterator();
		SearchMatch m = null;
		while(itr.hasNext())
		{
			m = (SearchMatch)itr.next();
			m.context = PDFReadingActivity.activity.getChapterTitelByPage(m.page);
			
			m.length = searchKey.length();
			searchList.add(m);
		}
	}
	
	public void restart()
	{
		// Thread.start may be called only once per Thread object, so start is called only from the
		// DIE state; otherwise running is just set to true.
		if(action == DIE)
		{
			this.setPriority(Thread.MIN_PRIORITY);
			setRunning(true);
			super.start();
		}
		else
		{
			setRunning(true);
		}
	}
	
	public void destroy()
	{
		boolean retry = true;
		// setRunning(false) sets DIE and wakes the worker, and join then waits for run to return,
		// retrying if interrupted.
		setRunning(false);
		while(retry)
		{
			try
			{
				join();
				retry = false;
			}
			catch (InterruptedException e)
			{
				// retry until the worker thread has ended
			}
		}
	}
	
	public void setRunning(boolean value)
	{
		running = value;
		if(!running)
		{
			synchronized(lock)
			{
				action = DIE;
				lock.notify();
			}
		}
	}
	
	public void run()
	{
		action = SLEEP;
		while (action != DIE) 
		{
			// This unlocked size check only decides whether to sleep. It is repeated under `lock`,
			// which producers and setRunning take to notify, so a request or DIE that comes
			// before the wait is not missed. `continue` re-tests `action`, so DIE ends the loop.
			if(imageList.size() == 0)
			{
				synchronized (lock)
				{
					try 
					{
						if(imageList.size() == 0 && action != DIE)
							lock.wait();					
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			}
			
			PDFImage curPage = null;
			synchronized(imageList)
			{
				if(imageList.size() == 0)
				{
					continue;
				}
			
				// The head is only peeked here and is removed after loading, by itself, as
				// notifyZoomBlock may clear and refill the queue meanwhile. While it loads, the
				// duplicate checks in notifyLoad and notifyLoadLand still see that page as queued.
				curPage = (PDFImage)imageList.get(0);
			}
			
			if(curPage != null)
			{
				// loadtype 1: whole page, 2: zoomed page, 3: zoomed region block, 4: landscape child
				// blocks
				try 
				{
					if(curPage.loadtype == PDFImage.LOADTYPE_LOAD)
					{
						// The loaded image replaces the ring slot for its page. The listener is
						// called on this worker thread.
						curPage.load(reader);						
						
						int index = curPage.getPage() % MAX_IMAGE_BUFFER;
						synchronized (imageBuffer)
						{
							imageBuffer[index] = curPage;	
						}
						
						notifyLoaded(imageBuffer[index]);
					}
					else if(curPage.loadtype == PDFImage.LOADTYPE_ZOOM)
					{
						curPage.load(reader);
						imageBufferZoom = curPage;
						notifyZoomed(imageBufferZoom);
					}
					else if(curPage.loadtype == PDFImage.LOADTYPE_REGION)
					{
						synchronized (zoomBlockArray) 
						{							
							// Holding zoomBlockArray keeps notifyZoomBlock and
							// disposeZoomBlockArray from disposing the tile while it renders.
							curPage.loadRegion(reader);
						}					
						
						notifyRegionZoomed(curPage);
					}
					
					else if(curPage.loadtype == PDFImage.LOADTYPE_LAND_LOAD)
					{
						int index = curPage.getPage() % MAX_IMAGE_BUFFER;
						imageBuffer[index].loadChildBlock(reader,loadListener);
						notifyLandLoaded(imageBuffer[index]);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			// Exceptions above are only printed, so a failing request is still removed and does
			// not block the queue. If notifyZoomBlock cleared the queue meanwhile, curPage is no
			// longer there and nothing is removed.
			synchronized(imageList)
			{
				if(imageList.size() != 0)
				{
					imageList.remove(curPage);					
				}
			}
		}
	}
}
