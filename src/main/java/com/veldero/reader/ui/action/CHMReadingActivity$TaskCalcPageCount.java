package com.veldero.reader.ui.action;

import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.veldero.epub.PageRecord;
import com.veldero.reader.ui.widget.epub.EPUBScrollView;
import com.veldero.reader.ui.widget.epub.EPUBWebView;

/**
 * 后台帖页面内容任务
 */
public class CHMReadingActivity$TaskCalcPageCount extends AsyncTask<String, Integer, String> {
    /**
     * Counts pages for every spine document in order and gives each a consecutive range starting
     * after the running totalPage. A document that is not loaded yet is measured in the hidden
     * calcWebView; the task pauses until its bridge reports the width and resumes it.
     */
    final CHMReadingActivity activity;
    EPUBWebView calcWebView;
    /**
     * Guards the status hand-off between the worker loop and the pause, start and stop calls.
     */
    private byte lock_calc[] = new byte[0];
    boolean loadComplete = true;
    private final int ST_PAUSE = 0;
    private final int ST_RUN = 1;
    private final int ST_STOP = 2;
    /**
     * Starts at ST_PAUSE, so the loop waits on its first pass until start, resume or stop notifies
     * it.
     */
    int status = 0;

    public CHMReadingActivity$TaskCalcPageCount(CHMReadingActivity readingactivity) {
        activity = readingactivity;
        initView();
    }

    private void initView() {
        calcWebView = new EPUBWebView(activity.context);
        activity.linearLayoutCalcPageCount.addView(calcWebView, new LinearLayout.LayoutParams(EPUBScrollView.screenWidth, EPUBScrollView.screenHeight));
        calcWebView.getSettings().setLoadWithOverviewMode(true);
        calcWebView.getSettings().setJavaScriptEnabled(true);
        calcWebView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            calcWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            calcWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        calcWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        calcWebView.requestFocus();
        calcWebView.addJavascriptInterface(new CHMReadingActivity$TaskCalcPageCount$JavaScriptInterfaceTmp(this), "Android");
        int densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomdensity = WebSettings.ZoomDensity.FAR;
        switch (densityDpi) {
	        case 120:
	            zoomdensity = WebSettings.ZoomDensity.CLOSE;
	            break;
	        case 160:
	            zoomdensity = WebSettings.ZoomDensity.MEDIUM;
	            break;
	        case 240:
	            zoomdensity = WebSettings.ZoomDensity.FAR;
	            break;
	    }
        calcWebView.getSettings().setDefaultZoom(zoomdensity);
        calcWebView.getSettings().setSupportZoom(false);
        calcWebView.setInitialScale(100);
        if (densityDpi > 240)
            calcWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        else
            calcWebView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
        calcWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        calcWebView.getSettings().setSupportMultipleWindows(false);
        calcWebView.getSettings().setBlockNetworkImage(false);
        calcWebView.getSettings().setCacheMode(3);
        calcWebView.setVerticalScrollBarEnabled(false);
        calcWebView.setHorizontalScrollBarEnabled(false);
        calcWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }
            @Override
            public void onProgressChanged(WebView webview, int newProgress) {
                super.onProgressChanged(webview, newProgress);
            }
        });
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            int i = 0;
            while (i < activity.epubReadView.length) {
                synchronized (lock_calc) {
                    if (status == ST_PAUSE)
                        lock_calc.wait();
                    if (status == ST_STOP)
                        return "SUCCESS";
                    // 已加载完成的页面直接按其宽度计算页数
                    if (activity.epubReadView[i].isLoadCompleted()) {
                        PageRecord pagerecord = new PageRecord();
                        pagerecord.index = i;
                        int width = activity.epubReadView[i].getContentWidth();
                        int pageCount;
                        // A document exactly one screen wide counts as a single page with no
                        // margin added.
                        if (width == EPUBScrollView.screenWidth) {
                            activity.epubReadView[i].setScalePageCount(1);
                            activity.epubReadView[i].setScaleStartPage(activity.totalPage + 1);
                            activity.epubReadView[i].setScaleEndPage(activity.totalPage + 1);
                            pagerecord.index = i;
                            pagerecord.contentWidth = activity.epubReadView[i].getContentWidth();
                            pagerecord.pageCount = 1;
                            pagerecord.startPage = activity.totalPage + 1;
                            pagerecord.endPage = activity.totalPage + 1;
                            pageCount = 1;
                        } else {
                            pageCount = (width + CHMReadingActivity.marginSpace) / EPUBScrollView.screenWidth + 1;
                            pagerecord.index = i;
                            pagerecord.contentWidth = activity.epubReadView[i].getContentWidth() + CHMReadingActivity.marginSpace;
                            pagerecord.pageCount = pageCount;
                            pagerecord.startPage = activity.totalPage + 1;
                            pagerecord.endPage = activity.totalPage + pageCount;
                        }
                        activity.spineWebviewMap.put(Integer.valueOf(i), pagerecord);
                        // totalPage is a running sum, so documents must be counted in spine order
                        // for the ranges to stay consecutive.
                        activity.totalPage += pageCount;
                        status = ST_RUN;
                        i++;
                        continue;
                    }
                    // 交给后台 WebView 加载，等待其回调 setContentWidth 后继续
                    status = ST_PAUSE;
                    calcWebView.setPageIndex(i);
                    // The hidden view is reused for every document, so the previous one's state is
                    // cleared first.
                    calcWebView.freeMemory();
                    calcWebView.clearCache(false);
                    calcWebView.setCalcMode(true);
                    calcWebView.clearHistory();
                    calcWebView.loadUrl(activity.epubReadView[i].getEpubHtmlFileUrl());
                    i++;
                }
            }
            return "SUCCESS";
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return "SUCCESS";
    }

    @Override
    protected void onPostExecute(String s) {
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Wakes the worker, which sees ST_PAUSE and waits again.
     */
    public void pause() {
        status = ST_PAUSE;
        synchronized (lock_calc) {
            lock_calc.notify();
        }
    }

    public void resume() {
        start();
    }

    public void start() {
        status = ST_RUN;
        synchronized (lock_calc) {
            lock_calc.notify();
        }
    }

    /**
     * The status is set before notifying, so the woken worker returns instead of waiting again.
     */
    public void stop() {
        status = ST_STOP;
        synchronized (lock_calc) {
            lock_calc.notify();
        }
    }
}
