/*
 * Public-field record with text, page, start, length and context values.
 */
package com.veldero.pdfkit.wrapper;

public final class SearchMatch {

	public String text;
	public int page;
	public int start;
	public int length;
	public String context;
}
