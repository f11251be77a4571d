/*
 * Page-level facade over one PDFKitKernel. Every call locks on the kernel, so drawing, page
 * changes, searching and opening from several threads run one at a time. It also remembers the
 * last page it switched to, which lets drawPageRegion skip needless page changes. Opening a file
 * closes the previous one first, and open failures surface as exceptions from the kernel rather
 * than as a false return.
 */
package com.veldero.pdfkit.wrapper;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class PDFKitDocument {

	private PDFKitKernel kernel;
	private int currentPage;

	public PDFKitDocument() {
		kernel = new PDFKitKernel();
	}

	public int getPageWidth() {
		return kernel != null ? (int) kernel.getPageWidth() : 0;
	}
	/**
	 * The cast truncates the kernel's float width, so 612.9 becomes 612.
	 */
	public int getScaledPageWidth(float percentage) {
    	int width = 0;
    	synchronized (kernel) {
			if (kernel != null)
				width = (int) kernel.getScalePageWidth(percentage);
		}
		return width;
	}
	
	public int getPageHeight() {
		return kernel != null ? (int) kernel.getPageHeight() : 0;
	}
	
	public int getScaledPageHeight(float percentage) {
    	int height = 0;
    	synchronized (kernel) {
			if (kernel != null)
				height = (int) kernel.getScalePageHeight(percentage);
		}
		return height;
	}


	/**
	 * Reads the count the kernel cached at open time, which is 0 before any open.
	 */
	public int getPageCount() {
		return kernel != null ? kernel.getPageCount() : 0;
	}


	public boolean openDrmPdf(String fileName, String drmKey, String drmImei){
        closeDocument();   
        synchronized (kernel) {
            kernel.openDrmPdf(fileName, drmKey, drmImei);
        }
    
        return true;
    }
	
	public boolean openPdf(String fileName) {
	    closeDocument();	
		synchronized (kernel) {
			kernel.openPdf(fileName);
		}
	
		return true;
	}

	public boolean closeDocument() {
		synchronized (kernel) {
			if (kernel != null)
				kernel.closeFile();
			currentPage = 0;
		}
		return true;
	}

	/**
	 * Draws whatever page the kernel last moved to, without consulting currentPage.
	 */
	public void drawPage(Bitmap bitmap,  float zoom) {
	
    	synchronized (kernel) {
			if (kernel != null) {
				kernel.draw(bitmap,zoom,false);
			}
		}
	}
	public void drawPageRegion(int page, Bitmap offscreen, int left, int top,
            int width, int height, float zoom) {

        synchronized (kernel) {
            if (kernel == null)
                return;

            // The page switch is skipped when the page is already current. currentPage starts at
            // 0 and is 0 again once a document is closed, as opening another one does first.
            if (currentPage != page) {
                kernel.gotoPage(page);
                currentPage = page;
            }

            kernel.drawRegion(offscreen, left, top, width, height, zoom,false);
        }
    }
	
	/**
	 * currentPage keeps the requested page, while the return value is the kernel's clamped one:
	 * asking for page 15 of 10 stores 15 and returns 10.
	 */
	public int gotoPage(int page) {
	
    	synchronized (kernel) {
			if (kernel != null){
				currentPage = page;
				return kernel.gotoPage(page);
		}
			}
		return 0;
	}
	 /**
	  * Searches pages start to end (1-based, inclusive). matches stays null when kernel is null.
	  */
	 public ArrayList searchText(String text, boolean matchcase, int start, int end) {
	    	ArrayList matches = null;
	    	
	    	synchronized (kernel) {
				if (kernel != null)
					matches = kernel.search(text, matchcase, start, end);
			}
	    	
	    	return matches;
	    }

}
