package com.veldero.reader.view.epub;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class EpubWebViewClient extends WebViewClient
{
	final EpubWebView webView;

	private EpubWebViewClient(EpubWebView webView)
	{
		super();
		this.webView = webView;
	}

	EpubWebViewClient(EpubWebView webView, byte unused)
	{
		this(webView);
	}

	@Override
	public final void onPageFinished(WebView webView, String url)
	{

		super.onPageFinished(webView, url);
		// The anchor lookup runs only when an anchor is set, and always before the scroll script
		// below.
		if (this.webView.anchor != null)
		{
			String anchorPositionText = "var anchorPosition = getAnchorPos('"
					+ this.webView.anchor + "');"
					+ "Android.setAnchorPositionInterface(anchorPosition);";
			this.webView.runScript(anchorPositionText);
			EpubWebView.onAnchorSet(this.webView);
		}

		// Reports the scroll width, restores the horizontal offset from scrollX, and signals
		// completion last so it follows the scroll.
		String scrollToText = " var scrollWidth = document.documentElement.scrollWidth;"
				+ " Android.setScrollWidthInterface(scrollWidth);"
				+ " window.scrollTo("
				+ this.webView.scrollX
				+ ",0); Android.setCompleteInterface();";
		this.webView.runScript(scrollToText);

	}

	@Override
	public final void onPageStarted(WebView webView, String url, Bitmap favicon)
	{
		EpubWebView.onPageLoadStart(this.webView);
		super.onPageStarted(webView, url, favicon);
	}

}
