/*
 * JNI binding to a native PDF engine that is loaded when the class initializes. The Java-side
 * wrappers add the rules. Opening retries once after closeFile and stores the page count. gotoPage
 * clamps into range and caches the page number and size. Failures to open are rethrown unchecked.
 */
package com.veldero.pdfkit.wrapper;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

public class PDFKitKernel {

	private static String TAG = "PDFKitKernel";
	static {
		System.loadLibrary("veldero-0.8.165");
	}
	public float currentPageWidth;
	public float currentPageHeight;

	public int pageNumber;
	public int pageCount;

	public native int closeFile();

	private native void gotoPageInternal(int pageNumber);

	public native float getPageWidth();

	public native float getPageHeight();

	public native ArrayList search(String text, boolean matchCase, int start,
			int end);

	private native int openFile(String fileName);

	private native int openDRMFile(String fileName, String drmKey, String drmImei);

	public final int getPageCount() {
		return pageCount;
	}

	public native void draw(Bitmap bitmap, float zoom, boolean isSearch);
	public native void drawRegion(Bitmap bitmap, int left, int top, int width, int height,
	          float zoom, boolean isSearch);


	
	public native float getScalePageWidth(float zoom);

	public native float getScalePageHeight(float zoom);

	
	public final int gotoPage(int pageNum) {
		// Clamps before the native call: 0 becomes 1, and 12 of 10 pages becomes 10. With
		// pageCount 0, any positive page becomes 0.
		if (pageNum > pageCount)
			pageNum = pageCount;
		else if (pageNum <= 0)
			pageNum = 1;
		try {
			
			gotoPageInternal(pageNum);
			this.pageNumber = pageNum;
			this.currentPageWidth = getPageWidth();
			this.currentPageHeight = getPageHeight();
		} catch (Exception e) {
			Log.e(TAG, "PDFReader gotoPage exception:" + e);
		}
		
		
		return this.pageNumber;
	}
	public final void openDrmPdf(String fileName, String drmKey, String drmImei) {
        try {
          pageCount = openDRMFile(fileName, drmKey, drmImei);
          
          // A count of 0 or less means failure; the file is closed and opened once more before
          // giving up.
          if (pageCount <= 0) {
              closeFile();
              pageCount = openDRMFile(fileName, drmKey, drmImei);
              if (pageCount <= 0) {
                  throw new Exception("Failed to open " + fileName);
              }
          }

          pageNumber = 1;
      } catch (Throwable t) {
          throw sneakyThrow(t);
      }
  }
	public final void openPdf(String fileName) {
		try {
			pageCount = openFile(fileName);
			if (pageCount <= 0) {
				closeFile();
				pageCount = openFile(fileName);
				if (pageCount <= 0) {
					throw new Exception("Failed to open " + fileName);
				}
			}

			pageNumber = 1;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The unchecked generic cast lets any Throwable, checked ones included, leave without a throws
	 * clause; callers write throw so the compiler sees the branch end.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
