package com.veldero.reader.view.epub;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldero.reader.ui.action.EPUBReadingActivity;
import com.veldero.reader.ui.widget.epub.EPUBWebView;

import org.json.JSONObject;

public final class EpubWebViewClient extends WebViewClient
{
	final EPUBWebView webView;

	public EpubWebViewClient(EPUBWebView webView)
	{
		super();
		this.webView = webView;
	}

	EpubWebViewClient(EPUBWebView webView, byte unused)
	{
		this(webView);
	}

	@Override
	public final void onPageFinished(WebView webView, String url)
	{

		super.onPageFinished(webView, url);
		// The anchor lookup runs only when an anchor is set, and always before the scroll script
		// below.
		if (this.webView.isGotoAnchor())
		{
			// getAnchorPos is defined by the reader script (raw/reader), which goes first. The anchor
			// comes from the book, so it goes in as a quoted string literal.
			String anchorPositionText = EPUBReadingActivity.jsFuncString + " var anchorPosition = getAnchorPos("
					+ JSONObject.quote(this.webView.getAnchorName()) + ");"
					+ "Android.getAnchorPos(anchorPosition);";
			this.webView.execJS("javascript:{" + anchorPositionText + "}");
			this.webView.setGotoAnchor(false);
		}

		// Reports the scroll width, restores the horizontal offset from getScrollX, and signals
		// completion last so it follows the scroll.
		String scrollToText = " var scrollWidth = document.documentElement.scrollWidth;"
				+ " Android.setContentWidth(scrollWidth);"
				+ " window.scrollTo("
				+ this.webView.getScrollX()
				+ ",0); Android.execJsComplete();";
		this.webView.execJS("javascript:" + scrollToText);

	}

	@Override
	public final void onPageStarted(WebView webView, String url, Bitmap favicon)
	{
		this.webView.setLoadCompleted(false);
		super.onPageStarted(webView, url, favicon);
	}

}
