/*
 * A WebView that reads one chapter HTML file, decodes it and loads it as a page. The file is read
 * either as plain bytes or through FileUtils.readEncryptedFile with the session's secret key. It
 * detects the charset from a meta tag and injects a viewport meta, the activity's stylesheet and a
 * video-click script into the head. onDraw drives loading: whenever the view overlaps the visible
 * scroll window it calls loadUrl and reports its pageIndex to EPUBReadingActivity.activity. It
 * then draws either the page or a percentage placeholder until setLoadCompleted(true) arrives.
 * haveDoLoad keeps repeated draws from re-reading the same file, and the pagination fields are
 * filled and read by callers.
 */
package com.veldero.reader.ui.widget.epub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.veldero.reader.model.UserSession;
import com.veldero.reader.ui.action.EPUBReadingActivity;
import com.veldero.reader.util.FileUtils;
import com.veldero.reader.util.StringCodec;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 负责解密加载文本文件，并设置html页到WebView加载
 */
public class EPUBWebView extends WebView {
	private final static String TAG = "EPUBReaderView";
	/** 当前文件,WEBVIEW加载的页面路径 file:///mnt/sdcard/aa.html */
	private String epubHtmlFileUrl = "";
	private boolean havaCalcWidth = false;// 是否已经计算并设置了宽度用于分页
	private boolean haveDoLoad = false;// 是否已经配置HTML配置成功,没有开始不配置
	private boolean loadCompleted = false;// 是否已经完成页面加载显示
	private boolean gotoAnchor = false;// 是否已经定位到指定锚点
	private String anchorName = "";// 需要定位的锚点
	private long loadStart = 0L;// 加载页面显示开始时间
	private long loadEnd = 0L;// 加载页面显示完成时间
	
	
	/**
	 * When true, loadUrl skips the check that this view is within two pages of the activity's
	 * current html number.
	 */
	private boolean calcMode = false;
	private int loadPercert = 0;//加载页面完成百分比
	private static EPUBReadingActivity act = null;
	/**
	 * Refreshed on every loadUrl so the newest secret key is used.
	 */
	protected UserSession user = UserSession.getInstance();
	
	public EPUBWebView(Context context) {
		super(context);
	}

	public EPUBWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EPUBWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Calls WebView.loadUrl directly, bypassing this class's override, so a script URL is handed
	 * to the engine instead of being read as a file.
	 */
	public void execJS(String js) {
		super.loadUrl(js);
	}

	/** 阅读页框架--与主框架对应关系索引 */
	private int pageIndex;
	private String basedir = "";

	public void free() {

	}

	public String getAnchorName() {
		return anchorName;
	}

	/**
	 * 实际html页可以分页的页数
	 */
	private int scalePageCount;

	/**
	 * Returns the value stored by setContentWidth instead of the width WebView itself measures.
	 */
	@Override
	public int getContentWidth() {
		return contentWidth;
	}

	/**
	 * 实际html页内容宽度
	 */
	private int contentWidth;

	public String getEpubHtmlFileUrl() {
		return epubHtmlFileUrl;
	}

	public int getLoadPercert() {
		return loadPercert;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getScaleEndPage() {
		return scaleEndPage;
	}

	/**
	 * 起始结束页索引，分页显示的webview共用
	 */
	private int scaleEndPage;

	public int getScalePageCount() {
		return scalePageCount;
	}

	public int getScaleStartPage() {
		return scaleStartPage;
	}

	/**
	 * 起始结束页索引，分页显示的webview共用
	 */
	private int scaleStartPage;

	public boolean isCalcMode() {
		return calcMode;
	}

	public boolean isGotoAnchor() {
		return gotoAnchor;
	}

	public boolean isHavaCalcWidth() {
		return havaCalcWidth;
	}

	public boolean isHaveDoLoad() {
		return haveDoLoad;
	}

	public boolean isLoadCompleted() {
		return loadCompleted;
	}

	/**
	 * Goes through the override, so nothing is reloaded while haveDoLoad is still true for the
	 * current URL.
	 */
	public void loadUrl() {
		loadUrl(epubHtmlFileUrl);
	}

	/**
	 * Used only as the monitor that serialises the read-and-load block below.
	 */
	private byte[] lock_loadUrl = new byte[1];

	/**
	 * 读取html文件并设置到WEBVIEW加载
	 */
	@Override
	public void loadUrl(String url) {
		user = UserSession.getInstance();
		//加载一个webview 和前后2个webview同时加载，以方便程序快速跳转时 有网页内容可加载显示
		int curHtmlNum = 0;
		// Example: pageIndex 7 with curHtmlNum 5 gives a distance of 2 and loads; curHtmlNum 4
		// gives 3 and returns before the URL is even recorded.
		if (!isCalcMode()) {
			curHtmlNum = EPUBReadingActivity.activity.getCurHtmlNum();
			if (Math.abs(pageIndex - curHtmlNum) <= 2) {
				
			} else {
				return;
			}
		}
		// Only a different URL resets haveDoLoad, so onDraw calling this with the same URL on
		// every frame does not re-read the file.
		if (!epubHtmlFileUrl.equals(url)) {
			epubHtmlFileUrl = url;
			haveDoLoad = false;// url changed
		}
		//防止多线程同时加载
		synchronized (lock_loadUrl) {
			if (!haveDoLoad) {
				loadStart = System.nanoTime();// 开始加载
				// Set before reading, so a read that throws is not retried on later draws until
				// the URL changes or stopLoading runs.
				haveDoLoad = true;
				freeMemory();
				String file = epubHtmlFileUrl.replace("file:///", "");
				basedir = epubHtmlFileUrl.substring(0,
						epubHtmlFileUrl.lastIndexOf("/") + 1);
				/**
				 * 读取处理加密文件--start
				 */
				try {
					String htmlContent = "";
					String secretKey = user.getSecretKey();
					byte[] readFileByBytes = null;
					// Storage type 2 reads the bytes as they are; every other type decrypts them
					// with the session key.
					if (EPUBReadingActivity.book_storge_type == 2) {//本地解密文件
						readFileByBytes = FileUtils.readFileBytes(file);
					} else {//服务器加密文件
						readFileByBytes = FileUtils.readEncryptedFile(file,
								secretKey);
					}
					// Only the first 4096 bytes are decoded, with the platform default charset,
					// just to search for a meta charset.
					htmlContent = new String(readFileByBytes, 0,
							readFileByBytes.length > 4096 ? 4096
									: readFileByBytes.length);
					// 从meta标签读取字符集，非gb2312或gbk时一律按UTF-8处理
					String charSet = "UTF-8";
					// Example: content="text/html; charset=gb2312" yields group 1 "gb2312",
					// stopping at the quote or semicolon after it.
					Pattern p = Pattern.compile("<meta.*?charset=(.+?)[;\"](.*?)>", Pattern.CASE_INSENSITIVE);
					Matcher matcher = p.matcher(htmlContent);
					if (matcher.find()) {
						// Drops everything except letters, digits, underscore and hyphen, such as
						// stray spaces or quotes.
						charSet = matcher.group(1).replaceAll("[^-\\w]", "");
					}
					// The comparison ignores case, so "GB2312" and "GBK" are kept and every other
					// value falls back to UTF-8.
					if(StringCodec.isNullOrEmpty(charSet) || !(charSet.equalsIgnoreCase("gb2312") || charSet.equalsIgnoreCase("gbk"))){
						charSet = "UTF-8";
					}
					// The whole file is decoded again with the chosen charset, which is also
					// passed to the WebView below.
					htmlContent = new String(readFileByBytes , charSet);
					// The search is case sensitive, so only a lowercase "</head>" receives the
					// injected block just before it.
					int index = htmlContent.indexOf("</head>");
					if (index != -1) {
						htmlContent = htmlContent.substring(0, index)+
								"\n<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/>\n" +
								"<style type='text/css'> \n<!--\n"+EPUBReadingActivity.WEBVIEW_CCS+"\n-->\n </style>\n" +
								"<script> \n"+
								"  function init() { \n"+
								"  enableVideoClicks(); \n"+
								"  } \n"+
								"   \n"+
								"  function enableVideoClicks() { \n"+
								"   var videos = document.getElementsByTagName('video') || []; \n"+
								"  for (var i = 0; i < videos.length; i++) { \n"+
								"  // TODO: use attachEvent in IE \n"+
								"  videos[i].addEventListener('click', function(videoNode) { \n"+
								"  return function() { \n"+
								"      if (videoNode.paused == false) {          videoNode.pause(); \n"+
								"        var offset = function (v) { \n"+
								"        var x = v.offsetLeft,y=v.offsetTop,x1=v.offsetWidth,y1=v.offsetHeight; \n"+
								"        while ((v = v.offsetParent)) { \n"+
								"  \t      x += v.offsetLeft; \n"+
								"  \t      y += v.offsetTop; \n"+
								"        } \n"+
								"        return {x:x,y:y,x1:x1,y1:y1}; \n"+
								"      }; \n"+
								"      var videoOffset = offset(videoNode); \n"+
								"      var img = document.createElement(\"img\"); \n"+
								"      img.src = videoNode.poster; \n"+
								"      img.style.cssText = \"border:2px solid gray;position:absolute;left:\"+videoOffset.x+\"px;top:\"+videoOffset.y \n"+
								"      \t\t\t\t\t+\"px;width:\"+videoOffset.x1+\"px;height:\"+videoOffset.y1+\"px;z-index:1000;\"; \n"+
								"      \t\t\t\t\t\n"+
								"      \t\t\t\t\timg.onclick = function () {\n"+
								"      \t\t\t\t\t\tvideoNode.play();\n"+
								"      \t\t\t\t\t\t//videoNode = null;\n"+
								"      \t\t\t\t\t\tthis.onclick = null;\n"+
								"      \t\t\t\t\t\tthis.parentNode.removeChild(this);\n"+
								"      \t\t\t\t\t};\n"+
								"      \t\t\t\t\tdocument.body.appendChild(img);\n"+
								"}       else{ videoNode.play(); \n"+
								" }  }; \n"+
								"  }(videos[i])); \n"+
								"  } \n"+
								"  } \n"+
								"  </script> \n  \n"+ 
								htmlContent.substring(index, htmlContent.length());
					} else {
						// Without a head end tag, a "<head>" is prepended and closed before the
						// first lowercase "<body". If neither tag is found, the HTML is loaded
						// with no injection.
						index = htmlContent.indexOf("<body");
						if (index != -1) {
							htmlContent = "<head>"+htmlContent.substring(0, index)
									+"\n<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/>\n" +
									"<style type='text/css'> \n<!--\n"+EPUBReadingActivity.WEBVIEW_CCS+"\n-->\n </style>\n" +
									"<script> \n"+
									"  function init() { \n"+
									"  enableVideoClicks(); \n"+
									"  } \n"+
									"   \n"+
									"  function enableVideoClicks() { \n"+
									"   var videos = document.getElementsByTagName('video') || []; \n"+
									"  for (var i = 0; i < videos.length; i++) { \n"+
									"  // TODO: use attachEvent in IE \n"+
									"  videos[i].addEventListener('click', function(videoNode) { \n"+
									"  return function() { \n"+
									"      if (videoNode.paused == false) {          videoNode.pause(); \n"+
									"        var offset = function (v) { \n"+
									"        var x = v.offsetLeft,y=v.offsetTop,x1=v.offsetWidth,y1=v.offsetHeight; \n"+
									"        while ((v = v.offsetParent)) { \n"+
									"  \t      x += v.offsetLeft; \n"+
									"  \t      y += v.offsetTop; \n"+
									"        } \n"+
									"        return {x:x,y:y,x1:x1,y1:y1}; \n"+
									"      }; \n"+
									"      var videoOffset = offset(videoNode); \n"+
									"      var img = document.createElement(\"img\"); \n"+
									"      img.src = videoNode.poster; \n"+
									"      img.style.cssText = \"border:2px solid gray;position:absolute;left:\"+videoOffset.x+\"px;top:\"+videoOffset.y \n"+
									"      \t\t\t\t\t+\"px;width:\"+videoOffset.x1+\"px;height:\"+videoOffset.y1+\"px;z-index:1000;\"; \n"+
									"      \t\t\t\t\t\n"+
									"      \t\t\t\t\timg.onclick = function () {\n"+
									"      \t\t\t\t\t\tvideoNode.play();\n"+
									"      \t\t\t\t\t\t//videoNode = null;\n"+
									"      \t\t\t\t\t\tthis.onclick = null;\n"+
									"      \t\t\t\t\t\tthis.parentNode.removeChild(this);\n"+
									"      \t\t\t\t\t};\n"+
									"      \t\t\t\t\tdocument.body.appendChild(img);\n"+
									"}       else{ videoNode.play(); \n"+
									" }  }; \n"+
									"  }(videos[i])); \n"+
									"  } \n"+
									"  } \n"+
									"  </script> \n  \n</head>\n"+ 
									htmlContent.substring(index, htmlContent.length());
						}
					}
					// Every lowercase "<body" gets onload="init()". The injected init attaches
					// click handlers to each video: a click on a playing video pauses it and
					// covers it with its poster image, and clicking that image resumes playback
					// and removes it.
					htmlContent = htmlContent
							.replace("<body", "<body onload=\"init()\"");
					 // The history URL is null, and the base directory is what lets relative
					 // resources load from disk.
					 super.loadDataWithBaseURL(basedir, htmlContent, "text/html",
								charSet, null);
				} catch (Exception e) {// 读取或解密失败（如密钥不符）时页面留空
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each draw may start a load, so loading happens lazily for views that come into view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// In demo mode the view always draws its page or the progress text, with no visibility
		// check.
		if (EPUBReadingActivity.activity.isDemo) {
			if (loadCompleted) {// 已经完成加载
				EPUBReadingActivity.activity.setCurPage(pageIndex);
				EPUBReadingActivity.activity.preLoadPage(pageIndex);
				super.onDraw(canvas);
			} else {
				loadUrl(epubHtmlFileUrl);
				canvas.drawColor(Color.WHITE);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(Color.BLACK);
				paint.setTextSize(20);
				String percent = loadPercert + "%";
				float textWidth = paint.measureText(percent);
				canvas.drawText(percent,
						(getWidth() / 2) - textWidth / 2, getHeight() / 2 + 20,
						paint);
			}
		} else {
			// The view counts as visible when it is not GONE and its horizontal span overlaps the
			// window from scrollX to scrollX plus screenWidth. Example: scrollX 1440, screenWidth
			// 720, left 1440 and right 2160 overlap.
			if (getVisibility() != GONE
					&& (getLeft() <= EPUBReadingActivity.activity
							.getCurrentScrollX()
							+ EPUBScrollView.screenWidth)
					&& getRight() >= EPUBReadingActivity.activity
							.getCurrentScrollX()) {
				loadUrl(epubHtmlFileUrl);
				// The current page is reported before the load-state check, so it is updated even
				// while the placeholder is shown.
				EPUBReadingActivity.activity.setCurPage(pageIndex);
				if (loadCompleted) {// 已经完成加载
					super.onDraw(canvas);
					EPUBReadingActivity.activity.preLoadPage(pageIndex);
				} else {
					canvas.drawColor(Color.WHITE);
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setColor(Color.BLACK);
					paint.setTextSize(20);
					String percent = loadPercert + "%";
					float textWidth = paint.measureText(percent);
					// A scalePageCount of zero means the page has not been paginated yet, so a
					// single label is drawn in the middle of the screen.
					if (scalePageCount == 0) {
						float textX = (EPUBScrollView.screenWidth / 2)
								- textWidth / 2;
						float textY = (EPUBScrollView.screenHeight / 2);
						canvas.drawText(percent, textX, textY + 20, paint);
					} else {
						// The offset is how far the scroll position lies inside this view; a
						// negative value means the view starts to the right of the screen, and
						// nothing is drawn then.
						int offset = EPUBReadingActivity.activity
								.getCurrentScrollX()
								- getLeft();
						if (offset >= 0) {
							// Example: offset 1500 with screenWidth 720 gives index 2. The label
							// goes at 360 - textWidth/2 + 1440, the centre of the third
							// screen-wide page.
							int index = (int) Math
									.floor(offset
											/ EPUBScrollView.screenWidth);
							float textX = (EPUBScrollView.screenWidth / 2)
									- textWidth / 2;
							float textY = (EPUBScrollView.screenHeight / 2);
							textX += index * EPUBScrollView.screenWidth;
							canvas.drawText(percent, textX, textY + 20, paint);

							// Labels are also drawn on the neighbouring pages, so a page swiped
							// into view mid-load already shows progress.
							if (index + 1 <= scalePageCount) {
								textX = (EPUBScrollView.screenWidth / 2)
										- textWidth / 2;
								textX += (index + 1)
										* EPUBScrollView.screenWidth;
								canvas.drawText(percent, textX, textY + 20,
										paint);
							}
							if (index - 1 >= 0) {
								textX = (EPUBScrollView.screenWidth / 2)
										- textWidth / 2;
								textX += (index - 1)
										* EPUBScrollView.screenWidth;
								canvas.drawText(percent, textX, textY + 20,
										paint);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Clearing scalePageCount makes onDraw fall back to the single centred label.
	 */
	public void resetPage() {
		scalePageCount = 0;
		scaleStartPage = 0;
		scaleEndPage = 0;
	}

	public void setAnchorName(String anchorName) {
		this.anchorName = anchorName;
	}

	public void setCalcMode(boolean calcMode) {
		this.calcMode = calcMode;
	}

	public void setContentWidth(int contentWidth) {
		this.contentWidth = contentWidth;
	}

	public void setEpubHtmlFileUrl(String epubHtmlFileUrl) {
		this.epubHtmlFileUrl = epubHtmlFileUrl;
	}

	public void setGotoAnchor(boolean gotoAnchor) {
		this.gotoAnchor = gotoAnchor;
	}

	public void setHavaCalcWidth(boolean havaCalcWidth) {
		this.havaCalcWidth = havaCalcWidth;
	}

	public void setHaveDoLoad(boolean haveDoLoad) {
		this.haveDoLoad = haveDoLoad;
	}

	/**
	 * postInvalidate can be called off the UI thread; a redraw is requested only when the page
	 * became complete.
	 */
	public void setLoadCompleted(boolean loadCompleted) {
		loadEnd = System.nanoTime();// 完成加载
		this.loadCompleted = loadCompleted;
		if (this.loadCompleted) {
			postInvalidate();
		}
	}

	/**
	 * Every progress update redraws, so the percentage placeholder stays current.
	 */
	public void setLoadPercert(int loadPercert) {
		this.loadPercert = loadPercert;
		postInvalidate();
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setScaleEndPage(int scaleEndPage) {
		this.scaleEndPage = scaleEndPage;
	}

	public void setScalePageCount(int scalePageCount) {
		this.scalePageCount = scalePageCount;
	}

	public void setScaleStartPage(int scaleStartPage) {
		this.scaleStartPage = scaleStartPage;
	}

	/**
	 * clearCache(false) clears only the in-memory cache. Resetting haveDoLoad lets the next
	 * loadUrl with the same URL read the file again.
	 */
	@Override
	public void stopLoading() {
		super.stopLoading();
		clearCache(false);
		haveDoLoad = false;
	}	

	private RectF dstBookmarkRect = new RectF(); 
}
