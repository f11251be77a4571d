/*
 * Pairs an ARGB_8888 bitmap of a given size with a tag, an owner object, a status and a creation
 * time in milliseconds. The tag and size can cross process boundaries as a Parcelable. Both
 * constructors allocate a fresh bitmap, start the block as idle and take the next number from a
 * shared static counter.
 */
package com.veldero.reader.ui.widget.pdfview.aidl;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;

/**
 * 实例化到BitMap的页面位图类
 */
public class CacheBlock implements Parcelable {
	private String TAG = "CacheBlock";
	private byte[] lock1 = new byte[1];
	private String specialFlag;
	public Bitmap bitmap;
	private int status;
	private WeakReference bitmapRef;
	private int width;
	private int height;
	public static final int CACHE_STATUS_INUSE = 1;
	public static final int CACHE_STATUS_IDLE = 2;
	private long updateDate;

	/**
	 * Each construction takes the current value and then increments it, so blocks are numbered 0,
	 * 1, 2 and so on in creation order within a process.
	 */
	public static int SEQ_CACHE_SEQ_NO = 0;
	private int seqNo;
	private int allocHeight;
	private int allocWidth;
	private Object refObj;

	public CacheBlock(String specialFlag, Object refObj, int width, int height) {
		this.specialFlag = specialFlag;
		this.refObj = refObj;
		this.seqNo = SEQ_CACHE_SEQ_NO++;
		this.width = width;
		this.height = height;
		// 初始化位图
		this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		this.bitmapRef = new WeakReference(this.bitmap);
		this.status = CACHE_STATUS_IDLE;
		this.updateDate = System.nanoTime() / 1000000;
	}

	// ============================================================
	// Parcelable相关方法开始
	// ============================================================
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the tag and size are written. The receiving side rebuilds a blank bitmap of that size.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(specialFlag);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	// ============================================================
	// Parcelable相关方法结束
	// ============================================================

	public CacheBlock(Parcel in) {
		// Reads fields in the same order writeToParcel writes them: tag, width, then height.
		this.specialFlag = in.readString();
		this.width = in.readInt();
		this.height = in.readInt();
		this.seqNo = SEQ_CACHE_SEQ_NO++;
		// 初始化位图
		this.bitmap = Bitmap.createBitmap(this.width, this.height,
				Bitmap.Config.ARGB_8888);
		this.bitmapRef = new WeakReference(this.bitmap);
		this.status = CACHE_STATUS_IDLE;
		this.updateDate = System.nanoTime() / 1000000;

	}

}
