/*
 * Keeps one shared pool of ARGB_8888 bitmaps that page regions are rendered into, indexed by
 * sequence number, by a "width:height" key and in one list of every block. require runs under the
 * shared static lock and tries these sources in order: an idle block of the same size, then the
 * oldest entry of the idle queue rebuilt to the new size, then (only once the byte total is over
 * the cap) the least recently updated block whose owner no longer needs loading, and last a new
 * block while under the cap. It then draws the page region when the bitmap content is new or
 * stale. release marks a block idle and queues its number. purge wakes a background thread that
 * runs freeMemeory under the same lock. CacheBlock adds and subtracts its own bitmap bytes in the
 * manager's totalMemorySize.
 */
package com.veldero.reader.ui.widget.pdfview.wrapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.veldero.pdfkit.wrapper.PDFKitDocument;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ImageCacheManager {

	private static String TAG = "ImageCacheManager";

	/**
	 * Cap in bytes (18,874,368). New blocks are created while the total is below it, so the last
	 * one can overshoot: two 1080x1920 blocks total 16,588,800, a third is still made and the
	 * total reaches 24,883,200.
	 */
	private static int BITMAP_BUFFER_MAX = 18 * 1024 * 1024;

	private static ImageCacheManager instance;

	private CacheMangerThread cacheMangerThread;

	/**
	 * Shared monitor for singleton creation, the whole body of require and the purge run on the
	 * background thread; get, release and freeMemeory take no lock themselves.
	 */
	private static byte[] lock = new byte[1];

	/**
	 * 序列号
	 */
	static int SEQ_CACHE_SEQ_NO = 0;


	/**
	 * 缓存池(通过序列号查找)
	 */
	private static HashMap mapCache;

	/**
	 * 缓存池(通过Key查找)
	 */
	private static HashMap mapCacheQuick;
	
	/**
	 * 全部的缓存块
	 */
	private static ArrayList listCacheAll;
	
	/**
	 * 空闲缓存
	 */
	private Queue queueIDLE;
	
	/**
	 * 申请的总缓存大小
	 */
	int totalMemorySize;
	
	/**
	 * Collects each width:height key once, space-separated, when its list is first created;
	 * freeMemeory resets it to empty.
	 */
	private String strKeyAll = "";

	private ImageCacheManager() {
		init();
	}

	/**
	 * The first call builds the instance, which starts the purge thread; later calls return the
	 * same object.
	 */
	public static ImageCacheManager getInstance() {
		synchronized (lock) {
			if (instance != null)
				return instance;
			else
				instance = new ImageCacheManager();
		}
		return instance;
	}

	/**
	 * 初始化缓冲池
	 */
	private void init() {
		// The thread starts before the collections exist, but it only waits until notifyPurge, so
		// it touches them only after a purge request.
		cacheMangerThread = new CacheMangerThread();
		cacheMangerThread.start();
		mapCache = new HashMap();
		listCacheAll = new ArrayList();
		mapCacheQuick = new HashMap();
		queueIDLE = new ConcurrentLinkedQueue();
	}

	/**
	 * 回收缓冲池
	 */
	public void freeMemeory() {
		// mapCache holds every block ever created, so every bitmap is recycled; a failure on one
		// block is printed and the loop goes on to the next.
		Set set = mapCache.entrySet();
		Iterator iter = set.iterator();
		Map.Entry entry;
		while (iter.hasNext()) {
			try {
				entry = (Map.Entry) iter.next();
				CacheBlock cacheBlock = (CacheBlock) entry.getValue();
				cacheBlock.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Numbering restarts at 0, so sequence numbers from before a purge can match new,
		// unrelated blocks.
		SEQ_CACHE_SEQ_NO = 0;
		strKeyAll = "";
		totalMemorySize = 0;
		listCacheAll.clear();
		mapCache.clear();
		mapCacheQuick.clear();
		queueIDLE.clear();
	}

	/**
	 * 得到缓冲中的CacheBlock
	 */
	public CacheBlock get(int seqNo) {
		// Returns null for an unknown number, and for every number after freeMemeory.
		if (mapCache.containsKey(seqNo)) {
			return (CacheBlock) mapCache.get(seqNo);
		}
		return null;
	}
	
	/**
	 * 启动异步线程回收缓冲池
	 */
	public void purge() {
		// Returns at once; the pool is cleared later on the thread under lock, so it never runs in
		// the middle of require.
		cacheMangerThread.notifyPurge();
	}

	/**
	 * 重新初始化缓存
	 */
	public void reinit() {
		freeMemeory();
		init();
	}
	
	/**
	 * 置CacheBlock为空闲状态
	 */
	public void release(int seqNo) {
		// Unknown numbers are ignored; the contains check keeps a number from being queued twice.
		if (mapCache.containsKey(seqNo)) {
			CacheBlock cacheBlock = (CacheBlock) mapCache.get(seqNo);
			cacheBlock.release();
			if(!queueIDLE.contains(cacheBlock.getSeqNo())){
				queueIDLE.offer(cacheBlock.getSeqNo());
			}			
		}
	}

	/**
	 * 申请页面图片渲染的Bitmap内存块
	 */
	public CacheBlock require(PDFKitDocument pdfDoc, int pageIndex,
			String specialFlag, Object refObj, Rect rect, float zoom,
			boolean async) {
		// isDraw marks a bitmap whose content does not match the requested page region, so it must
		// be rendered before returning.
		boolean isDraw = false;
		CacheBlock cacheBlock = null;
		int width = rect.width();
		int height = rect.height();
		synchronized (lock) {
			// When refObj is present and needs no load, nothing is looked up or drawn and null is
			// returned.
			if (refObj == null
					|| ((PDFImageView.ImageBlock) refObj).isNeedLoad()) {
				// Size key, e.g. a 512x256 rect gives "512:256".
				String key = width + ":" + height;
				ArrayList listBlock = null;
				if(mapCacheQuick.containsKey(key)){
					listBlock = (ArrayList) mapCacheQuick.get(key);
					Iterator iterator = listBlock.iterator();
					while (iterator.hasNext()) {
						CacheBlock block = (CacheBlock) iterator.next();
						// Only an idle block of exactly this size is taken, and it now belongs to
						// refObj. isDraw is set only when its specialFlag differs.
						if (block.status == CacheBlock.CACHE_STATUS_IDLE
								&& block.getHeight() == height
								&& block.getWidth() == width) {
							// 找到大小合适的块返回
							cacheBlock = block;
							cacheBlock.require();
							cacheBlock.setRefObj(refObj);
							if (!block.getSpecialFlag().equals(specialFlag)) {
								block.setSpecialFlag(specialFlag);
								isDraw = true;
							}
							break;
						}
					}
				}				
				// 从空闲队列中取块重用
				if (cacheBlock == null) {
					// The polled block may be any size; it is taken out of its old size list, gets
					// a new bitmap through reuse and joins the list for the requested size,
					// keeping its number and its place in mapCache and listCacheAll.
					if (queueIDLE.size() > 0) {						
						int seqno = (Integer)queueIDLE.poll();
						cacheBlock = (CacheBlock) mapCache.get(seqno);
						String keyRemove = cacheBlock.getWidth() + ":"
								+ cacheBlock.getHeight();
						ArrayList listBlockRemove = (ArrayList) mapCacheQuick
								.get(keyRemove);
						if (listBlockRemove != null) {
							listBlockRemove.remove(cacheBlock);
						}
						isDraw = true;
						// 重利用Block
						cacheBlock.reuse(specialFlag, refObj, width, height);
						if (mapCacheQuick.containsKey(key)) {
							listBlock = (ArrayList) mapCacheQuick.get(key);
							listBlock.add(cacheBlock);
						} else {
							listBlock = new ArrayList();
							listBlock.add(cacheBlock);
							strKeyAll += " " + key;
							mapCacheQuick.put(key, listBlock);
						}												
					}					
				}
				
				// 如果空闲缓存中没有合适的块可以重用，且总缓存达到最大图片内存限制
				if (cacheBlock == null && totalMemorySize > BITMAP_BUFFER_MAX) {
					//按照更新时间排序
					Collections.sort(listCacheAll, new Comparator() {
						// Ascending updateDate, so the least recently required or reused block
						// comes first.
						public int compare(Object object1, Object object2) {
							CacheBlock cb1 = (CacheBlock) object1;
							CacheBlock cb2 = (CacheBlock) object2;
							return (int) (cb1.getUpdateDate() - cb2
									.getUpdateDate());
						}
					});					
					//卸载最久没有更新的且没有被使用的CacheBlock
					Iterator iterator = listCacheAll.iterator();
					while (iterator.hasNext()) {
						CacheBlock block = (CacheBlock) iterator.next();
						// A block without a refObj counts as needed, as it does at the top of
						// require, and is never taken.
						if(block.getRefObj() != null && !((PDFImageView.ImageBlock) block.getRefObj()).isNeedLoad()){
							cacheBlock = block;
							break;
						}					
					}
					
					// Both sides are milliseconds derived from nanoTime. The block is reused only
					// if it was last updated more than 1000 ms ago; otherwise none is handed out.
					if (cacheBlock != null
							&& Math.abs(cacheBlock.getUpdateDate()
									- System.nanoTime() / 1000000) > 1000) {
						String keyRemove = cacheBlock.getWidth() + ":"
								+ cacheBlock.getHeight();
						ArrayList listBlockRemove = (ArrayList) mapCacheQuick
								.get(keyRemove);
						if (listBlockRemove != null) {
							listBlockRemove.remove(cacheBlock);
						}
						isDraw = true;
						// 重利用Block
						cacheBlock.reuse(specialFlag, refObj, width, height);
						if (mapCacheQuick.containsKey(key)) {
							listBlock = (ArrayList) mapCacheQuick.get(key);
							listBlock.add(cacheBlock);
						} else {
							listBlock = new ArrayList();
							listBlock.add(cacheBlock);
							strKeyAll += " " + key;
							mapCacheQuick.put(key, listBlock);
						}
					} else {
						// Over the cap with no candidate old enough, no new block is created below
						// either, so require returns null.
						cacheBlock = null;
					}
				}

				//如果当前总缓存没有达到最大图片内存限制
				if (cacheBlock == null && totalMemorySize < BITMAP_BUFFER_MAX) {
					// 重新生成CACHE
					isDraw = true;
					// Only reached below the cap; when the total equals the cap exactly, neither
					// eviction nor creation runs.
					cacheBlock = new CacheBlock(specialFlag, refObj, width, height);
					// The constructor leaves the block idle; require clears it to transparent and
					// marks it in use.
					cacheBlock.require();
					mapCache.put(cacheBlock.getSeqNo(), cacheBlock);
					// listBlock is non-null only when the size key already existed in the first
					// step.
					if (listBlock == null) {
						listBlock = new ArrayList();
						listBlock.add(cacheBlock);
						strKeyAll += " " + key;
						mapCacheQuick.put(key, listBlock);
					} else {
						listBlock.add(cacheBlock);
					}
					// listCacheAll holds every created block and is the set that eviction chooses
					// from.
					listCacheAll.add(cacheBlock);
				}

				if (cacheBlock != null) {
					// A block taken in the first step may still be queued from an earlier release;
					// removing its number stops the idle queue from handing it out a second time
					// while in use.
					if(queueIDLE.contains(cacheBlock.getSeqNo())){
						queueIDLE.remove(cacheBlock.getSeqNo());
					}
					if (isDraw) {
						Bitmap bitmap = cacheBlock.getBitmap();
						// Rendering runs inside the lock, so other require calls wait for the
						// draw.
						pdfDoc.drawPageRegion(pageIndex, bitmap, rect.left,
								rect.top, rect.right, rect.bottom, zoom);
					}
				}
			}
			return cacheBlock;	
		}		
	}

	/**
	 * 缩略图请求，当前始终返回null
	 */
	public Bitmap requireThumb(PDFKitDocument pdfDoc, int pageIndex, Rect rect,
			float zoom, boolean async) {
		return null;
	}

	/**
	 * CacheBlock 缓冲块
	 */
	public class CacheBlock {

		private Object refObj;
		private String specialFlag;
		public Bitmap bitmap;
		private int seqNo;
		private int width;
		private int height;
		private int allocWidth;
		private int allocHeight;
		int status;
		public static final int CACHE_STATUS_INUSE = 1;
		public static final int CACHE_STATUS_IDLE = 2;
		private long updateDate;
		private String TAG;
		private byte[] blockLock;
		private WeakReference bitmapRef;

		public CacheBlock(String specialFlag,
				Object refObj, int width , int height) {
			this.TAG = "CacheBlock";
			this.blockLock = new byte[1];
			this.specialFlag = specialFlag;
			this.refObj = refObj;
			// Numbers come from the shared counter, which only freeMemeory resets.
			this.seqNo = SEQ_CACHE_SEQ_NO++;
			this.width = width;
			this.height = height;
			bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			// Four bytes per ARGB_8888 pixel, e.g. 256x256 adds 262,144.
			ImageCacheManager.this.totalMemorySize += this.width * this.height * 4;
			bitmapRef = new WeakReference(bitmap);
			status = CACHE_STATUS_IDLE;

			// Milliseconds from nanoTime, a monotonic clock rather than wall time; eviction
			// compares these stamps.
			updateDate = System.nanoTime() / 1000000;
		}

		/**
		 * Recycles the bitmap behind the weak reference unless it was recycled already.
		 */
		public void dispose() {
			synchronized (blockLock) {
				if (bitmapRef != null) {
					Bitmap bitmap = (Bitmap) bitmapRef.get();
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
		}

		public Bitmap getBitmap() {
			if (bitmapRef != null)
				return (Bitmap) bitmapRef.get();
			return null;
		}

		public WeakReference getBitmapRef() {
			return bitmapRef;
		}


		public int getHeight() {
			return height;
		}


		public Object getRefObj() {
			return refObj;
		}

		public int getSeqNo() {
			return seqNo;
		}

		public String getSpecialFlag() {
			return specialFlag;
		}

		public int getStatus() {
			return status;
		}

		public long getUpdateDate() {
			return updateDate;
		}

		/**
		 * 返回实际分配后的阔度
		 */
		public int getWidth() {
			return width;
		}

		/**
		 * 释放
		 */
		public void release() {
			if (status == CACHE_STATUS_IDLE)
				return;

			synchronized (blockLock) {
				status = CACHE_STATUS_IDLE;
			}
		}

		/**
		 * 申请
		 */
		public void require() {
			synchronized (blockLock) {
				// Clears every pixel to fully transparent and stamps updateDate, which eviction
				// sorts by.
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(0x00FFFFFF);
				updateDate = System.nanoTime() / 1000000;
				status = CACHE_STATUS_INUSE;
			}
		}

		/**
		 * 重利用Block
		 */
		public void reuse(String specialFlag, Object refObj, int width,
				int height) {
			synchronized (blockLock) {
				this.specialFlag = specialFlag;
				this.refObj = refObj;
				// The old size is subtracted before the new one is added, so the total follows the
				// live bitmaps: going from 512x512 to 256x256 lowers it by 786,432.
				ImageCacheManager.this.totalMemorySize -= (this.width * this.height * 4);

				this.width = width;
				this.height = height;

				//释放之前的bitmap资源
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
					bitmapRef = null;
					System.gc();
				}
				
				//重新创建新的bitmap
				bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				
				ImageCacheManager.this.totalMemorySize += this.width * this.height * 4;
				bitmapRef = new WeakReference(bitmap);
				// Unlike require, reuse leaves the block in use without a clear; the fresh bitmap
				// is drawn by the caller.
				status = CACHE_STATUS_INUSE;
				updateDate = System.nanoTime() / 1000000;
			}
		}

		public void setBitmapRef(WeakReference bitmapRef) {
			this.bitmapRef = bitmapRef;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void setRefObj(Object refObj) {
			this.refObj = refObj;
		}

		public void setSeqNo(int seqNo) {
			this.seqNo = seqNo;
		}

		public void setSpecialFlag(String specialFlag) {
			this.specialFlag = specialFlag;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setWidth(int width) {
			this.width = width;
		}
	}

	/**
	 * CacheMangerThread 缓冲管理线程
	 */
	class CacheMangerThread extends Thread {

		private byte[] lock_cache = new byte[1];
		private boolean running = false;
		private final int SLEEP = 0;
		private final int DIE = 1;
		private final int RUN = 2;
		/**
		 * DIE until run starts and sets SLEEP; notifyPurge and setRunning change it from other
		 * threads.
		 */
		private int action = DIE;

		CacheMangerThread() {
		}
		/**
		 * 释放连接池
		 */
		public void notifyPurge() {
			// Only a thread that is not already purging is signalled; the check happens before
			// taking lock_cache.
			if (action != RUN) {
				synchronized (lock_cache) {
					action = RUN;
					lock_cache.notify();
				}
			}
		}

		public void restart() {
			if (action == DIE) {
				setPriority(MIN_PRIORITY);
				setRunning(true);
				start();
			} else {
				setRunning(true);
			}
		}

		/**
		 * Each purge wake-up on lock_cache runs freeMemeory once, under the pool lock that require
		 * holds, then the thread waits again; a stop ends it.
		 */
		public void run() {
			action = SLEEP;
			while (action != DIE) {
				if (action == SLEEP) {
					synchronized (lock_cache) {
						try {
							if (action == SLEEP)
								lock_cache.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Re-checked under lock_cache: after a stop the loop ends, and a wake with no
				// purge request just waits again.
				synchronized (lock_cache) {
					if (action != RUN)
						continue;
					synchronized (lock) {
						ImageCacheManager.this.freeMemeory();
					}
					action = SLEEP;
				}
			}
		}

		public void setRunning(boolean running) {
			this.running = running;
			// Stopping sets DIE and wakes the waiting thread so that run returns.
			if (!this.running) {
				synchronized (lock_cache) {
					action = DIE;
					lock_cache.notify();
				}
			}
		}

		public void stopLoad() {
			setRunning(false);
		}
	}
}
