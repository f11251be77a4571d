package com.veldero.reader.ui.widget.pdfview.wrapper;

/**
 * Told by PDFPreLoadManager's loader thread (and PDFImage.loadChildBlock) once a page image has been
 * rendered; it is called on that thread.
 */
public interface OnPDFLoadStatusChangeListener {

	/** whole page rendered (loadtype 1) */
	void onLoaded(PDFImage image);

	/** landscape child blocks rendered (loadtype 4) */
	void onLandLoaded(PDFImage image);

	/** zoomed page rendered (loadtype 2) */
	void onZoomed(PDFImage image);

	/** zoom region block rendered (loadtype 3) */
	void onRegionZoomed(PDFImage image);
}
