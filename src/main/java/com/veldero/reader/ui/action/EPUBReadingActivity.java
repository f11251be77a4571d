package com.veldero.reader.ui.action;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.veldero.ah2.R;
import com.veldero.epub.EpubKernel;
import com.veldero.epub.PageRecord;
import com.veldero.reader.data.BookOrderApi;
import com.veldero.reader.data.ImageManager;
import com.veldero.reader.data.parse.ReadInfoResponse;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.BookBase;
import com.veldero.reader.model.CatalogReader;
import com.veldero.reader.model.TocEntry;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.ui.BaseActivity;
import com.veldero.reader.ui.adpater.BookCatalogAdapter;
import com.veldero.reader.ui.widget.ReadLocationSeekBar;
import com.veldero.reader.ui.widget.ReadTipInfoView;
import com.veldero.reader.ui.widget.epub.EPUBJavaScript;
import com.veldero.reader.ui.widget.epub.EPUBScrollView;
import com.veldero.reader.ui.widget.epub.EPUBWebView;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFFlipControler;
import com.veldero.reader.util.DateUtils;
import com.veldero.reader.view.epub.EpubWebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The anonymous Handler in mHandler holds a reference to the activity, and this annotation
 * silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class EPUBReadingActivity extends BaseActivity implements OnClickListener {

    static String TAG = "EPUBReadingActivity";
    private ReadInfoResponse response;
    private byte[] request;
    private Button btnHome;
    private String readingTitle;
    private String readingPages;
    private String title;

    CatalogReader bookInfo;
    /**
     * Holds the most recently created instance. onCreate sets it, and the close-book animation in
     * TaskOpenBook captures the screen through it.
     */
    public static EPUBReadingActivity activity = null;
    /**
     * CSS built by setWEBCSS from the screen size and marginSpace. It stays empty until initData
     * has run.
     */
    public static String WEBVIEW_CCS = "";
    /**
     * JavaScript helper text read from a raw resource in initData and passed to
     * EPUBJavaScript.getAnchorLocationJS. It stays null if the read throws.
     */
    public static String jsFuncString;
    
    private static float PAGE_SCALE_EXTEND_RATE = 0.2f;
    /**
     * Orientation as reported by Configuration, where 2 is ORIENTATION_LANDSCAPE. It is refreshed
     * in onCreate and onConfigurationChanged and passed to loadReadRecord, so saved page counts
     * are looked up per orientation.
     */
    public static int screenMode = 2;
    /**
     * Copy of the book version. Version 2 books are looked up by file hash rather than by id, and
     * their reading info is never synced.
     */
    public static int book_storge_type;
    /**
     * Horizontal margin of 5 percent of the screen width, set by setWEBCSS; for example, 1280 px
     * gives 64. It is added to every measured content width before page counts and layout widths
     * are derived.
     */
    public static int marginSpace = 0;

    Book book;
    UserSession user;
    SensorManager mySM;
    TocEntry[] bookChapters;
    TocEntry[] bookRootChapters;
    /**
     * Leaf TOC entries in depth-first order, built by resolveChapter. getChapterByPage
     * binary-searches it, so it only works while these entries appear in ascending page order.
     */
    ArrayList listAllChapter = new ArrayList();
    /**
     * Bookmarks from the last server sync, keyed by page number, which is stored in each BookBase
     * version field.
     */
    HashMap mapBookmark = new HashMap();
    PopupWindow catlogWindow;
    LinearLayout linearLayoutCalcPageCount;
    private LinearLayout linearLayoutEpub;
    EPUBScrollView horizontalScrollView;
    /**
     * One view per spine document, where array index equals spine index. Views sit left to right
     * in linearLayoutEpub, so a view's getLeft() is its x offset in the strip.
     */
    EPUBWebView[] epubReadView;
    private EPUBWebView calcWebView;
    /**
     * Map from spine index to PageRecord. It starts as the records EpubKernel saved earlier and is
     * filled by TaskCalcPageCount; when its size equals the view count, counting is skipped
     * entirely.
     */
    HashMap spineWebviewMap;
    EpubKernel epubKernel;
    ReadLocationSeekBar sbReadLocation;
    ReadTipInfoView vReadLocationTip;
    TextView tvPageInfo;
    /**
     * curIndexPage and nextIndexPage cache the page range of the chapter shown in the seek tip,
     * and currentChapterIndex of -1 forces the first lookup.
     */
    int curIndexPage = 0;
    int nextIndexPage = 0;
    int currentChapterIndex = -1;
    String currentChapName = "";
    ImageView imgbtnBookmark;
    private ImageView imgMask;
    private LinearLayout layout_seekbar;
    private RelativeLayout layout_content;
    private LinearLayout layout_pagenum;
    private RelativeLayout layout_title;
    private ImageView img_btn_search;
    private ImageManager imageManager;
    private ImageView btnCatBookmark;
    private ImageView img_btn_font_zoomin;
    private ImageView img_btn_font_zoomout;
    private WebSettings.TextSize textSize;
    private boolean isNight = false;
    private int preselectedItemPosition;
    private int selectedItemPosition;

    private final int Item_Catalog = 1;
    private final int Item_Note = 2;
    private final int Item_Bookmark = 3;
    private final int Item_Goto = 4;

    /**
     * Message codes for mHandler. Background threads and the JavaScript bridges post these, so
     * that views are only touched on the main thread.
     */
    public final int LOADING_SHOW = 0;
    public final int LOADING_HIDE = 1;
    public final int SHOW_SYSINFO = 2;
    public final int SHOW_PDF_READER_TOOLBAR = 3;
    public final int HIDE_PDF_READER_TOOLBAR = 4;
    public final int GOTO_PAGE = 5;
    public final int ADJUST_BOOKMARK_IMG_POS = 6;
    public final int ADJUST_WEBVIEW_WIDTH = 7;
    public final int ADJUST_WEBVIEW_WIDTH_BAKPROGRESS = 8;
    public final int EXECJS_COMPLETE = 9;
    public final int EXECJS_GET_ANCHOR_COMPLETE = 10;

    private ArrayList loadList = new ArrayList();
    public boolean isDemo = false;
    /**
     * Scale passed to loadReadRecord along with screenMode to choose which saved page record to
     * load.
     */
    private int pageScale = 100;
    /**
     * Text size step from 1 to 5, mapped to WebSettings.TextSize. On exit it is saved as the book
     * rating and read back by initEpubReaderView.
     */
    private int fontSize = 4;
    private int fontSizeNew = 26;
    /**
     * Total book pages. It starts from EpubKernel's saved total and grows by each document's page
     * count as TaskCalcPageCount assigns ranges.
     */
    int totalPage = 0;
    /**
     * Index of the spine document the reader is in; curPageOfHtml is the zero-based screen page
     * inside it.
     */
    int curHtmlNum = 0;
    private int curPageOfHtml = 0;
    private int percertOfTotal = 0;
    private int percertOfPageInHtml = 0;
    /**
     * True once every document has a page range. The seek listener does chapter lookups only after
     * this, because getChapterByPage reads those ranges.
     */
    boolean bakCalcComplete = false;
    /**
     * Current global page, which starts at 1.
     */
    int curPosition = 1;

    private int curDbPage = 0;
    /**
     * Stays true until adjustWebViewWidth restores the saved page. Until then, setCurPage ignores
     * scrolling outside demo mode.
     */
    private boolean firstOpen = true;

    private HashMap pageLocationMap = new HashMap();

    private TaskOpenBook taskOpenBook;
    private TaskCalcPageCount taskCalcPageCount;
    private TaskSyncReadInfo taskSyncReadInfo;

    private ProgressBar progressbar;
    private float pageRelativePercert = 0;
    /**
     * The Handler is created during construction and so is bound to the main thread's looper.
     * Every case therefore runs UI work on that thread, in the order the messages were posted.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOADING_SHOW:
                    showPdfLoging();
                    break;
                case LOADING_HIDE:
                    hidePdfLoging();
                    break;
                case SHOW_PDF_READER_TOOLBAR:
                    showObject();
                    break;
                case HIDE_PDF_READER_TOOLBAR:
                    hideObject();
                    break;
                case GOTO_PAGE:
                    PDFFlipControler.gotoPage(msg.arg1);
                    break;
                case ADJUST_BOOKMARK_IMG_POS:
                    // arg1 carries the top margin and arg2 the right-side offset for the bookmark
                    // icon.
                    adjustBookMarkImgPosition(msg.arg1, msg.arg2);
                    break;
                case ADJUST_WEBVIEW_WIDTH:
                    // Posted by JavaScriptInterface.setContentWidth with the spine index in arg1
                    // and the measured width in arg2; the counting bridge posts the BAKPROGRESS
                    // variant below.
                    adjustWebViewWidth(msg.arg1, msg.arg2, true);
                    break;
                case ADJUST_WEBVIEW_WIDTH_BAKPROGRESS:
                    adjustWebViewWidth(msg.arg1, msg.arg2, false);
                    break;
                case EXECJS_COMPLETE:
                    execJsComplete(msg.arg1);
                    break;
                case EXECJS_GET_ANCHOR_COMPLETE:
                    // arg1 is the spine index and arg2 the anchor's x inside that document, both
                    // from JavaScriptInterface.getAnchorPos.
                    adjustScrollToAnchor(msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Accelerometer listener with empty callbacks. onResume and onPause register and unregister it
     * only when mySM is non-null.
     */
    SensorListener mySL = new SensorListener() {
        @Override
        public void onAccuracyChanged(int sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(int sensor, float[] values) {
        }
    };

    /**
     * Recurses through the children and adds only entries that have no children, whether the array
     * is null or empty; a parent itself is never added. For example, A with children B and C,
     * where C has child D, adds B and then D.
     */
    private void addChildChapters(TocEntry chapter) {
        TocEntry[] childChapters;
        childChapters = chapter.getChildren();
        if (childChapters != null) {
            if (childChapters.length > 0) {
                for (int i = 0; i < childChapters.length; i++) {
                    addChildChapters(childChapters[i]);
                }
            } else {
                listAllChapter.add(chapter);
            }
        } else {
            listAllChapter.add(chapter);
        }
    }

    /**
     * From API 11, sets the low-profile flag that dims the system bars. Build.VERSION.SDK is a
     * string, which is why it is parsed with Integer.valueOf.
     */
    public static void enterLightsOutMode(Window window) {
        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 11) {
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            window.setAttributes(windowParams);
        }
    }


    /**
     * Maps the stored rating to a text size. Steps 1 to 4 map directly, and any other value,
     * including 0 or values above 5, gives LARGEST.
     */
    private WebSettings.TextSize getTextSizeByFontSize(int fontsize) {
        switch (fontsize) {
            case 1:
                return WebSettings.TextSize.SMALLEST;
            case 2:
                return WebSettings.TextSize.SMALLER;
            case 3:
                return WebSettings.TextSize.NORMAL;
            case 4:
                return WebSettings.TextSize.LARGER;
            default:
                return WebSettings.TextSize.LARGEST;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the framework throws, so
        // the title bar is removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.reader_epub);
        enterLightsOutMode(getWindow());
        // Read before EpubKernel.loadReadRecord so that the records for the current orientation
        // are loaded.
        screenMode = this.getResources().getConfiguration().orientation;
        activity = this;
        book = (Book) getIntent().getSerializableExtra("book");
        book_storge_type = book.getVersion();
        // The stored copy of the book, rather than the intent's copy, holds the saved position in
        // its status.
        Book dBook = book.getVersion() == 2 ? dbManager.getBookByMd5(book.getFileHash()) : dbManager.getBookById(book.getBookId());
        curPosition = 1;
        curDbPage = dBook.getStatus();
        // saved position: html index in bits 16-23, percent inside that html in bits 8-15, percent of the book in bits 0-7
        curHtmlNum = (0xff0000 & curDbPage) >> 16;
        percertOfPageInHtml = (0xff00 & curDbPage) >> 8;
        percertOfTotal = curDbPage & 0xff;
        if (curPosition <= 0) {
            curPosition = 1;
        }
        this.epubKernel = new EpubKernel();
        try {
            // Both the extraction directory and its temp subdirectory sit under the download
            // directory.
            epubKernel.initDirs(ReaderHelper.getDownloadDir().toString(), ReaderHelper.getDownloadDir().toString() + "/temp");
            // Version 2 books are unpacked and opened by extra info plus file hash, and others by
            // their file name with a null hash.
            if (book.getVersion() == 2) {
                epubKernel.unpack(book.getExtraInfo(), book.getFileHash());
                epubKernel.open(book.getExtraInfo(), book.getFileHash());
            } else {
                epubKernel.unpack(book.getBfmFileName(), null);
                epubKernel.open(book.getBfmFileName(), null);
            }
            // Loads the page records saved by an earlier count, which initData reads back through
            // getPageRecords and getTotalPages.
            epubKernel.loadReadRecord(pageScale, screenMode);
        } catch (Exception e) {
            Bitmap animationImage = DeviceUtils.captureActivity(context, activity);
            BookShelfActivity.activity.startCloseBookAnimation(animationImage);
            finish();
            return;
        }
        // A book path ending in this suffix switches to demo mode, and the saved position is
        // replaced by html 1.
        if (epubKernel.getBookPath().endsWith("veldero")) {
            isDemo = true;
            curPosition = 1;
            curHtmlNum = 1;
            percertOfPageInHtml = 1;
            percertOfTotal = 0;
        }
        initUiView();
    }

    /**
     * Runs after initUiView has looked up every view. It builds the reading views, wires the
     * controls, loads the current document, and starts the background tasks.
     */
    private void initData() {
    	
    	try {
          jsFuncString = DeviceUtils.readRawReader(context);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
         
    	calcWebView = new EPUBWebView(context);
        // Sized to the spine, so view i always shows spine document i.
        epubReadView = new EPUBWebView[epubKernel.getSpineIdrefs().size()];
        Log.i(TAG, "==============>>>>>>>>>>> Epub自定义webview数量为：" + epubReadView.length);
        linearLayoutEpub.setBackgroundColor(Color.BLACK);
        linearLayoutCalcPageCount.addView(calcWebView);
        Map spine = epubKernel.getSpineIdrefs();
        // May be null when nothing was saved. It is replaced by an empty map further down, before
        // TaskCalcPageCount reads it.
        spineWebviewMap = epubKernel.getPageRecords();
        totalPage = epubKernel.getTotalPages();
        horizontalScrollView.setAct(this);
        // Computes marginSpace and the page CSS before any view is sized or loaded.
        setWEBCSS();
        linearLayoutEpub.removeAllViews();
        for (int i = 0; i < spine.size(); i++) {
            epubReadView[i] = new EPUBWebView(context);
            // In demo mode, no view is added to the strip here, after removeAllViews has cleared
            // it.
            if(!isDemo) {
	            if (spineWebviewMap != null && spineWebviewMap.containsKey(i)) {
	                PageRecord pageRec = (PageRecord) spineWebviewMap.get(i);
	                // A saved record gives the view its measured width up front, so the x offsets
	                // of later documents are right before any of them load. Other documents start
	                // one screen wide and are widened by adjustWebViewWidth.
	                linearLayoutEpub.addView(epubReadView[i], new LinearLayout.LayoutParams(pageRec.contentWidth, EPUBScrollView.screenHeight));
	            }else {
	                linearLayoutEpub.addView(epubReadView[i], new LinearLayout.LayoutParams(EPUBScrollView.screenWidth, EPUBScrollView.screenHeight));
	            }
            }
            // A saved record supplies the page range directly and marks the width as known, so
            // adjustWebViewWidth leaves this view's size alone.
            if (spineWebviewMap != null && spineWebviewMap.containsKey(i)) {
                PageRecord pageRec = (PageRecord) spineWebviewMap.get(i);
                initEpubReaderView(epubReadView[i], i);
                epubReadView[i].setEpubHtmlFileUrl(epubKernel.getPageUrl(i));
                epubReadView[i].setPageIndex(i);
                epubReadView[i].setContentWidth(pageRec.contentWidth);
                epubReadView[i].setScalePageCount(pageRec.pageCount);
                epubReadView[i].setScaleStartPage(pageRec.startPage);
                epubReadView[i].setScaleEndPage(pageRec.endPage);
                epubReadView[i].setHavaCalcWidth(true);
            } else {
                initEpubReaderView(epubReadView[i], i);
                epubReadView[i].setEpubHtmlFileUrl(epubKernel.getPageUrl(i));
                epubReadView[i].setPageIndex(i);
                epubReadView[i].setContentWidth(EPUBScrollView.screenWidth);
                epubReadView[i].setHavaCalcWidth(false);
            }
        }
        imgMask.setVisibility(View.GONE);
        if (spineWebviewMap == null) {
            spineWebviewMap = new HashMap();
        }
        user = UserSession.getInstance();

        btnHome.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finishMe();
            }
        });

        btnCatBookmark.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchManager.openCatalog(EPUBReadingActivity.this, book);
            }
        });
        
        // Toggles a bookmark on curPosition. With none found, it stores a BookBase whose version
        // holds the page, endOffset the book id and checksum the file hash, titled "Page N" in
        // Chinese. Otherwise it marks the found record deleted by its start offset.
        imgbtnBookmark.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
         		
         		BookBase refer = dbManager.findBookmark(book,
         				curPosition);
				if (refer == null) {
					String title = "第" + curPosition + "页";
					BookBase newMark = new BookBase();
					newMark.setLocalPath(title);
					newMark.setEndOffset(book.getBookId());
					newMark.setChecksum(book.getFileHash());
					newMark.setFileSize(0L);
					newMark.setUpdateTime(0L);
					newMark.setVersion(curPosition);
					newMark.setState(BookBase.STATE_ACTIVE);
					dbManager.insertBookmark(newMark);

					imgbtnBookmark.setImageResource(R.drawable.ic_bookmark_yes);

				} else {
					imgbtnBookmark.setImageResource(R.drawable.ic_bookmark_no);
					dbManager.markBookmarkDeleted(refer.getStartOffset());
				}
         	
            }
        });
        
        // Hidden until showObject shows it together with the toolbar.
        imgbtnBookmark.setVisibility(View.GONE);
        // The maximum comes from the saved total, which is 0 when nothing was saved, and
        // TaskCalcPageCount raises it as documents are counted.
        sbReadLocation.setMax(totalPage);
        sbReadLocation.setProgress(curPosition);
        currentChapName = book.getBookName();

        // While the bar is dragged, the tip shows the chapter and page under the thumb; releasing
        // it scrolls the strip to that page.
        OnSeekBarChangeListener listener = new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                ReadLocationSeekBar rlsb = (ReadLocationSeekBar) seekBar;

                if (vReadLocationTip.getVisibility() == View.GONE) {
                    vReadLocationTip.setVisibility(View.VISIBLE);
                }

                tvPageInfo.setText(progress + " / " + sbReadLocation.getMax());

                // Chapter lookup waits for bakCalcComplete, because the ranges getChapterByPage
                // compares are only complete then.
                if (listAllChapter.size() > 0 && bakCalcComplete) {
                    // The cached chapter is reused only while progress is strictly between its
                    // start page and the next chapter's start. For example, with the range 10 to
                    // 25, progress 18 reuses it, while 10 or 25 triggers a new search.
                    if (currentChapterIndex == -1 || (progress <= curIndexPage || progress >= nextIndexPage)) {
                        int size = listAllChapter.size();
                        currentChapterIndex = getChapterByPage(progress);
                        // For the first chapter, the next start is taken from entry 1 only when
                        // there are more than two entries; otherwise the range collapses to one
                        // page.
                        if (currentChapterIndex == 0) {
                            TocEntry curChapter = (TocEntry) listAllChapter.get(0);
                            currentChapName = curChapter.getTitle();
                            curIndexPage = curChapter.getPageIndex();
                            if (size > 2) {
                                nextIndexPage = ((TocEntry) listAllChapter.get(1)).getPageIndex();
                            } else {
                                nextIndexPage = curIndexPage;
                            }
                        } else if (currentChapterIndex == size - 1) {
                            TocEntry curChapter = (TocEntry) listAllChapter.get(currentChapterIndex);
                            currentChapName = curChapter.getTitle();
                            curIndexPage = curChapter.getPageIndex();
                            nextIndexPage = curIndexPage;
                        } else {
                            TocEntry curChapter = (TocEntry) listAllChapter.get(currentChapterIndex);
                            currentChapName = curChapter.getTitle();
                            curIndexPage = curChapter.getPageIndex();
                            nextIndexPage = ((TocEntry) listAllChapter.get(currentChapterIndex + 1)).getPageIndex();
                        }
                    } 
                }

                vReadLocationTip.setArrowPosition(rlsb.getXPosition(), currentChapName,
                        progress + "/" + sbReadLocation.getMax());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Pages are 1-based, so a release at 0 goes to page 1. calcGotoPageLocation turns the
            // page into an x offset in the strip, returning -1 when no document's range holds it.
            public void onStopTrackingTouch(SeekBar seekBar) {
            	
            	curPosition = seekBar.getProgress();
            	if(curPosition == 0) {
            		curPosition = 1;
            	}
            	
            	int locationX = calcGotoPageLocation(curPosition);

                horizontalScrollView.scrollPageToX(locationX);
              
                vReadLocationTip.setVisibility(View.GONE);

                tvPageInfo.setText(curPosition + " / " + sbReadLocation.getMax());
            }
        };

        sbReadLocation.setChangeListener(listener);
        vReadLocationTip.setVisibility(View.GONE);
        // Shows page 1 until setCurPage reports the real position.
        tvPageInfo.setText("1" + " / " + sbReadLocation.getMax());

        hidePdfLoging();

        img_btn_search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        // Each zoom button changes only the current document's view; the others pick up the new
        // textSize when preLoadPage or setCurPage find a mismatch.
        img_btn_font_zoomin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EPUBWebView webView = epubReadView[curHtmlNum];
                zoomIn(webView);
            }
        });

        img_btn_font_zoomout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EPUBWebView webView = epubReadView[curHtmlNum];
                zoomOut(webView);
            }
        });
        // The toolbar starts hidden, and the SHOW_PDF_READER_TOOLBAR message brings it back.
        hideObject();

        // For books whose version is not 2, this starts a bookmark sync with the server.
        getRemoteReadInfo();

        // Loads and flattens the table of contents in the background, filling listAllChapter.
        taskOpenBook = new TaskOpenBook(this, book);
        taskOpenBook.execute();
        
        // A saved html index outside the spine falls back to the first document.
        if(curHtmlNum < 0 || curHtmlNum >= epubReadView.length){
        	curHtmlNum = 0;
        }
		// The URL is turned into a file path by stripping its file scheme prefix. If that file is
		// missing, the next document's URL is loaded into this view instead.
		String htmlPath = epubReadView[curHtmlNum].getEpubHtmlFileUrl().replace("file:///", "");
		if(!new File(htmlPath).exists()){
			epubReadView[curHtmlNum].loadUrl(epubReadView[curHtmlNum+1].getEpubHtmlFileUrl());
		}
		else {
			epubReadView[curHtmlNum].loadUrl(epubReadView[curHtmlNum].getEpubHtmlFileUrl());
		}
		// The task adds its own measuring view now, but its loop waits in ST_PAUSE until
		// adjustWebViewWidth calls start() after restoring the saved page.
		taskCalcPageCount = new TaskCalcPageCount(this);
		taskCalcPageCount.execute();
     
    }

    /**
     * Every view lookup must finish before initData, which uses them straight away.
     */
    private void initUiView() {
        imgMask = (ImageView) findViewById(R.id.imgMask);
        horizontalScrollView = (EPUBScrollView) findViewById(R.id.horizontalScrollView);
        linearLayoutEpub = (LinearLayout) findViewById(R.id.linearLayoutEpub);
        linearLayoutCalcPageCount = (LinearLayout) findViewById(R.id.linearLayoutCalcPageCount);
        sbReadLocation = (ReadLocationSeekBar) findViewById(R.id.sbReadLocation);
        vReadLocationTip = (ReadTipInfoView) findViewById(R.id.vReadLocationTip);
        tvPageInfo = (TextView) findViewById(R.id.txtPageinfo);
        progressbar = (ProgressBar) findViewById(R.id.pdfloadingbar);
        layout_seekbar = (LinearLayout) findViewById(R.id.layout_seekbar);
        layout_content = (RelativeLayout) findViewById(R.id.layout_content);
        layout_pagenum = (LinearLayout) findViewById(R.id.layout_pagenum);
        layout_title = (RelativeLayout) findViewById(R.id.layout_title);
        img_btn_search = (ImageView) findViewById(R.id.img_btn_search);
        btnCatBookmark = (ImageView) findViewById(R.id.btnCatBookmark);
        imgbtnBookmark = (ImageView) findViewById(R.id.imgbtnBookmark);
        btnHome = (Button) findViewById(R.id.btnHome);
        img_btn_font_zoomin = (ImageView) findViewById(R.id.img_btn_font_zoomin);
        img_btn_font_zoomout = (ImageView) findViewById(R.id.img_btn_font_zoomout);
        initData();

    }


    /**
     * Builds the catalog popup once and caches it; later calls only reapply the touch and focus
     * settings and update it. The catalog comes from bookInfo, which is set only for books whose
     * version is not 2, so for version 2 the list stays empty.
     */
    private void popCatlogWindow(View anchor) {

        if (catlogWindow == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View catlogView = inflater.inflate(R.layout.book_catalog, null);
            catlogView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.reade_corners_rounded_view));
            ListView listview = (ListView) catlogView
                    .findViewById(R.id.listview);
            BookCatalogAdapter catlogAdapter = new BookCatalogAdapter(context);
            listview.setAdapter(catlogAdapter);
            if(bookInfo != null) {
	            try {
	                bookChapters = bookInfo.loadCatalog();
	            } catch (IOException e) {
	                e.printStackTrace();
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }

	            catlogAdapter.setDataSet(bookChapters, book);
	            catlogAdapter.notifyDataSetChanged();
            }
            listview.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position,
                                        long id) {
                    if (catlogWindow != null) {
                        catlogWindow.dismiss();

                    }

                    hideObject();
                    // The tapped entry's page index drives the seek bar, the label, and a
                    // GOTO_PAGE message, after the toolbar is hidden.
                    int curPage = bookChapters[position].getPageIndex();
                    sbReadLocation.setProgress(curPage);
                    tvPageInfo.setText(curPage + " / " + sbReadLocation.getMax());
                    sendMessage(GOTO_PAGE, curPage);
                }
            });

            // The popup covers the whole screen.
            int width = DeviceUtils.getScreenWidth(this);
            int height = DeviceUtils.getScreenHeight(this);
            catlogWindow = new PopupWindow(catlogView, width, height);
        }
        catlogWindow.setOutsideTouchable(true);
        catlogWindow.setFocusable(true);
        catlogWindow.update();
    }

    /**
     * Returns the list itself, not a copy, so callers see entries added later.
     */
    public ArrayList getAllChapterList() {
        return listAllChapter;
    }

    /**
     * Called from TaskOpenBook's background thread. Roots with children are flattened through
     * addChildChapters, which keeps leaves only, and childless roots are added directly. It
     * appends without clearing, so each call adds the entries again.
     */
    final void resolveChapter() {
        for (int i = 0; i < bookRootChapters.length; i++) {
            if (bookRootChapters[i].getChildren() != null) {
                if (bookRootChapters[i].getChildren().length > 0) {
                    addChildChapters(bookRootChapters[i]);
                } else {
                    listAllChapter.add(bookRootChapters[i]);
                }
            } else {
                listAllChapter.add(bookRootChapters[i]);
            }
        }
    }

    /**
     * Applies textSize and clears the width flag. The next width the page reports then resizes the
     * view through adjustWebViewWidth.
     */
    private void setTextZoom(EPUBWebView epubView){
    	epubView.getSettings().setTextSize(textSize);
        epubView.setHavaCalcWidth(false);
    }
    
    /**
     * For example, a width of 1280 gives a margin of 64, which the CSS and all page-count
     * arithmetic share.
     */
    private void setWEBCSS() {

        marginSpace = (int)(EPUBScrollView.screenWidth * 0.05f);
        WEBVIEW_CCS = EPUBJavaScript.getWebCss(EPUBScrollView.screenWidth, EPUBScrollView.screenHeight, marginSpace, this);
    }

    /**
     * Raises the step and caps it at 5, so at 5 it stays LARGEST. For example, 4 becomes 5,
     * LARGEST. Only the passed view is changed here.
     */
    final void zoomIn(EPUBWebView epubWebView) {
        fontSize++;
        if (fontSize > 5) {
            fontSize = 5;
        }
        switch (fontSize) {
            case 1:
                textSize = WebSettings.TextSize.SMALLEST;
                break;
            case 2:
                textSize = WebSettings.TextSize.SMALLER;
                break;
            case 3:
                textSize = WebSettings.TextSize.NORMAL;
                break;
            case 4:
                textSize = WebSettings.TextSize.LARGER;
                break;
            case 5:
                textSize = WebSettings.TextSize.LARGEST;
                break;
            default:
        }
        setTextZoom(epubWebView);
    }

    /**
     * Lowers the step with a floor of 1, so at 1 it stays SMALLEST. For example, 3 becomes 2,
     * SMALLER.
     */
    final void zoomOut(EPUBWebView epubWebView) {
        fontSize--;
        if (fontSize < 1) {
            fontSize = 1;
        }
        switch (fontSize) {
            case 1:
                textSize = WebSettings.TextSize.SMALLEST;
                break;
            case 2:
                textSize = WebSettings.TextSize.SMALLER;
                break;
            case 3:
                textSize = WebSettings.TextSize.NORMAL;
                break;
            case 4:
                textSize = WebSettings.TextSize.LARGER;
                break;
            case 5:
                textSize = WebSettings.TextSize.LARGEST;
                break;
            default:
        }
        setTextZoom(epubWebView);
        
    }


    /**
     * A top of 0 becomes 1, and the right margin is left plus 10. The icon ends hidden either way;
     * showObject is what makes it visible.
     */
    public void adjustBookMarkImgPosition(int top, int left) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgbtnBookmark.getLayoutParams();
        if (top == 0) {
            top = 1;
        }
        lp.setMargins(0, top, left + 10, 0);
        imgbtnBookmark.setLayoutParams(lp);
        imgbtnBookmark.setVisibility(View.GONE);
    }

    /**
     * The page reports the anchor's x inside its own document, so the view's left edge is added to
     * reach a strip offset. Auto scrolling is switched off around the jump and restored
     * afterwards.
     */
    public void adjustScrollToAnchor(int pageIndex, int locationX) {
        int pageLeft = epubReadView[pageIndex].getLeft();
        horizontalScrollView.setCanAutoScroll(false);
        horizontalScrollView.scrollPageAdjustToX(pageLeft + locationX);
        horizontalScrollView.setCanAutoScroll(true);
    }

    
    /**
     * Runs on the main thread through mHandler and does nothing in demo mode. lock_adjust
     * serializes resizing with the first-open restore below.
     */
    public void adjustWebViewWidth(int pageIndex, int new_width,boolean bakProcess) {
        if(isDemo) {

        } else {
            synchronized (this.lock_adjust) {
                horizontalScrollView.setCanAutoScroll(false);
                int oldX = horizontalScrollView.getScrollX();
                int pageLeft = epubReadView[pageIndex].getLeft();
                int pageRight = epubReadView[pageIndex].getRight();
                int old_width = epubReadView[pageIndex].getContentWidth();
                // A view is resized only when the reported width differs and its width is not yet
                // known. Its layout width becomes the width plus marginSpace.
                if (old_width != new_width && !epubReadView[pageIndex].isHavaCalcWidth()) {
                    if (old_width != new_width) {
                        epubReadView[pageIndex].setContentWidth(new_width);
                        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(epubReadView[pageIndex].getLayoutParams());
                        layoutParam.width = marginSpace+new_width;
                        epubReadView[pageIndex].setLayoutParams(layoutParam);
                        // When the reader sits at or right of this view's right edge, or inside it
                        // while it still has the one-screen placeholder width, the scroll moves by
                        // the growth so the same content stays on screen. For example, old 1280,
                        // new 3800 and margin 64 shift x by 2584.
                        if (oldX >= pageRight) {
                            horizontalScrollView.scrollPageToX(oldX + (new_width - old_width + marginSpace));
                        } else if (oldX > pageLeft && oldX < pageRight && old_width == EPUBScrollView.screenWidth) {
                            horizontalScrollView.scrollPageToX(oldX + (new_width - old_width + marginSpace));
                        }
                    }
                    // Once set, later reports for this view are ignored until setTextZoom clears
                    // the flag.
                    epubReadView[pageIndex].setHavaCalcWidth(true);
                }

                if (firstOpen && curHtmlNum == pageIndex) {
                    // restore the saved page inside the html once its real width is known: with its pages counted as
                    // TaskCalcPageCount counts them, the percent saved rounded down is rounded up to that page again
                    int pages = (marginSpace + new_width) / EPUBScrollView.screenWidth + 1;
                    // For example, with a width of 3800, a margin of 64 and a screen of 1280,
                    // pages is 3864/1280+1 = 4. A saved 50 percent gives (200+99)/100 = 2, so x is
                    // the view's left plus 2560.
                    int gotoX = epubReadView[curHtmlNum].getLeft() + (percertOfPageInHtml * pages + 99) / 100 * EPUBScrollView.screenWidth;
                    horizontalScrollView.scrollPageAdjustToX(gotoX);
                    old_scroll_x = -1; // the next draw takes that page as the current one, even at the x the last reader left
                    firstOpen = false;
                    // Counting starts only now, so measuring other documents does not compete with
                    // showing the restored page.
                    taskCalcPageCount.start();
                }


                horizontalScrollView.setCanAutoScroll(true);
                // The mask is hidden on the first width adjustment that reaches this point.
                if(imgMask.getVisibility() == View.VISIBLE){
                    imgMask.setVisibility(View.GONE);
                }
            }
        }
    }

    public int getCurrentScrollX() {
        return horizontalScrollView.getScrollX();
    }

    /**
     * Searches the views in order for the one whose global range holds destPage, then steps whole
     * screens from its left edge. For example, with start 11 and destPage 13, x is left plus 2
     * screen widths. The result is -1 when no range matches.
     */
    public int calcGotoPageLocation(int destPage) {
        int gotoX = -1;

        for(int i=0;i<epubReadView.length;i++) {
            if(epubReadView[i].getScaleStartPage() <= destPage && destPage <= epubReadView[i].getScaleEndPage()){
                gotoX = epubReadView[i].getLeft() + (destPage-epubReadView[i].getScaleStartPage()) * EPUBScrollView.screenWidth;
                break;
            }
        }

        return gotoX;
    }

    /**
     * Jumps to a TOC entry. The text after the last '#' is the anchor, and EpubKernel maps the
     * href to a spine index returned as a string.
     */
    public void showChangePage(TocEntry entry) {
        String curHref = entry.getAnchor();
        String anchorName = "";
        int idx = curHref.lastIndexOf("#");
        if (idx != -1) {
            anchorName = curHref.substring(idx + 1);
        }
        int index = Integer.valueOf(epubKernel.getPageIndexByHref(curHref));
	    curHtmlNum = index;

        System.out.println("=====>href:" + curHref + " index:" + index + " anchorName:" + anchorName);
        // If the document is loaded, the anchor script runs now and reports back through
        // getAnchorPos, which leads to adjustScrollToAnchor. Otherwise the anchor is stored and
        // the page reloaded, and onProgressChanged runs the script once loading reaches 100.
        if (idx != -1) {
            if (epubReadView[index].isLoadCompleted()) {
                String jsString = EPUBJavaScript.getAnchorLocationJS(anchorName, jsFuncString);
                epubReadView[index].execJS("javascript:{"+jsString+"}");
            }else {
                epubReadView[index].setAnchorName(anchorName);
                epubReadView[index].setGotoAnchor(true);
                epubReadView[index].loadUrl(epubReadView[index].getEpubHtmlFileUrl());
            }
        } else {
            // Without an anchor, the strip scrolls to the document's first page.
            horizontalScrollView.scrollPageToX(epubReadView[index].getLeft());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with a repeat count of 0, closes the book; any other key
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finishMe();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        if (mySM != null) {
            mySM.unregisterListener(mySL);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mySM != null) {
            mySM.registerListener(mySL, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI);
        }
        // Demo mode is held in landscape.
        if(isDemo) {
            if(this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Loads neighbours around spine index pageIndex, syncing text size first. In demo mode both
     * neighbours load. Otherwise, within the document's first screen, the next document loads and
     * the one two ahead is freed; within its first three screens, the previous one loads and the
     * one two behind is freed. For example, with left 5000 and a 1280 screen, x 5000 to 6279 does
     * both, and 6280 to 8839 only the second.
     */
    public void preLoadPage(int pageIndex) {
        if (isDemo) {
            if (pageIndex - 1 >= 0 && epubReadView[pageIndex - 1] != null) {
                if (epubReadView[pageIndex - 1].getSettings().getTextSize() != textSize) {
                    setTextZoom(epubReadView[pageIndex - 1]);
                }
                epubReadView[pageIndex - 1].loadUrl();
            }
            if (pageIndex + 1 < epubReadView.length && epubReadView[pageIndex + 1] != null) {
                if (epubReadView[pageIndex + 1].getSettings().getTextSize() != textSize) {
                    setTextZoom(epubReadView[pageIndex + 1]);
                }
                epubReadView[pageIndex + 1].loadUrl();
            }
        } else {
            if (epubReadView[pageIndex].getLeft() <= horizontalScrollView.getScrollX()
                    && horizontalScrollView.getScrollX() < epubReadView[pageIndex].getLeft() + EPUBScrollView.screenWidth) {
                if (pageIndex + 2 < epubReadView.length) {
                    epubReadView[pageIndex + 2].freeMemory();
                }
                if (pageIndex + 1 < epubReadView.length) {
                    if (epubReadView[pageIndex + 1].getSettings().getTextSize() != textSize) {
                        setTextZoom(epubReadView[pageIndex + 1]);
                    }
                    epubReadView[pageIndex + 1].loadUrl();
                }
            }
            if (epubReadView[pageIndex].getLeft() <= horizontalScrollView.getScrollX()
                    && horizontalScrollView.getScrollX() < epubReadView[pageIndex].getLeft() + EPUBScrollView.screenWidth * 3) {
                if (pageIndex - 2 >= 0) {
                    epubReadView[pageIndex - 2].freeMemory();
                }
                if (pageIndex - 1 >= 0) {
                    if (epubReadView[pageIndex - 1].getSettings().getTextSize() != textSize) {
                        setTextZoom(epubReadView[pageIndex - 1]);
                    }
                    epubReadView[pageIndex - 1].loadUrl();
                }
            }
        }
    }

    /**
     * Each overload builds a new Message; arguments not given stay 0.
     */
    public void sendMessage(int id) {
        Message msg = new Message();
        msg.what = id;
        mHandler.sendMessage(msg);
    }

    public void sendMessage(int id, int arg1) {
        Message msg = new Message();
        msg.what = id;
        msg.arg1 = arg1;
        mHandler.sendMessage(msg);
    }

    public void sendMessage(int id, int arg1, int arg2) {
        Message msg = new Message();
        msg.what = id;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mHandler.sendMessage(msg);
    }

    /**
     * Fades the page number in only when it is not already visible. Hiding always plays the
     * fade-out.
     */
    public void showPageNumber(boolean showAnimation) {
        if (showAnimation) {
            if (layout_pagenum.getVisibility() != View.VISIBLE) {
                layout_pagenum.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                layout_pagenum.setVisibility(View.VISIBLE);
            }
        } else {
            layout_pagenum.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            layout_pagenum.setVisibility(View.GONE);
        }
    }


    /**
     * old_scroll_x holds the last x handled, so repeated calls at the same x do nothing. Setting
     * it to -1 elsewhere forces the next call to recompute.
     */
    public void setCurPage(int pageIndex) {
        if(isDemo) {
            // Any document other than 6 pauses the videos playing in document 6.
            if(pageIndex != 6) {
                // pause any playing video on the demo page and cover it with its poster image
                epubReadView[6].execJS("javascript:{   var videos = document.getElementsByTagName('video') || []; \n      for (var i = 0; i < videos.length; i++) {         var videoNode =  videos[i];        if (videoNode.paused == false) {           videoNode.pause(); \n          var offset = function (v) { \n             var x = v.offsetLeft,y=v.offsetTop,x1=v.offsetWidth,y1=v.offsetHeight; \n             while ((v = v.offsetParent)) { \n  \t          x += v.offsetLeft; \n  \t          y += v.offsetTop; \n              } \n              return {x:x,y:y,x1:x1,y1:y1}; \n          }; \n           \n      var videoOffset = offset(videoNode); \n      var img = document.createElement(\"img\"); \n      img.src = videoNode.poster; \n      img.style.cssText = \"border:2px solid gray;position:absolute;left:\"+videoOffset.x+\"px;top:\"+videoOffset.y \n      \t\t\t\t\t+\"px;width:\"+videoOffset.x1+\"px;height:\"+videoOffset.y1+\"px;z-index:1000;\"; \n      \t\t\t\t\t\n      \t\t\t\t\timg.onclick = function () {\n      \t\t\t\t\t\tvideoNode.play();\n      \t\t\t\t\t\t//videoNode = null;\n      \t\t\t\t\t\tthis.onclick = null;\n      \t\t\t\t\t\tthis.parentNode.removeChild(this);\n      \t\t\t\t\t};\n      \t\t\t\t\tdocument.body.appendChild(img);\n  } } }");
            }
            int old_x = horizontalScrollView.getScrollX();
            if(old_scroll_x != old_x ) {
                old_scroll_x = old_x;


                    // In demo mode, curPageOfHtml is set to the document index as well, and the
                    // page shown is the document's start page plus that index.
                    curHtmlNum = pageIndex;
                    curPageOfHtml = pageIndex;

                    int gotoPage = epubReadView[curHtmlNum].getScaleStartPage() + curPageOfHtml;
                    sbReadLocation.setMax(totalPage);
                    sbReadLocation.setProgress(gotoPage);
                    tvPageInfo.setText(gotoPage + " / " + sbReadLocation.getMax());

            }
        }else {
            // Outside demo mode, this waits until the saved position is restored, and acts only
            // when x falls within this document's content width.
            if(!firstOpen) {
                int left = epubReadView[pageIndex].getLeft();
                int old_x = horizontalScrollView.getScrollX();
                if (old_scroll_x != old_x) {
                    old_scroll_x = old_x;
                    int nWidth = epubReadView[pageIndex].getContentWidth();
                    if (left <= old_x && old_x < left + nWidth) {
                        curHtmlNum = pageIndex;
                        if(epubReadView[curHtmlNum].getSettings().getTextSize() != textSize) {
                            setTextZoom(epubReadView[curHtmlNum]);
                        }
                        // For example, with left 5000, x 7600 and a 1280 screen, floor(2600/1280)
                        // = 2, so the page is the start page plus 2.
                        int curIndex = (int) Math.floor((old_x - left) / (float)EPUBScrollView.screenWidth);
                        // The label is refreshed when the page changed, when curPosition
                        // disagrees, or when its total is stale because counting raised totalPage.
                        if (curIndex != curPageOfHtml || curPosition != epubReadView[curHtmlNum].getScaleStartPage() + curIndex
                                || !tvPageInfo.getText().toString().endsWith(" / " + totalPage)) {
                            curPageOfHtml = curIndex;
	
	                        int gotoPage = epubReadView[curHtmlNum].getScaleStartPage() + curPageOfHtml;
	                        curPosition = gotoPage;
	
	                        sbReadLocation.setMax(totalPage);
	                        sbReadLocation.setProgress(gotoPage);
	                        tvPageInfo.setText(gotoPage + " / " + sbReadLocation.getMax());
                        }
                    }
                }
            }
        }

    }

    /**
     * Only outside demo mode: it refreshes the seek bar from curPosition, fades in the title and
     * seek bar, and sets the bookmark icon from the stored bookmarks.
     */
    public void showObject() {
        if(!isDemo) {
            sbReadLocation.setMax(totalPage);
            sbReadLocation.setProgress(curPosition);
            layout_pagenum.setVisibility(View.VISIBLE);
            Animation aniTitle = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            Animation aniSeek = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            layout_seekbar.startAnimation(aniSeek);
            layout_title.startAnimation(aniTitle);
            layout_seekbar.setVisibility(View.VISIBLE);
            layout_title.setVisibility(View.VISIBLE);
            imgbtnBookmark.setImageResource(hasBookMark(curPosition) ? R.drawable.ic_bookmark_yes : R.drawable.ic_bookmark_no);
            imgbtnBookmark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs in demo mode too, and also hides the page number and bookmark icon without animation.
     */
    public void hideObject() {
        Animation aniTitle = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        Animation aniSeek = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        layout_seekbar.startAnimation(aniSeek);
        layout_title.startAnimation(aniTitle);
        layout_seekbar.setVisibility(View.GONE);
        layout_title.setVisibility(View.GONE);
        layout_pagenum.setVisibility(View.GONE);
        imgbtnBookmark.setVisibility(View.GONE);
    }

    public void showPdfLoging() {
    	progressbar.setVisibility(View.VISIBLE);
    }

    public void hidePdfLoging() {
    	progressbar.setVisibility(View.GONE);
    }

    public void setWebViewLongPress() {
    }
    

    public int getCurHtmlNum() {
        return curHtmlNum;
    }

    /**
     * True when the store has a bookmark for this book on the given page.
     */
    public boolean hasBookMark(int page) {
        BookBase refer = dbManager.findBookmark(book, page);
		if (refer == null) {
			return false;
		}else {
			return true;
		}
    }

    public EpubKernel getEPUBKernel() {
        return epubKernel;
    }

    /**
     * Configures one reading view. The bridge named "Android" carries its spine index, so
     * callbacks know which document they came from.
     */
    public void initEpubReaderView(EPUBWebView epubview, int index) {

        epubview.getSettings().setLoadWithOverviewMode(true);
        epubview.getSettings().setAppCacheEnabled(false);
        epubview.getSettings().setJavaScriptEnabled(true);
        epubview.getSettings().setAllowFileAccess(true);
        epubview.requestFocus();
        epubview.addJavascriptInterface(new  JavaScriptInterface(this, this, index), "Android");
        int screenDensity = this.getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;

        // Low density maps to CLOSE and high to FAR; any other density keeps MEDIUM.
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
        }
        epubview.getSettings().setDefaultZoom(zoomDensity);
        epubview.getSettings().setSupportZoom(false);
        epubview.setInitialScale(100);
        if (isDemo) {
            textSize = WebSettings.TextSize.NORMAL;
        } else {
            // Reads the stored book again for every view. A nonzero rating sets both textSize and
            // fontSize, while 0 gives LARGER, which matches the default step 4.
            Book dBook = book.getVersion() == 2 ? dbManager.getBookByMd5(book.getFileHash()) : dbManager.getBookById(book.getBookId());
            if(dBook.getRating() != 0) {
                textSize = getTextSizeByFontSize(dBook.getRating());
                fontSize = dBook.getRating();
            }else {
                textSize = WebSettings.TextSize.LARGER;
            }

        }
        epubview.getSettings().setTextSize(textSize);
        epubview.getSettings().setBlockNetworkImage(false);
        // LOAD_CACHE_ONLY makes the view load from cache, never from the network.
        epubview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        epubview.setVerticalScrollBarEnabled(false);
        epubview.setHorizontalScrollBarEnabled(false);

        epubview.setWebViewClient(new EpubWebViewClient(epubview));
        epubview.setWebChromeClient(new WebChromeClient() {
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                EPUBWebView webview = (EPUBWebView)view;
                webview.setLoadPercert(progress);
                // At 100 percent, a pending anchor jump runs its script once and clears the
                // pending state.
                if (progress == 100) {
                    if (webview.isGotoAnchor()) {
                        String jsString = EPUBJavaScript.getAnchorLocationJS(webview.getAnchorName(),jsFuncString);
                        webview.execJS("javascript:{" + jsString + "}");
                        webview.setGotoAnchor(false);
                        webview.setAnchorName("");
                    }
                }


            }
        });

    }

    @Override
    public void onClick(View arg0) {

    }



    /**
     * The WebView calls these methods on its own background thread, so each one forwards its work
     * to mHandler rather than touching views. position is fixed to the spine index given at
     * creation.
     */
    public class JavaScriptInterface {
        final EPUBReadingActivity activity;
        Context mContext;
        int position;
        JavaScriptInterface(EPUBReadingActivity act, Context c, int idx) {
            this.activity = act;
            mContext = c;
            position = idx;
        }


        public void setContentWidth(int size) {
            sendMessage(ADJUST_WEBVIEW_WIDTH, position, size);


        }

        public void getAnchorPos(String anchorX) {
            // The x arrives as text and is truncated; for example, "1536.7" becomes 1536.
            int locationX = (int) Float.parseFloat(anchorX);
            sendMessage(EXECJS_GET_ANCHOR_COMPLETE, position, locationX);
        }

        public void execJsComplete() {
            sendMessage(EXECJS_COMPLETE, position, 0);
        }

        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A loaded view is measured from its own width by TaskCalcPageCount, and anchor jumps run on
     * it directly.
     */
    public void execJsComplete(int index) {
        this.epubReadView[index].setLoadCompleted(true);
    }

    /**
     * Destroys every view in the array, which therefore must have no empty slots.
     */
    public void dispose() {

        if (epubReadView != null) {
            for (int i = 0; i < epubReadView.length; i++) {
                epubReadView[i].destroy();
            }
        }
    }

    /**
     * Stopping first wakes the count task so that it returns. The position is saved after the
     * views are destroyed, using only fields that outlive them.
     */
    public void finishMe() {
        if (taskCalcPageCount != null) {
            taskCalcPageCount.stop();
        }

        dispose();
        saveRemoteReadInfo();
        this.finish();
    }

    /**
     * Performs the same cleanup and save before the activity is rebuilt for a configuration
     * change; null means no state is carried across.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {

        if (taskCalcPageCount != null) {
            taskCalcPageCount.stop();
        }

        dispose();
        saveRemoteReadInfo();
        return null;
    }

    /**
     * Runs only for changes the activity handles itself. It stops counting, because page counts
     * depend on orientation, and refreshes screenMode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (taskCalcPageCount != null) {
            taskCalcPageCount.stop();
        }
        screenMode = this.getResources().getConfiguration().orientation;
    }

    /**
     * Packs the position with 8 bits per field, the layout onCreate decodes. For example, page 45
     * of 100 gives 45, and page 2 of 4 in html 3 gives 50, so status is 196608 + 12800 + 45 =
     * 209453. Both percents are rounded down.
     */
    public void saveRemoteReadInfo() {
        if (epubReadView != null) {
            percertOfTotal = 0;
            percertOfPageInHtml = 0;
            if (totalPage > 0) {
                percertOfTotal = (int) (Math.floor(curPosition / (float) totalPage * 100));
            }
            
            if (epubReadView[curHtmlNum].getScalePageCount() > 0) {
                percertOfPageInHtml = (int) Math.floor(curPageOfHtml / (float) epubReadView[curHtmlNum].getScalePageCount() * 100);
            }

            curDbPage = (curHtmlNum << 16) + (percertOfPageInHtml << 8) + percertOfTotal;

            System.out.println("let me check the value of fontsize："+fontSize);
            // The text size step, the packed position, and a yyyyMMddHHmmss timestamp are stored
            // together.
            book.setRating(fontSize);
            book.setStatus(curDbPage);
            book.setPublisherName(DateUtils.format("yyyyMMddHHmmss", new Date()));
            dbManager.updateReadProgress(book);
            // Only books whose version is not 2 are synced with the server after saving.
            if(book.getVersion() != 2) {
                taskSyncReadInfo = new TaskSyncReadInfo(this);
                taskSyncReadInfo.execute();
            }


        }
    }

    /**
     * Uses the same task as saving: it uploads the local bookmarks and takes the server's list
     * back.
     */
    public void getRemoteReadInfo() {
        if(book.getVersion() != 2) {
            taskSyncReadInfo = new TaskSyncReadInfo(this);
            taskSyncReadInfo.execute();
        }
    }

    /**
     * Shared by setCurPage and the count task; -1 marks the position as stale.
     */
    private static int old_scroll_x = 0;

    /**
     * Background loop over the documents in spine order, with pause, run and stop states
     * coordinated on lock_calc. Start pages accumulate from totalPage, so document i starts one
     * past the pages of everything counted before it. Loaded views are measured directly, and
     * others are loaded into calcWebView, with the loop held until CalcJavaScriptInterface records
     * them and calls resume.
     */
    public class TaskCalcPageCount extends AsyncTask<String, Integer, String> {
        final EPUBReadingActivity activity;
        private byte[] lock_calc = new byte[0];
        EPUBWebView calcWebView;
        boolean loadComplete = true;
        private final int ST_PAUSE = 0;
        private final int ST_RUN = 1;
        private final int ST_STOP = 2;
        /**
         * Starts paused, so the loop waits for start().
         */
        int status = ST_PAUSE;

        public TaskCalcPageCount(EPUBReadingActivity act) {
            super();
            this.activity = act;
            initView();
        }

        /**
         * Runs on the main thread from initData, so adding the view here is allowed. Density
         * defaults to FAR, and above high density the text size is NORMAL rather than LARGER.
         */
        private void initView() {
            calcWebView = new EPUBWebView(activity.context);
            linearLayoutCalcPageCount.addView(calcWebView, new LinearLayout.LayoutParams(EPUBScrollView.screenWidth, EPUBScrollView.screenHeight));
            calcWebView.getSettings().setLoadWithOverviewMode(true);
            calcWebView.getSettings().setJavaScriptEnabled(true);
            calcWebView.getSettings().setAllowFileAccess(true);
            calcWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            calcWebView.requestFocus();
            CalcJavaScriptInterface jInterface = new CalcJavaScriptInterface(this);
            calcWebView.addJavascriptInterface(jInterface, "Android");
            calcWebView.setWebViewClient(new EpubWebViewClient(calcWebView));

            int screenDensity = activity.getResources().getDisplayMetrics().densityDpi;
            WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;
            switch (screenDensity) {
                case DisplayMetrics.DENSITY_LOW:
                    zoomDensity = WebSettings.ZoomDensity.CLOSE;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    zoomDensity = WebSettings.ZoomDensity.FAR;
                    break;
            }
            calcWebView.getSettings().setDefaultZoom(zoomDensity);
            calcWebView.getSettings().setSupportZoom(false);
            calcWebView.setInitialScale(100);
                if(screenDensity > DisplayMetrics.DENSITY_HIGH) {
                    calcWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
                }else {
                    calcWebView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
                }

            calcWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            calcWebView.getSettings().setSupportMultipleWindows(false);
            calcWebView.getSettings().setBlockNetworkImage(false);
            calcWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            calcWebView.setVerticalScrollBarEnabled(false);
            calcWebView.setHorizontalScrollBarEnabled(false);

            calcWebView.setWebChromeClient(new WebChromeClient() {
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                }

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                }
            });
        }

        @Override
        protected String doInBackground(String... paras) {
        	try {
	            // every document's pages were kept from an earlier count (read.rec)
	            if (activity.spineWebviewMap.size() == activity.epubReadView.length) {
	                activity.bakCalcComplete = true;
	                return "SUCCESS";
	            }
	            for (int i = 0; i < activity.epubReadView.length; i++) {
	                synchronized (lock_calc) {
	                    // A waiting loop is woken by pause, start or stop, each of which notifies
	                    // under this lock.
	                    if (status == ST_PAUSE) {
	                        lock_calc.wait();
	                    }
	
	                    if (status == ST_STOP) return "SUCCESS";
	                    if (activity.epubReadView[i].isLoadCompleted()) {
	                        PageRecord pageRec = new PageRecord();
	                        int pageCount = 1;
	                        pageRec.index = i;
	                        int width = activity.epubReadView[i].getContentWidth();
	                        // A document exactly one screen wide is one page; otherwise the count
	                        // is (width + margin) / screen + 1. For example, 3800 + 64 = 3864
	                        // gives 3 + 1 = 4, which covers pages 11 to 14 when totalPage was 10.
	                        if(width == EPUBScrollView.screenWidth) {
	                            pageCount = 1;
	                            activity.epubReadView[i].setScalePageCount(pageCount);
	                            activity.epubReadView[i].setScaleStartPage(activity.totalPage + 1);
	                            activity.epubReadView[i].setScaleEndPage(activity.totalPage + pageCount);
	                            pageRec.index = i;
	                            pageRec.contentWidth = activity.epubReadView[i].getContentWidth();
	                            pageRec.pageCount = pageCount;
	                            pageRec.startPage = activity.totalPage + 1;
	                            pageRec.endPage = activity.totalPage + pageCount;
	                        }else {
	                            pageCount = ((width + activity.marginSpace)/EPUBScrollView.screenWidth) + 1;
	                            activity.epubReadView[i].setScalePageCount(pageCount);
	                            activity.epubReadView[i].setScaleStartPage(activity.totalPage + 1);
	                            activity.epubReadView[i].setScaleEndPage(activity.totalPage + pageCount);
	                            pageRec.index = i;
	                            // The stored width includes the margin, which matches the layout
	                            // width adjustWebViewWidth gives the view.
	                            pageRec.contentWidth = activity.epubReadView[i].getContentWidth() + activity.marginSpace;
	                            pageRec.pageCount = pageCount;
	                            pageRec.startPage = activity.totalPage + 1;
	                            pageRec.endPage = activity.totalPage + pageCount;
	                        }
	
	                        activity.spineWebviewMap.put(i, pageRec);
	                        // its pages are known now: the next draw shows the page number
	                        old_scroll_x = -1;
	                        activity.epubReadView[activity.curHtmlNum].postInvalidate();
	                        // totalPage grows only after this document's range is set, so the next
	                        // document starts right after it.
	                        activity.totalPage = activity.totalPage + pageCount;
	                        // The loop continues without waiting, because no web callback is
	                        // needed.
	                        status = ST_RUN;
	                    } else {
	                        // measure the page off screen; the JavaScript callback resumes this task
	                        status = ST_PAUSE;
	                        final int index = i;
	                        // The WebView must be used on the main thread. Index i is not
	                        // revisited: the bridge records document i, and the wait at the top of
	                        // the next pass holds the loop until it does.
	                        activity.runOnUiThread(new Runnable() {
	                            public void run() {
	                                calcWebView.setPageIndex(index);
	                                calcWebView.freeMemory();
	                                calcWebView.clearCache(false);
	                                calcWebView.setCalcMode(true);
	                                calcWebView.clearHistory();
	                                calcWebView.loadUrl(activity.epubReadView[index].getEpubHtmlFileUrl());
	                            }
	                        });
	                    }
	
	                }
	            }
	            // the last document was counted here rather than by the bridge below
	            if (status == ST_RUN) {
	                activity.bakCalcComplete = true;
	                activity.epubKernel.saveReadRecord(activity.totalPage, activity.spineWebviewMap);
	            }
        	}catch(Exception e){
        		e.printStackTrace();
        	}
            return "SUCCESS";
        }
        
        

        /**
         * Each control sets status before notifying, so the woken loop sees the new state.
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
        
        public void stop() {
            status = ST_STOP;
            synchronized (lock_calc) {
                lock_calc.notify();
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {

        }


        /**
         * Called by the measuring page's script. calcWebView's page index tells which document was
         * just measured, and the same page formula as the loop's is applied.
         */
        class CalcJavaScriptInterface {
            final TaskCalcPageCount task;

            CalcJavaScriptInterface(TaskCalcPageCount task) {
                this.task = task;
            }

            public void setContentWidth(int width) {
                // After stop, late reports are dropped, so totals and records stay as they were.
                if (task.status == ST_STOP) return;
                int pageIndex = calcWebView.getPageIndex();
                int pageCount = 1;
                PageRecord pageRec = new PageRecord();
                if(width == EPUBScrollView.screenWidth) {
                    pageCount = 1;
                    activity.epubReadView[pageIndex].setScalePageCount(pageCount);
                    activity.epubReadView[pageIndex].setScaleStartPage(activity.totalPage + 1);
                    activity.epubReadView[pageIndex].setScaleEndPage(activity.totalPage + pageCount);
                    pageRec.index = pageIndex;
                    pageRec.contentWidth = width;
                    pageRec.pageCount = pageCount;
                    pageRec.startPage = activity.totalPage + 1;
                    pageRec.endPage = activity.totalPage + pageCount;
                }else {
                    pageCount = ((width + marginSpace)/EPUBScrollView.screenWidth) + 1;
                    activity.epubReadView[pageIndex].setScalePageCount(pageCount);
                    activity.epubReadView[pageIndex].setScaleStartPage(activity.totalPage + 1);
                    activity.epubReadView[pageIndex].setScaleEndPage(activity.totalPage + pageCount);
                    pageRec.index = pageIndex;
                    pageRec.contentWidth = marginSpace + width;
                    pageRec.pageCount = pageCount;
                    pageRec.startPage = activity.totalPage + 1;
                    pageRec.endPage = activity.totalPage + pageCount;
                }

                activity.spineWebviewMap.put(pageIndex, pageRec);
                old_scroll_x = -1;
                activity.epubReadView[activity.curHtmlNum].postInvalidate();
                activity.totalPage = activity.totalPage + pageCount;
                activity.sbReadLocation.setMax(activity.totalPage);
    
                runOnUiThread(new Runnable() {
                    public void run() {
                        calcWebView.freeMemory();
                        calcWebView.clearCache(false);
                    }
                });
                loadComplete = true;

                // If the document's own view has not loaded, the measured width is sent so the
                // strip view is widened now.
                if (!activity.epubReadView[pageIndex].isLoadCompleted()) {
                    sendMessage(ADJUST_WEBVIEW_WIDTH_BAKPROGRESS, pageIndex, width);
                }

                // The last document ends counting: the measuring view is destroyed, completion is
                // flagged, and the records are saved for the next open.
                if (pageIndex == activity.epubReadView.length - 1) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            calcWebView.destroy();
                        }
                    });
                    activity.bakCalcComplete = true;
                    try {
                        activity.epubKernel.saveReadRecord(activity.totalPage, activity.spineWebviewMap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Wakes the loop for the next document.
                task.resume();
            }

            public void execJsComplete() {
            }


        }
    }

    /**
     * Uploads this book's local bookmarks with the user and book. A server list that comes back
     * replaces both mapBookmark and the stored bookmarks. Any exception turns into code -1 with
     * its message, and nothing is done with the result afterwards.
     */
    public class TaskSyncReadInfo extends AsyncTask<String, Integer, ReadInfoResponse> {
        private ProgressDialog progressDialog;
        final EPUBReadingActivity activity;
        private BookOrderApi bookManger = new BookOrderApi();

        public TaskSyncReadInfo(EPUBReadingActivity act) {
            super();
            this.activity = act;
        }

        @Override
        protected ReadInfoResponse doInBackground(String... paras) {
            
            ReadInfoResponse rst = new ReadInfoResponse();
            try {
            	ArrayList<BookBase> bookMarks = dbManager.getBookmarksByBookId(book.getBookId());
                rst = bookManger.uploadReadInfo(activity.user, activity.book, bookMarks);
                // A response without bookmarks leaves both the local map and the store untouched.
                if (rst.bookmarks == null) {
                    return rst;
                }
                activity.mapBookmark.clear();
                for (BookBase bm : (ArrayList<BookBase>) rst.bookmarks) {
                    // Keyed by page number, so two bookmarks on one page keep only the later one.
                    activity.mapBookmark.put(bm.getVersion(), bm);
                }
                dbManager.replaceBookmarks(activity.book.getBookId(), rst.bookmarks);

            } catch (Exception ex) {
                rst.code = -1;
                rst.message = ex.getMessage();
            }

            return rst;
        }

        @Override
        protected void onPreExecute() {
        }
        
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ReadInfoResponse rst) {

        }
    }

    /**
     * Loads the table of contents off the main thread. Books whose version is not 2 try
     * CatalogReader first and fall back to the EPUB TOC when it is empty, while version 2 uses the
     * EPUB TOC directly. Both then flatten it into listAllChapter. Exceptions are printed, and the
     * result is "SUCCESS" either way.
     */
    public class TaskOpenBook extends AsyncTask<String, Integer, String> {
        private ProgressDialog progressDialog;
        final EPUBReadingActivity activity;
        private Book book;

        public TaskOpenBook(EPUBReadingActivity act, Book book) {
            super();
            this.activity = act;
            this.book = book;
        }

        @Override
        protected String doInBackground(String... paras) {
            try {
                if (book.getVersion() != 2) {
                    activity.bookInfo = new CatalogReader(book);
                    activity.bookRootChapters = activity.bookInfo.loadCatalog();
                    if(bookRootChapters.length == 0) {
                        activity.bookRootChapters = activity.epubKernel.getToc();
                    }
                    resolveChapter();
                }else if(book.getVersion() == 2) {
                    activity.bookRootChapters = activity.epubKernel.getToc();
                    resolveChapter();
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }
            return "SUCCESS";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {

            // Closing with the shelf animation happens only for the result "ERROR".
            if (result.equals("ERROR")) {
                Bitmap animationImage = DeviceUtils.captureActivity(activity.context, EPUBReadingActivity.activity);
                BookShelfActivity.activity.startCloseBookAnimation(animationImage);
                activity.finish();
            }

        }
    }

    public void stopMediaPlay() {
    }

    /**
     * For example, with chapters covering pages 1 to 10, 11 to 20 and 21 to 30, page 15 hits mid 1
     * on the first probe and returns 1. Chapters in the same html share one range, so any of them
     * may be returned.
     */
    public int getChapterByPage(int gotoPage) {
        int chapterSize = listAllChapter.size();
        int low = 0;
        int hight = chapterSize - 1;
        int mid = 0;
        // binary search over the flattened chapter list by page range of each chapter's html
        while (low <= hight) {
            mid = (low + hight) >>> 1;
            TocEntry node = (TocEntry) listAllChapter.get(mid);
            String href = node.getAnchor();
            // EpubKernel returns the spine index as text, which is parsed before indexing the
            // views.
            int idx = Integer.parseInt(epubKernel.getPageIndexByHref(href));
            int endPage = epubReadView[idx].getScaleEndPage();
            int startPage = epubReadView[idx].getScaleStartPage();
            if (startPage > gotoPage) {
                hight = mid - 1;
            } else if (endPage < gotoPage) {
                low = mid + 1;
            } else {
                return mid;
            }
        }

        // the page lies between chapters: the last one that starts before it
        return hight < 0 ? 0 : hight;
    }
    /**
     * Guards adjustWebViewWidth. As a field initializer it exists from construction, even though
     * it is declared last.
     */
    private byte[] lock_adjust = new byte[0];
}
