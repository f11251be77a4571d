package com.veldero.reader.ui.widget.pdfview.wrapper;

/**
 * Column (x) and row (y) of a block in a page's block grid; the grid index is y * columns + x.
 */
public class MatrixKey {

	public int x;
	public int y;

	public MatrixKey(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
