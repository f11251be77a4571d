package com.veldero.reader.view.epub;

/**
 * Holds one EpubWebView; the second constructor ignores its byte argument.
 */
final class EpubWebViewHolder
{
	final EpubWebView webView;

	private EpubWebViewHolder(EpubWebView webView)
	{
		this.webView = webView;
	}

	EpubWebViewHolder(EpubWebView webView, byte unused)
	{
		this(webView);
	}

}
