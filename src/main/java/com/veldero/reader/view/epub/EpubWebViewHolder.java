package com.veldero.reader.view.epub;

import com.veldero.reader.ui.widget.epub.EPUBWebView;

/**
 * Holds one EPUBWebView; the second constructor ignores its byte argument.
 */
final class EpubWebViewHolder
{
	final EPUBWebView webView;

	private EpubWebViewHolder(EPUBWebView webView)
	{
		this.webView = webView;
	}

	EpubWebViewHolder(EPUBWebView webView, byte unused)
	{
		this(webView);
	}

}
