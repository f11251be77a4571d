/*
 * Shows a book's spine documents side by side in one horizontal scroll view, one EPUBWebView per
 * document, and maps the scroll position to a global 1-based page number. onCreate finds the
 * stored book row, unpacks and opens the file through EpubKernel and loads any saved page records;
 * initData then sizes each view from those records or to one screen. Widths arriving through the
 * JavaScript bridges are posted to mHandler, so views are resized on the UI thread.
 * TaskCalcPageCount measures documents without records one at a time in a hidden WebView, assigns
 * page ranges and saves them after the last one. The reading spot is packed into the book's status
 * integer on close and unpacked on open, and TaskSyncReadInfo uploads local bookmarks and takes
 * back the server's set.
 */
package com.veldero.reader.ui.action;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.veldero.ah2.R;
import com.veldero.epub.EpubKernel;
import com.veldero.epub.PageRecord;
import com.veldero.exception.StorageException;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Activity state is shared by the handler, the nested tasks and both JavaScript bridges: tasks
 * write fields such as totalPage, spineWebviewMap and listAllChapter directly, while resizing and
 * scrolling of views go to the UI thread through sendMessage or runOnUiThread.
 */
public class CHMReadingActivity extends BaseActivity implements View.OnClickListener {

    static String TAG = "EPUBReadingActivity";

    /**
     * Set to the newest instance in onCreate; finishMe and TaskOpenBook pass it to
     * DeviceUtils.captureActivity to get the screenshot for the closing animation.
     */
    static public CHMReadingActivity activity;
    /**
     * Side margin in pixels, recomputed by setWEBCSS from EPUBScrollView.screenWidth; it is static
     * so the nested tasks can add it to measured widths when sizing views and counting pages.
     */
    static public int marginSpace = 0;
    /**
     * Script text read from a raw resource in initData and handed to
     * EPUBJavaScript.getAnchorLocationJS when a TOC anchor has to be located inside a page.
     */
    static public String jsFuncString;

    /**
     * 目录常量定义
     */
    private final int Item_Catalog = 1;
    private final int Item_Note = 2;
    private final int Item_Bookmark = 3;
    private final int Item_Goto = 4;
    /**
     * 用于handler中定义状态
     */
    public final int LOADING_SHOW = 0x00;
    /**
     * Message codes for mHandler; senders put a spine index in arg1 and, where needed, a width or
     * an x offset in arg2.
     */
    public final int LOADING_HIDE = 0x01;
    public final int SHOW_SYSINFO = 0x02;
    public final int SHOW_PDF_READER_TOOLBAR = 0x03;
    public final int HIDE_PDF_READER_TOOLBAR = 0x04;
    public final int GOTO_PAGE = 0x05;
    public final int ADJUST_BOOKMARK_IMG_POS = 0x06;
    /**
     * ADJUST_WEBVIEW_WIDTH comes from a visible view's bridge and the BAKPROGRESS variant from the
     * counting task's bridge; both reach adjustWebViewWidth and differ only in the adjustPos flag.
     */
    public final int ADJUST_WEBVIEW_WIDTH = 0x07;
    public final int ADJUST_WEBVIEW_WIDTH_BAKPROGRESS = 0x08;
    public final int EXECJS_COMPLETE = 0x09;
    public final int EXECJS_GET_ANCHOR_COMPLETE = 0x0A;
    private static float PAGE_SCALE_EXTEND_RATE = 0.20f;

    /**
     * Orientation from the current Configuration, refreshed in onCreate and onConfigurationChanged
     * before each loadReadRecord call, so that call receives the current orientation along with
     * pageScale.
     */
    public static int screenMode = 2;

    private byte[] request;

    private TaskOpenBook taskOpenBook;
    /**
     * Replaced by a new task on each configuration change; an AsyncTask can be executed once only,
     * so the old one is stopped and a fresh one is created.
     */
    private TaskCalcPageCount taskCalcPageCount;
    private TaskSyncReadInfo taskSyncReadInfo;
    private ProgressBar progressbar;
    private LinearLayout layout_seekbar;
    private RelativeLayout layout_content;
    private LinearLayout layout_pagenum;
    private RelativeLayout layout_title;
    private ImageView img_btn_search;
    private ImageView btnCatBookmark;
    private Button btnHome;

    public static String WEBVIEW_CCS = "";

    /**
     * Set only for version 1 books, by TaskOpenBook; popCatlogWindow loads the catalog through it
     * and skips loading when it is null.
     */
    CatalogReader bookInfo;
    /**
     * Top-level catalog entries loaded when the catalog popup is first built; item clicks index
     * into this array by list position.
     */
    TocEntry[] bookChapters;
    /**
     * Table of contents roots from CatalogReader or EpubKernel, flattened into listAllChapter by
     * resolveChapter.
     */
    TocEntry[] bookRootChapters;

    /**
     * Built on the first popCatlogWindow call and reused afterwards.
     */
    PopupWindow catlogWindow;
    ReadLocationSeekBar sbReadLocation;
    ReadTipInfoView vReadLocationTip;

    ImageView imgbtnBookmark;
    TextView tvPageInfo;
    //本地书籍和服务器"书"信息
    Book book;
    private ReadInfoResponse response;
    /**
     * Session singleton fetched in initData and passed to uploadReadInfo by TaskSyncReadInfo.
     */
    UserSession user;
    private ImageManager imageManager;

    /**
     * Leaf TOC entries in depth-first order, filled on TaskOpenBook's worker thread;
     * getChapterByPage binary-searches it, so its order is taken as page order.
     */
    ArrayList listAllChapter = new ArrayList();
    /**
     * Bookmarks from the last server sync, keyed by getVersion, which holds the bookmark's page
     * number; cleared and refilled on each sync that returns bookmarks.
     */
    HashMap mapBookmark = new HashMap();
    /**
     * 用于判断目录及位置定位使用
     */
    int curIndexPage = 0;
    /**
     * With curIndexPage, the page span of the chapter the seek bar last landed in; while the thumb
     * stays strictly between the two, the chapter lookup is skipped.
     */
    int nextIndexPage = 0;
    /**
     * Index into listAllChapter of that chapter, or -1 before any lookup, which forces the first
     * lookup to run.
     */
    int currentChapterIndex = -1;
    /**
     * Title shown in the seek bar tip; it starts as the book name until a chapter is found.
     */
    String currentChapName = "";

    // 配置阅读背景设置
    private boolean isNight = false;

    /**
     * Unpacks and opens the book file, supplies spine URLs, the TOC and page records, and stores
     * the records again through saveReadRecord.
     */
    EpubKernel epubKernel;

    /**
     * Hidden view added to the counting layout in initData; TaskCalcPageCount creates and uses a
     * separate view of its own.
     */
    private EPUBWebView calcWebView;
    /**
     * One view per spine entry; an element's array index is its spine index and also the position
     * its JavaScript bridge reports back with.
     */
    EPUBWebView[] epubReadView;

    /**
     * Scrolls the row of document views horizontally; its scroll x is compared with each view's
     * getLeft.
     */
    EPUBScrollView horizontalScrollView;

    /**
     * Text size for document views; initEpubReaderView resets it to LARGER and zoomIn or zoomOut
     * change it, after which preLoadPage and setCurPage reapply it to a view whose setting differs
     * when they reach that view.
     */
    private WebSettings.TextSize textSize;

    private String title;
    private String readingPages;
    private String readingTitle;

    private int preselectedItemPosition;
    private int selectedItemPosition;

    private ArrayList loadList = new ArrayList();
    private ImageView img_btn_font_zoomin;
    private ImageView img_btn_font_zoomout;
    private ImageView imgMask;

    /**
     * Scale passed to loadReadRecord together with screenMode.
     */
    private int pageScale = 100;
    /**
     * Zoom level from 1 to 5 that zoomIn and zoomOut map to WebSettings.TextSize; the start value
     * 4 matches the LARGER size given to each view.
     */
    private int fontSize=4;
    private int fontSizeNew = 26;//默认字体
    /**
     * Total pages counted so far; the counting task adds each document's count as it is measured.
     */
    int totalPage = 0;
    /**
     * Spine index of the document being read; it is also the field stored in bits 16 to 23 of the
     * book's status.
     */
    int curHtmlNum = 0;//历史记录:序列号 翻页记录(该章节页码百分比 0 - 100)，总页码百分比
    /**
     * Zero-based screen index inside the current document, set by setCurPage and turned into a
     * percentage when saving.
     */
    private int curPageOfHtml = 0;
    /**
     * Percentage of the whole book, 0 to 100, kept in the low byte of the status.
     */
    private int percertOfTotal = 0;
    /**
     * Percentage through the current document, kept in bits 8 to 15 of the status and used on open
     * to scroll back into that document.
     */
    private int percertOfPageInHtml = 0;
    /**
     * Set when counting finishes or when every record was already saved; until then the seek bar
     * does no chapter lookup, because getChapterByPage reads the views' page ranges.
     */
    boolean bakCalcComplete = false;

    /**
     * Container for the hidden WebViews used for measuring.
     */
    LinearLayout linearLayoutCalcPageCount;
    private LinearLayout linearLayoutEpub;
    /**
     * Current global page, 1-based; the seek bar, bookmarks and the saved percentage use it.
     */
    int curPosition = 1;
    /**
     * Packed reading position read from and written to the book's status.
     */
    private int curDbPage = 0;
    /**
     * True until the first width report for the restored document scrolls to the saved spot;
     * setCurPage ignores scrolling while it is set.
     */
    private boolean firstOpen = true;

    private HashMap pageLocationMap = new HashMap();

    private float pageRelativePercert = 0;

    /**
     * Maps an Integer spine index to a PageRecord holding width, page count, start and end page;
     * it comes from loadReadRecord or starts as a new empty map, and the counting task fills it
     * until its size equals the number of views.
     */
    HashMap spineWebviewMap;

    /**
     * Created during construction on the main thread, so its messages are handled there; bridge
     * and task threads use sendMessage to get layout work done on it.
     */
    private Handler mHandler = new Handler() {
        @Override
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
                    // Sent by the catalog popup with the target page in arg1.
                    PDFFlipControler.gotoPage(msg.arg1);
                    break;
                case ADJUST_BOOKMARK_IMG_POS:
                    adjustBookMarkImgPosition(msg.arg1, msg.arg2);
                    break;
                case ADJUST_WEBVIEW_WIDTH:
                    adjustWebViewWidth(msg.arg1, msg.arg2, true);
                    break;
                case ADJUST_WEBVIEW_WIDTH_BAKPROGRESS:
                    adjustWebViewWidth(msg.arg1, msg.arg2, false);
                    break;
                case EXECJS_COMPLETE:
                    // Marks that document loaded, so later anchor jumps run their script at once
                    // instead of reloading the page.
                    execJsComplete(msg.arg1);
                    break;
                case EXECJS_GET_ANCHOR_COMPLETE:
                    adjustScrollToAnchor(msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Document widths and page counts depend on screen width, so counting for the old layout
        // is stopped when the configuration changes, and the views are laid out and counted again
        // for the new one.
        taskCalcPageCount.stop();
        // Read after super, so reinitView and the next loadReadRecord use the new orientation.
        screenMode = this.getResources().getConfiguration().orientation;
        try {
            // A failure while reloading records is printed, and counting is still restarted.
            reinitView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The new task starts paused; start releases it right away because no first-open scroll is
        // pending here.
        taskCalcPageCount = new TaskCalcPageCount(CHMReadingActivity.this);
        taskCalcPageCount.execute();
        taskCalcPageCount.start();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.reader_epub);

        screenMode = this.getResources().getConfiguration().orientation;
        firstOpen = true;

        // Static reference read by finishMe and TaskOpenBook when capturing the screen.
        CHMReadingActivity.activity = this;

        this.book = (Book) this.getIntent().getSerializableExtra("book");

        Book tmpbook;
        // Version 2 books are looked up by file hash, others by id; the stored row's status
        // carries the last reading position.
        if(this.book.getVersion()==2) {
            tmpbook = this.dbManager.getBookByMd5(this.book.getFileHash());
        }else{
            tmpbook = this.dbManager.getBookById(this.book.getBookId());
        }
        curPosition = 1;
        // Status packs three bytes: spine index in bits 16 to 23, percent within that document in
        // bits 8 to 15 and percent of the book in bits 0 to 7. For example, 209428 gives document
        // 3, 50 percent into it and 20 percent overall.
        curDbPage = tmpbook.getStatus();
        this.curHtmlNum = (curDbPage & 0xFF0000)>>16;
        this.percertOfPageInHtml = (curDbPage & 0xFF00)>>8;
        this.percertOfTotal = (curDbPage & 0xFF);


        if(curPosition<=0){
            curPosition = 1;
        }
        epubKernel = new EpubKernel();
        try{
            // Both directories come from the download directory; the second is its temp subfolder.
            epubKernel.initDirs(ReaderHelper.getDownloadDir().toString(), ReaderHelper.getDownloadDir().toString() + "/temp");
            // Version 2 books are opened by extra info and file hash, others by their file name
            // with no hash.
            if(this.book.getVersion()==2){
                epubKernel.unpack(this.book.getExtraInfo(), this.book.getFileHash());
                epubKernel.open(this.book.getExtraInfo(), this.book.getFileHash());
            }else{
                epubKernel.unpack(this.book.getBfmFileName(), null);
                epubKernel.open(this.book.getBfmFileName(), null);
            }

            //加载阅读记录
            epubKernel.loadReadRecord(this.pageScale, this.screenMode);
        }catch(Exception e){
            // Any failure to open closes the reader with the shelf's closing animation; the return
            // keeps initUiView from running against a book that did not open.
            Bitmap bmp = DeviceUtils.captureActivity(context, activity);
            BookShelfActivity.activity.startCloseBookAnimation(bmp);
            finish();
            return;
        }

        initUiView();
    }

    private void initUiView() {
        this.imgMask = (ImageView) this.findViewById(R.id.imgMask);
        this.horizontalScrollView = (EPUBScrollView) this.findViewById(R.id.horizontalScrollView);
        this.linearLayoutEpub = (LinearLayout) this.findViewById(R.id.linearLayoutEpub);
        this.linearLayoutCalcPageCount = (LinearLayout) this.findViewById(R.id.linearLayoutCalcPageCount);

        this.sbReadLocation = (ReadLocationSeekBar) this.findViewById(R.id.sbReadLocation);
        this.vReadLocationTip = (ReadTipInfoView) this.findViewById(R.id.vReadLocationTip);
        this.tvPageInfo = (TextView) this.findViewById(R.id.txtPageinfo);

        this.progressbar = (ProgressBar) this.findViewById(R.id.pdfloadingbar);
        this.layout_seekbar = (LinearLayout) this.findViewById(R.id.layout_seekbar);
        this.layout_content = (RelativeLayout) this.findViewById(R.id.layout_content);
        this.layout_pagenum = (LinearLayout) this.findViewById(R.id.layout_pagenum);
        this.layout_title = (RelativeLayout) this.findViewById(R.id.layout_title);
        this.img_btn_search = (ImageView) this.findViewById(R.id.img_btn_search);

        this.btnCatBookmark = (ImageView)this.findViewById(R.id.btnCatBookmark);

        this.imgbtnBookmark = (ImageView) this.findViewById(R.id.imgbtnBookmark);
        this.btnHome = (Button) this.findViewById(R.id.btnHome);

        this.img_btn_font_zoomin = (ImageView) this.findViewById(R.id.img_btn_font_zoomin);
        this.img_btn_font_zoomout = (ImageView) this.findViewById(R.id.img_btn_font_zoomout);

        // initData reads every view field set above, so it runs last.
        initData();
    }

    private void initData() {

        try {
            // On IOException the trace is printed and jsFuncString keeps its earlier value.
            jsFuncString = DeviceUtils.readRawReader(this.context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.calcWebView = new EPUBWebView(this.context);

        // One slot per spine entry; the loop below creates the views.
        this.epubReadView = new EPUBWebView[this.epubKernel.getSpineIdrefs().size()];
        this.linearLayoutEpub.setBackgroundColor(Color.BLACK);
        this.linearLayoutCalcPageCount.addView(this.calcWebView);

        Map spine = this.epubKernel.getSpineIdrefs();
        this.spineWebviewMap = this.epubKernel.getPageRecords();
        this.totalPage = this.epubKernel.getTotalPages();

        // marginSpace is set from the current screen width before any width report can use it.
        CHMReadingActivity.this.setWEBCSS();
        // Views are appended in spine order, and later code takes each view's getLeft as its x
        // position in the scroll view.
        linearLayoutEpub.removeAllViews();

        for (int i = 0; i < spine.size(); i++) {
            epubReadView[i] = new EPUBWebView(this.context);
            // A saved record restores width and page range and marks the view measured, so
            // adjustWebViewWidth leaves its size alone; otherwise the view starts one screen wide
            // and unmeasured.
            if(this.spineWebviewMap!=null && this.spineWebviewMap.containsKey(i)){
                PageRecord p = (PageRecord)this.spineWebviewMap.get(i);
                linearLayoutEpub.addView(epubReadView[i], new LinearLayout.LayoutParams(p.contentWidth, EPUBScrollView.screenHeight));
                initEpubReaderView(epubReadView[i],i);
                epubReadView[i].setEpubHtmlFileUrl(epubKernel.getPageUrl(i));
                epubReadView[i].setPageIndex(i);
                epubReadView[i].setContentWidth(p.contentWidth);
                epubReadView[i].setScalePageCount(p.pageCount);
                epubReadView[i].setScaleStartPage(p.startPage);
                epubReadView[i].setScaleEndPage(p.endPage);
                epubReadView[i].setHavaCalcWidth(true);
            }else{
                linearLayoutEpub.addView(epubReadView[i], new LinearLayout.LayoutParams(EPUBScrollView.screenWidth, EPUBScrollView.screenHeight));
                initEpubReaderView(epubReadView[i],i);
                epubReadView[i].setEpubHtmlFileUrl(epubKernel.getPageUrl(i));
                epubReadView[i].setPageIndex(i);
                epubReadView[i].setContentWidth(EPUBScrollView.screenWidth);
                epubReadView[i].setHavaCalcWidth(false);
            }
        }

        imgMask.setVisibility(ImageView.GONE);

        // The counting task puts records into this map, so a null result from the kernel is
        // replaced.
        if(this.spineWebviewMap==null){
            this.spineWebviewMap = new HashMap();
        }
        this.user = UserSession.getInstance();

        this.btnHome.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finishMe();
                saveRemoteReadInfo();
            }});

        this.btnCatBookmark.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switchManager.openCatalog(CHMReadingActivity.this, book);
            }});

        // Toggles a bookmark on curPosition. If none is stored, one is inserted, labelled with the
        // page, with the book id in endOffset, the file hash in checksum and the page in version.
        // If one exists, it is marked deleted by its start offset.
        this.imgbtnBookmark.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                BookBase bb = dbManager.findBookmark(book, curPosition);
                if(bb==null){
                    String note = "第"+curPosition+"页";
                    BookBase bookmarkItem = new BookBase();
                    bookmarkItem.setLocalPath(note);
                    bookmarkItem.setEndOffset(book.getBookId());
                    bookmarkItem.setChecksum(book.getFileHash());
                    bookmarkItem.setFileSize(0L);
                    bookmarkItem.setUpdateTime(0L);
                    bookmarkItem.setVersion(curPosition);
                    bookmarkItem.setState(BookBase.STATE_ACTIVE);
                    dbManager.insertBookmark(bookmarkItem);
                    imgbtnBookmark.setImageResource(R.drawable.ic_bookmark_yes);
                }else{
                    imgbtnBookmark.setImageResource(R.drawable.ic_bookmark_no);
                    dbManager.markBookmarkDeleted(bb.getStartOffset());
                }
            }
        });
        // The bookmark icon is kept hidden; adjustBookMarkImgPosition and changeBookMark hide it
        // as well.
        this.imgbtnBookmark.setVisibility(ImageView.GONE);

        // Max can be 0 here when no records exist; counting raises it as documents are measured.
        this.sbReadLocation.setMax(totalPage);
        this.sbReadLocation.setProgress(curPosition);
        currentChapName = this.book.getBookName();

        // 拖动条进度触发监听
        final SeekBar.OnSeekBarChangeListener seekBarLister = new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                ReadLocationSeekBar seekbar = (ReadLocationSeekBar) seekBar;
                if (CHMReadingActivity.this.vReadLocationTip.getVisibility() == ReadTipInfoView.GONE) {
                    CHMReadingActivity.this.vReadLocationTip.setVisibility(ReadTipInfoView.VISIBLE);
                }

                CHMReadingActivity.this.tvPageInfo.setText(progress+" / "+CHMReadingActivity.this.sbReadLocation.getMax());

                // The lookup waits for a nonempty chapter list and a finished count, because it
                // reads the views' page ranges.
                if (CHMReadingActivity.this.listAllChapter.size() > 0
                        && CHMReadingActivity.this.bakCalcComplete == true) {
                    // The cached span excludes both ends, so landing on a chapter's first page
                    // triggers a new lookup.
                    if( !(CHMReadingActivity.this.currentChapterIndex != -1
                            && progress>curIndexPage
                            && progress<nextIndexPage) ) {
                        int allSize = CHMReadingActivity.this.listAllChapter.size();
                        CHMReadingActivity.this.currentChapterIndex = getChapterByPage(progress);
                        // First chapter: the span ends at the second entry's page only when there
                        // are more than two entries; otherwise both ends are equal and the next
                        // move searches again.
                        if (CHMReadingActivity.this.currentChapterIndex == 0) {
                            TocEntry bookChapter = (TocEntry) CHMReadingActivity.this.listAllChapter.get(0);
                            CHMReadingActivity.this.currentChapName = bookChapter.getTitle();
                            CHMReadingActivity.this.curIndexPage = bookChapter.getPageIndex();
                            if(allSize>2) {
                                CHMReadingActivity.this.nextIndexPage = ((TocEntry) CHMReadingActivity.this.listAllChapter.get(1)).getPageIndex();
                            }else{
                                CHMReadingActivity.this.nextIndexPage = curIndexPage;
                            }
                        } else if (CHMReadingActivity.this.currentChapterIndex == allSize-1) {
                            // Last chapter: both ends are equal, so every move while in it
                            // searches again.
                            TocEntry bookChapter = (TocEntry) CHMReadingActivity.this.listAllChapter.get(CHMReadingActivity.this.currentChapterIndex);
                            CHMReadingActivity.this.currentChapName = bookChapter.getTitle();
                            CHMReadingActivity.this.curIndexPage = bookChapter.getPageIndex();
                            CHMReadingActivity.this.nextIndexPage = curIndexPage;
                        } else {
                            // Middle chapter: with entries at pages 1, 5 and 12 and a lookup
                            // result of 1, the span is 5 to 12, and thumb moves from 6 to 11 skip
                            // the search.
                            TocEntry bookChapter = (TocEntry) CHMReadingActivity.this.listAllChapter
                                    .get(CHMReadingActivity.this.currentChapterIndex);
                            CHMReadingActivity.this.currentChapName = bookChapter.getTitle();
                            CHMReadingActivity.this.curIndexPage = bookChapter.getPageIndex();
                            CHMReadingActivity.this.nextIndexPage = ((TocEntry) CHMReadingActivity.this.listAllChapter
                                    .get(CHMReadingActivity.this.currentChapterIndex+1)).getPageIndex();
                        }
                    }
                }

                // The tip arrow follows the thumb's x and shows the chapter title and progress
                // over max.
                CHMReadingActivity.this.vReadLocationTip.setArrowPosition(
                        seekbar.getXPosition(),
                        CHMReadingActivity.this.currentChapName,
                        progress + "/"
                                + CHMReadingActivity.this.sbReadLocation
                                .getMax());

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Pages are 1-based, so a drop at 0 is treated as page 1.
                CHMReadingActivity.this.curPosition = seekBar.getProgress();
                if( CHMReadingActivity.this.curPosition==0 ){
                    CHMReadingActivity.this.curPosition = 1;
                }
                // calcGotoPageLocation returns -1 when no document's page range contains the page.
                int pos = CHMReadingActivity.this.calcGotoPageLocation(CHMReadingActivity.this.curPosition);
                horizontalScrollView.scrollPageToX(pos);

                CHMReadingActivity.this.vReadLocationTip.setVisibility(ReadTipInfoView.GONE);
                CHMReadingActivity.this.tvPageInfo.setText(CHMReadingActivity.this.curPosition+" / "+CHMReadingActivity.this.sbReadLocation.getMax());
            }
        };
        this.sbReadLocation.setChangeListener(seekBarLister);
        this.vReadLocationTip.setVisibility(ReadTipInfoView.GONE);
        this.tvPageInfo.setText("1 / "+this.sbReadLocation.getMax());

        hidePdfLoging();
        this.img_btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        this.img_btn_font_zoomin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the current document's view gets the new size now; the others get it from
                // preLoadPage or setCurPage when they are reached.
                zoomIn(CHMReadingActivity.this.epubReadView[CHMReadingActivity.this.curHtmlNum]);
            }
        });
        this.img_btn_font_zoomout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut(CHMReadingActivity.this.epubReadView[CHMReadingActivity.this.curHtmlNum]);

            }
        });

        hideObject();

        // getRemoteReadInfo skips the sync for version 2 books.
        getRemoteReadInfo();

        // TOC loading runs in the background; resolveChapter fills listAllChapter from the worker
        // thread.
        this.taskOpenBook = new TaskOpenBook(CHMReadingActivity.this,this.book);
        taskOpenBook.execute();

        // The index decoded from the status can fall outside the spine, so it is reset to the
        // first document before it is used.
        if(this.curHtmlNum<0||this.curHtmlNum>=this.epubReadView.length){
            this.curHtmlNum=0;
        }
        // Only the restored document loads now; its width report scrolls to the saved spot and
        // starts the count.
        this.epubReadView[this.curHtmlNum].loadUrl(epubReadView[this.curHtmlNum].getEpubHtmlFileUrl());
        // Executed but left paused; adjustWebViewWidth calls start after the first-open scroll.
        taskCalcPageCount = new TaskCalcPageCount(CHMReadingActivity.this);
        taskCalcPageCount.execute();

    }

    /**
     * Depth-first walk that adds only leaves, meaning entries whose children are null or empty;
     * for A with children B and C, where C has child D, it adds B and then D.
     */
    private void addChildChapters(TocEntry aBookChapter){
        if(aBookChapter.getChildren()!=null){
            if(aBookChapter.getChildren().length>0){
                for(int i = 0; i < aBookChapter.getChildren().length; i++){
                    addChildChapters(aBookChapter.getChildren()[i]);
                }
            }else{
                listAllChapter.add(aBookChapter);
            }
        }else{
            listAllChapter.add(aBookChapter);
        }
    }

    /**
     * Builds the catalog popup once, at full screen size, with the adapter filled from bookInfo
     * when it exists; later calls only reapply the focus and outside-touch settings and update the
     * window.
     */
    private void popCatlogWindow(View anchor) {
        if (catlogWindow == null) {
            View contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.book_catalog, null);
            contentView.setBackgroundDrawable(getResources().getDrawable(R.drawable.reade_corners_rounded_view));
            ListView listView = (ListView) contentView.findViewById(R.id.listview);
            BookCatalogAdapter adapter = new BookCatalogAdapter(context);
            listView.setAdapter(adapter);
            if (bookInfo != null) {
                try {
                    bookChapters = bookInfo.loadCatalog();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                adapter.setDataSet(bookChapters, book);
                adapter.notifyDataSetChanged();
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    if (catlogWindow != null) {
                        catlogWindow.dismiss();
                    }
                    hideObject();
                    // Uses the top-level array from loadCatalog, not the flattened list, so the
                    // position maps to a root entry.
                    int page = bookChapters[position].getPageIndex();
                    sbReadLocation.setProgress(page);
                    tvPageInfo.setText(page + " / " + sbReadLocation.getMax());
                    // Page moves go through mHandler as GOTO_PAGE, with the page in arg1.
                    sendMessage(GOTO_PAGE, page);
                }
            });
            int width = DeviceUtils.getScreenWidth(this);
            int height = DeviceUtils.getScreenHeight(this);
            catlogWindow = new PopupWindow(contentView, width, height);
        }
        catlogWindow.setOutsideTouchable(true);
        catlogWindow.setFocusable(true);
        catlogWindow.update();
    }

    @Override
    public void onClick(View v) {

    }

    //显示横向横屏当前翻页index
    public void showPageNumber(final boolean ifshow) {
        // Fades in only when the panel is not already visible, so repeated show calls do not
        // restart the animation; hiding animates on each call.
        if (ifshow) {
            if (this.layout_pagenum.getVisibility() != View.VISIBLE) {
                this.layout_pagenum.startAnimation(AnimationUtils.loadAnimation(CHMReadingActivity.this, R.anim.fade_in));
                this.layout_pagenum.setVisibility(View.VISIBLE);
            }
        } else {
            this.layout_pagenum.startAnimation(AnimationUtils.loadAnimation(CHMReadingActivity.this, R.anim.fade_out));
            this.layout_pagenum.setVisibility(View.GONE);
        }
    }

    /**
     * Last scroll x seen by setCurPage; an unchanged x makes it return early. It is static and so
     * shared by all instances, and adjustWebViewWidth uses a local of the same name instead.
     */
    private static int old_scroll_x = 0;
    /**
     * locationX comes from the page script relative to the document, so the view's left edge is
     * added; auto scrolling is switched off around the jump and back on after it.
     */
    public void adjustScrollToAnchor(final int thisPage, final int locationX) {
        int normalX = this.epubReadView[thisPage].getLeft();
        horizontalScrollView.setCanAutoScroll(false);
        horizontalScrollView.scrollPageAdjustToX(normalX + locationX);
        horizontalScrollView.setCanAutoScroll(true);
    }

    /**
     * Zero-length array used only as a monitor around adjustWebViewWidth.
     */
    private byte[] lock_adjust = new byte[0];
    /**
     * Applies a width reported for one document. Only an unmeasured view whose width changed is
     * resized, to the width plus marginSpace, and then marked measured. On first open it also
     * scrolls to the saved spot in the restored document and starts the count.
     */
    public void adjustWebViewWidth(int pageIndex, int width,boolean adjustPos){

        synchronized (lock_adjust) {
            horizontalScrollView.setCanAutoScroll(false);
            int old_scroll_x = horizontalScrollView.getScrollX();
            int leftPos = this.epubReadView[pageIndex].getLeft();
            int rightPos = this.epubReadView[pageIndex].getRight();
            int old_width = this.epubReadView[pageIndex].getContentWidth();

            if (old_width != width && this.epubReadView[pageIndex].isHavaCalcWidth() == false) {
                this.epubReadView[pageIndex].setContentWidth(width);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.epubReadView[pageIndex].getLayoutParams());
                params.width = width + marginSpace;
                this.epubReadView[pageIndex].setLayoutParams(params);

                // Keeps the visible content still: if scroll x was inside this view while it was
                // one screen wide, or past its right edge, the scroll moves by the growth.
                // Example: screen 720, margin 36, old width 720, new width 2100, view from 1440 to
                // 2160 and x 3000 move to 3000 + 2100 - 720 + 36 = 4416.
                if ((old_scroll_x < rightPos && old_scroll_x > leftPos && old_width == EPUBScrollView.screenWidth)
                        || old_scroll_x >= rightPos){
                    horizontalScrollView.scrollPageToX(old_scroll_x
                            + (width
                            - old_width
                            + marginSpace));
                }
                this.epubReadView[pageIndex].setHavaCalcWidth(true);
            }

            if (this.firstOpen && this.curHtmlNum == pageIndex) {
                // Saved percent of the document times its padded width: 50 percent of 2100 plus 36
                // gives an offset of 1068 from the view's left edge.
                int offsetX = (int)((this.percertOfPageInHtml/100.0f)*(width + marginSpace));
                int newX = this.epubReadView[this.curHtmlNum].getLeft()+offsetX;
                horizontalScrollView.scrollPageAdjustToX(newX);
                this.firstOpen = false;
                // Counting is released here, once the restored document has been scrolled to its
                // position.
                taskCalcPageCount.start();
            }
            horizontalScrollView.setCanAutoScroll(true);

            // The mask is hidden after the first width report.
            if(this.imgMask.getVisibility()==ImageView.VISIBLE){
                this.imgMask.setVisibility(ImageView.GONE);
            }
        }
    }

    /**
     * Keeps the neighbours of the visible document loaded and frees views further off. When scroll
     * x lies in this view's first screen, the view two ahead is freed and the next one loaded;
     * when x lies within its first three screens, the view two behind is freed and the previous
     * one loaded. With left 1440 and screen 720, x 1500 meets both tests and x 2500 only the
     * second.
     */
    public void preLoadPage(int thisPage){
        if(this.epubReadView[thisPage].getLeft()<=horizontalScrollView.getScrollX()
                &&this.epubReadView[thisPage].getLeft()+EPUBScrollView.screenWidth>horizontalScrollView.getScrollX()){
            if((thisPage+2)<this.epubReadView.length){
                this.epubReadView[thisPage+2].freeMemory();
            }
            if((thisPage+1)<this.epubReadView.length){
                // A view is given the current text size before loading if its setting differs.
                if(this.epubReadView[thisPage+1].getSettings().getTextSize()!=this.textSize) this.setTextZoom(this.epubReadView[thisPage+1]);
                this.epubReadView[thisPage+1].loadUrl();
            }
        }
        if(this.epubReadView[thisPage].getLeft()<=horizontalScrollView.getScrollX()
                &&this.epubReadView[thisPage].getLeft()+EPUBScrollView.screenWidth*3>horizontalScrollView.getScrollX()){
            if((thisPage-2)>=0){
                this.epubReadView[thisPage-2].freeMemory();
            }
            if((thisPage-1)>=0){
                if(this.epubReadView[thisPage-1].getSettings().getTextSize()!=this.textSize) this.setTextZoom(this.epubReadView[thisPage-1]);
                this.epubReadView[thisPage-1].loadUrl();
            }
        }
    }

    /**
     * Reached through mHandler when a page reports done; the counting task uses the flag to take
     * the view's own width, and showChangePage uses it to run anchor scripts at once.
     */
    public void execJsComplete(final int pageIndex){
        this.epubReadView[pageIndex].setLoadCompleted(true);
    }

    /**
     * Turns the scroll position into the current document and page. It runs only after first open
     * and only when scroll x changed since the last call. Example: view left 1440, start page 10,
     * screen 720 and x 2900 give screen (2900 - 1440) / 720 = 2 and page 12.
     */
    public void setCurPage(final int thisPage){
        if(this.firstOpen==false){
            int leftPos = this.epubReadView[thisPage].getLeft();
            int scroll_x = horizontalScrollView.getScrollX();

            if(old_scroll_x != scroll_x){
                old_scroll_x = scroll_x;
            }else{
                return;
            }

            int width = this.epubReadView[thisPage].getContentWidth();
            int rightPos = leftPos + width;

            // old_scroll_x was already updated above, so if x is outside this view, a later call
            // for another view at the same x returns early.
            if (leftPos <= scroll_x && scroll_x<rightPos) {
                this.curHtmlNum = thisPage;

                if(this.epubReadView[this.curHtmlNum].getSettings().getTextSize()!=this.textSize) this.setTextZoom(this.epubReadView[this.curHtmlNum ]);

                int pageFloor = (int)Math.floor((scroll_x - leftPos)/EPUBScrollView.screenWidth);
                // The seek bar and page text are updated only when the screen index or the global
                // page changed.
                if( pageFloor!= this.curPageOfHtml || this.curPosition != this.epubReadView[thisPage].getScaleStartPage()+pageFloor ){
                    this.curPageOfHtml = pageFloor;

                    int curPage = this.epubReadView[thisPage].getScaleStartPage()+this.curPageOfHtml;
                    this.curPosition = curPage;

                    this.sbReadLocation.setMax(this.totalPage);
                    this.sbReadLocation.setProgress(curPage);
                    this.tvPageInfo.setText(curPage+" / "+this.sbReadLocation.getMax());
                }
            }
        }
    }

    /**
     * Destroys every document view; finishMe and onRetainNonConfigurationInstance call it before
     * saving the position.
     */
    public void dispose(){
        if(this.epubReadView!=null){
            for(int i=0;i<this.epubReadView.length;i++){
                this.epubReadView[i].destroy();
            }
        }
    }

    /**
     * Binary search over listAllChapter for the entry whose document holds pageNo. Each probe maps
     * the entry's anchor to a spine index through the kernel, parses it with Integer.parseInt and
     * compares pageNo with that view's start and end page. Each narrowing step also tests the
     * entries next to the new bound by their TOC page index. An empty list returns 0.
     */
    public int getChapterByPage(int pageNo){
        int allListSize = this.listAllChapter.size();
        int location = 0;
        int hight = allListSize-1;
        int low = 0;
        while(true){
            if(low>=hight){
                return low;
            }
            // Addition binds before the unsigned shift, so this is (low + hight) / 2; with low 0
            // and hight 4 the probe is 2.
            location = low + hight>>>1;
            TocEntry entry = (TocEntry)this.listAllChapter.get(location);
            String href = entry.getAnchor();
            int index = Integer.parseInt(epubKernel.getPageIndexByHref(href));
            int endPage = this.epubReadView[index].getScaleEndPage();
            if( this.epubReadView[index].getScaleStartPage()>pageNo){
                hight = location - 1;
                if(hight-1<=0){
                    // A bound below zero is clamped to 0.
                    return hight < 0 ? 0 : hight;
                }
                if( ((TocEntry)this.listAllChapter.get(hight)).getPageIndex()>=pageNo
                    && ((TocEntry)this.listAllChapter.get(hight-1)).getPageIndex()<=pageNo){
                    return hight-1;
                }
            }else if( endPage>=pageNo ){
                return location;
            }else{
                low = location+1;
                if(low+1>=allListSize){
                    // Past the end of the list, the bound is returned as it stands.
                    return low;
                }
                if( ((TocEntry)this.listAllChapter.get(low)).getPageIndex()<=pageNo
                        && pageNo<=((TocEntry)this.listAllChapter.get(low+1)).getPageIndex() ){
                    return low;
                }
            }
        }
    }

    /**
     * Same toggle as the bookmark button, but the bookmark icon is hidden after either branch.
     */
    public void changeBookMark() {
        BookBase bb = this.dbManager.findBookmark(this.book, this.curPosition);
        if (bb == null) {
            String note = "第" + this.curPosition + "页";
            BookBase bookmarkItem = new BookBase();
            bookmarkItem.setLocalPath(note);
            bookmarkItem.setEndOffset(this.book.getBookId());
            bookmarkItem.setChecksum(this.book.getFileHash());
            bookmarkItem.setFileSize(0L);
            bookmarkItem.setUpdateTime(0L);
            bookmarkItem.setVersion(this.curPosition);
            bookmarkItem.setState(BookBase.STATE_ACTIVE);
            dbManager.insertBookmark(bookmarkItem);
            imgbtnBookmark.setVisibility(ImageView.GONE);
        } else {
            imgbtnBookmark.setVisibility(ImageView.GONE);
            dbManager.markBookmarkDeleted(bb.getStartOffset());
        }
    }


    /**
     * try to get bookmark info from remote web server
     */
    public void getRemoteReadInfo() {
        // Version 2 books are not synced with the server.
        if(this.book.getVersion() != 2){
            this.taskSyncReadInfo = new TaskSyncReadInfo(this);
            taskSyncReadInfo.execute();
        }
    }

    /**
     * 将目录展开为平铺的章节列表
     */
    final void resolveChapter() {
        // Roots with children are expanded by addChildChapters and the others are added as they
        // are; entries are appended without clearing the list first.
        for (int i = 0; i < this.bookRootChapters.length; i++) {
            if (this.bookRootChapters[i].getChildren() != null) {
                if (this.bookRootChapters[i].getChildren().length > 0) {
                    this.addChildChapters(this.bookRootChapters[i]);
                } else {
                    this.listAllChapter.add(this.bookRootChapters[i]);
                }
            } else {
                this.listAllChapter.add(this.bookRootChapters[i]);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public EpubKernel getEPUBKernel() {
        return epubKernel;
    }

    public int getCurHtmlNum(){
        return this.curHtmlNum;
    }

    public int getCurrentScrollX(){
        return horizontalScrollView.getScrollX();
    }

    /**
     * Applies the shared text size and clears the measured flag, so the view's next width report
     * resizes it.
     */
    private void setTextZoom(EPUBWebView epubView){
        epubView.getSettings().setTextSize(this.textSize);
        epubView.setHavaCalcWidth(false);
    }

    /**
     * Raises the level, capped at 5, and maps it to a TextSize from 1 SMALLEST to 5 LARGEST. From
     * the start level 4, one call gives LARGEST and further calls stay there.
     */
    final void zoomIn(EPUBWebView epubView) {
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
        }
        setTextZoom(epubView);
    }

    /**
     * Lowers the level, floored at 1, with the same mapping; from 4, three calls reach SMALLEST.
     */
    final void zoomOut(EPUBWebView epubView) {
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
        }
        setTextZoom(epubView);
    }

    /**
     * A first, non-repeated Back press closes the reader through finishMe; any other key or a
     * repeated Back returns false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.finishMe();
            return true;
        }
        return false;
    }

    /**
     * Stops counting, destroys the views and saves the position; it returns null, so no object is
     * carried over.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        if(taskCalcPageCount!=null) taskCalcPageCount.stop();
        this.dispose();
        this.saveRemoteReadInfo();
        return null;
    }

    public void hidePdfLoging() {
        this.progressbar.setVisibility(ProgressBar.GONE);
    }

    public void showPdfLoging() {
        this.progressbar.setVisibility(ProgressBar.VISIBLE);
    }

    /*
     *显示菜单
     */
    public void showObject() {
        // The seek bar is refreshed from totalPage and curPosition before it is shown, because
        // counting and scrolling change them while it is hidden.
        this.sbReadLocation.setMax(this.totalPage);
        this.sbReadLocation.setProgress(this.curPosition);

        this.layout_pagenum.setVisibility(View.VISIBLE);
        this.layout_seekbar.startAnimation(AnimationUtils.loadAnimation(
                context, R.anim.fade_in));
        this.layout_title.startAnimation(AnimationUtils.loadAnimation(
                context, R.anim.fade_in));
        this.layout_seekbar.setVisibility(View.VISIBLE);
        this.layout_title.setVisibility(View.VISIBLE);
    }

    /**
     * Fades out the seek bar and the title, and hides the page number panel without animation.
     */
    public void hideObject() {
        this.layout_seekbar.startAnimation(AnimationUtils.loadAnimation(
                context, R.anim.fade_out));
        this.layout_title.startAnimation(AnimationUtils.loadAnimation(
                context, R.anim.fade_out));

        this.layout_seekbar.setVisibility(View.GONE);
        this.layout_title.setVisibility(View.GONE);
        this.layout_pagenum.setVisibility(View.GONE);
    }

    /**
     * The screenshot is taken first, while the views still exist; then counting stops, the views
     * are destroyed, the position is saved and the activity finishes.
     */
    public void finishMe() {
        Bitmap bmp = DeviceUtils.captureActivity(context, activity);
        BookShelfActivity.activity.startCloseBookAnimation(bmp);
        if(taskCalcPageCount!=null) taskCalcPageCount.stop();
        this.dispose();
        this.saveRemoteReadInfo();
        finish();
    }

    /**
     * Packs the reading spot into the status, stores it locally with the save time, and then syncs
     * with the server for books that are not version 2.
     */
    public void saveRemoteReadInfo() {
        // With no views, onCreate ended before initData, so there is nothing to save.
        if(this.epubReadView==null){
            return;
        }

        this.percertOfTotal = 0;
        this.percertOfPageInHtml = 0;
        if(this.totalPage>0) {
            // Page 45 of 300 gives floor(15.0) = 15; when no pages are counted, the value stays 0.
            this.percertOfTotal = (int)Math.floor(((float) this.curPosition / this.totalPage) * 100.0f);
        }
        if( this.epubReadView[this.curHtmlNum].getScalePageCount()>0 ){
            // Screen 2 of a 4-page document gives 50.
            this.percertOfPageInHtml = (int)Math.floor(((float) this.curPageOfHtml / this.epubReadView[this.curHtmlNum].getScalePageCount()) * 100.0f);
        }
        // Each field gets 8 bits; document 3 with 50 and 15 packs to 196608 + 12800 + 15 = 209423.
        curDbPage = (this.curHtmlNum<<16)+(this.percertOfPageInHtml<<8)+this.percertOfTotal;

        this.book.setStatus(curDbPage);
        // The save time goes into publisherName as yyyyMMddHHmmss text.
        this.book.setPublisherName( DateUtils.format("yyyyMMddHHmmss", new Date()));
        this.dbManager.updateReadProgress(this.book);

        if(this.book.getVersion() != 2){
            this.taskSyncReadInfo = new TaskSyncReadInfo(this);
            taskSyncReadInfo.execute();
        }
    }

    /**
     * Callable from bridge and task threads; the message is handled on the thread mHandler was
     * created on.
     */
    public void sendMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        mHandler.sendMessage(msg);
    }

    public void sendMessage(int what, int arg1) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        mHandler.sendMessage(msg);
    }

    public void sendMessage(int what, int arg1, int arg2) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mHandler.sendMessage(msg);
    }

    /**
     * A top of 0 becomes 1 and the right margin gets 10 extra pixels; the icon is still left
     * hidden.
     */
    public void adjustBookMarkImgPosition(int top, int right){
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imgbtnBookmark.getLayoutParams();
        if(top == 0){
            top = 1;
        }
        lp.setMargins(0, top, right+10, 0);
        this.imgbtnBookmark.setLayoutParams(lp);
        this.imgbtnBookmark.setVisibility(ImageView.GONE);
    }

    public void setWebViewLongPress() {
    }

    /**
     * Jumps to a TOC entry. The anchor is the text after the last '#', so "ch3.html#s2" gives
     * "s2"; the document index comes from the kernel and becomes curHtmlNum. Without an anchor,
     * the scroll goes to the document's left edge.
     */
    public void showChangePage(final TocEntry aTocEntry){

        String href = aTocEntry.getAnchor();
        String anchorName = "";
        int at = href.lastIndexOf("#");
        if(at!=-1){
            anchorName = href.substring(at+1);
        }
        // Integer.valueOf throws on an index that is not numeric.
        int index = Integer.valueOf(epubKernel.getPageIndexByHref(href));
        this.curHtmlNum = index;

        System.out.println("=====>href:"+href+" index:"+index+" anchorName:"+anchorName);

        if(at!=-1){
            // A loaded page runs the anchor script now, and its result comes back through
            // getAnchorPos; otherwise the anchor is stored and the page reloaded, and the chrome
            // client runs the script when progress reaches 100.
            if(this.epubReadView[index].isLoadCompleted()){
                String js = EPUBJavaScript.getAnchorLocationJS(anchorName, jsFuncString);
                epubReadView[index].execJS("javascript:{"+js+"}");
            }else{
                epubReadView[index].setAnchorName(anchorName);
                epubReadView[index].setGotoAnchor(true);
                epubReadView[index].loadUrl(epubReadView[index].getEpubHtmlFileUrl());
            }
        }else{
            horizontalScrollView.scrollPageToX(epubReadView[index].getLeft());
        }
    }

    /**
     * Linear search for the document whose page range holds thisPage, returning its left edge plus
     * one screen per page into it, or -1 if none matches. Range 10 to 13, left 5000, screen 720
     * and page 12 give 5000 + 2 * 720 = 6440.
     */
    public int calcGotoPageLocation(final int thisPage){
        int locationX = -1;
        int index = 0;
        while(index<this.epubReadView.length){
            if(this.epubReadView[index].getScaleStartPage()<=thisPage
                    && thisPage<=this.epubReadView[index].getScaleEndPage()){
                locationX = this.epubReadView[index].getLeft()+(thisPage-this.epubReadView[index].getScaleStartPage())*EPUBScrollView.screenWidth;
                break;
            }
            index++;
        }
        return locationX;
    }

    /*
     *判断是否收藏过当前书签
     */
    public boolean hasBookMark(int page) {
        // True when the database holds a bookmark for this book at the given page.
        BookBase bb = this.dbManager.findBookmark(this.book, page);
        return bb!=null;
    }

    public void hideBookMarkImgPosition() {
        this.imgbtnBookmark.setVisibility(ImageView.GONE);
    }

    /**
     * Returns the list itself, so callers see later additions.
     */
    public ArrayList getAllChapterList() {
        return this.listAllChapter;
    }

    /**
     * 按当前屏幕重新布局阅读视图
     */
    private void reinitView() throws StorageException, IOException, SAXException {
        // Records are reloaded with the new orientation before the views are laid out again.
        this.epubKernel.loadReadRecord(this.pageScale, CHMReadingActivity.screenMode);
        this.spineWebviewMap = this.epubKernel.getPageRecords();
        // The static screen size is updated before setWEBCSS, so marginSpace follows the new
        // width.
        EPUBScrollView.screenWidth = DeviceUtils.getScreenWidth(this.context);
        EPUBScrollView.screenHeight = DeviceUtils.getScreenHeight(this.context);
        this.setWEBCSS();
        // Without records for this screen the pages are counted again from 0.
        if (this.spineWebviewMap == null) {
            this.spineWebviewMap = new HashMap();
        }
        // totalPage restarts at 0 when there are no records, because the counting task adds each
        // document's pages onto it.
        this.totalPage = this.spineWebviewMap.isEmpty() ? 0 : this.epubKernel.getTotalPages();

        linearLayoutEpub.removeAllViews();

        int size = this.epubReadView.length;
        for(int i = 0;i<size;i++){
            // Recorded documents get back their saved width and range; the others drop to one
            // screen with a zero range and unmeasured. setLoadCompleted and setHaveDoLoad are
            // cleared on both.
            if(this.spineWebviewMap!=null && this.spineWebviewMap.containsKey(i)){
                PageRecord p = (PageRecord)this.spineWebviewMap.get(i);
                linearLayoutEpub.addView(epubReadView[i], new LinearLayout.LayoutParams(p.contentWidth, EPUBScrollView.screenHeight));
                epubReadView[i].setContentWidth(p.contentWidth);
                epubReadView[i].setScalePageCount(p.pageCount);
                epubReadView[i].setScaleStartPage(p.startPage);
                epubReadView[i].setScaleEndPage(p.endPage);
                epubReadView[i].setHavaCalcWidth(true);
                epubReadView[i].setLoadCompleted(false);
                epubReadView[i].setHaveDoLoad(false);
            }else {
                linearLayoutEpub.addView(epubReadView[i], new LinearLayout.LayoutParams(EPUBScrollView.screenWidth, EPUBScrollView.screenHeight));
                epubReadView[i].setScalePageCount(0);
                epubReadView[i].setScaleStartPage(0);
                epubReadView[i].setScaleEndPage(0);
                epubReadView[i].setHavaCalcWidth(false);
                epubReadView[i].setLoadCompleted(false);
                epubReadView[i].setHaveDoLoad(false);
            }
        }
    }

    /**
     * Depends on EPUBScrollView.screenWidth, so it is called after that value changes; a width of
     * 720 pixels gives a margin of 36.
     */
    private void setWEBCSS(){
        // 页面左右留白为屏幕宽度的 5%
        marginSpace = (int)(EPUBScrollView.screenWidth*0.05f);
    }

    /**
     * Configures one document view. JavaScript and file access are on, access from file URLs to
     * other files and origins is off on API 16 and above, loading is cache-only and zoom is off. A
     * bridge named Android is bound with this view's spine position, so its callbacks name the
     * right document.
     */
    public void initEpubReaderView(EPUBWebView epubView,int position){
        epubView.getSettings().setLoadWithOverviewMode(true);
        epubView.getSettings().setAppCacheEnabled(false);
        epubView.getSettings().setJavaScriptEnabled(true);
        epubView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            epubView.getSettings().setAllowFileAccessFromFileURLs(false);
            epubView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        epubView.requestFocus();
        epubView.addJavascriptInterface(new JavaScriptInterface(this, this, position), "Android");
        int screenDensityDpi = this.getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;

        // Low density uses CLOSE, high uses FAR, and medium or any other density keeps MEDIUM.
        if (screenDensityDpi == DisplayMetrics.DENSITY_LOW) {
            zoomDensity = WebSettings.ZoomDensity.CLOSE;
        } else if (screenDensityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        } else if (screenDensityDpi == DisplayMetrics.DENSITY_HIGH) {
            zoomDensity = WebSettings.ZoomDensity.FAR;
        }

        epubView.getSettings().setDefaultZoom(zoomDensity);
        epubView.getSettings().setSupportZoom(false);

        epubView.setInitialScale(100);
        // Each call resets the shared text size to LARGER.
        this.textSize = WebSettings.TextSize.LARGER;
        epubView.getSettings().setTextSize(this.textSize);
        epubView.getSettings().setBlockNetworkImage(false);
        epubView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        epubView.setVerticalScrollBarEnabled(false);
        epubView.setHorizontalScrollBarEnabled(false);

        epubView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                EPUBWebView epubWebView = (EPUBWebView)view;
                // The load percentage is stored on the view before the pending anchor check.
                epubWebView.setLoadPercert(newProgress);
                // 页面加载完成后跳转到等待中的锚点
                if(newProgress==100&&epubWebView.isGotoAnchor()){
                    String js = "javascript:{"+EPUBJavaScript.getAnchorLocationJS(epubWebView.getAnchorName(), jsFuncString)+"}";
                    epubWebView.execJS(js);
                    epubWebView.setGotoAnchor(false);
                    epubWebView.setAnchorName("");
                }
            }

        });
    }

    /**
     * Bridge for a visible document view. Its methods are called on a WebView thread, so all of
     * them except showToast forward to mHandler with this view's position in arg1.
     */
    public static class JavaScriptInterface {
        final CHMReadingActivity activity;
        Context mContext;
        int position = 0;

        JavaScriptInterface(CHMReadingActivity readingActivity, Context context, int position) {
            this.activity = readingActivity;
            this.mContext = context;
            this.position = position;
        }

        public void execJsComplete() {
            this.activity.sendMessage(this.activity.EXECJS_COMPLETE, this.position, 0);
        }

        public void getAnchorPos(String anchor) {
            // The script passes the x as text; a value that is not numeric makes parseInt throw.
            int locationX = Integer.parseInt(anchor);
            this.activity.sendMessage(this.activity.EXECJS_GET_ANCHOR_COMPLETE, this.position, locationX);
        }

        /**
         * Width reports reach adjustWebViewWidth through ADJUST_WEBVIEW_WIDTH.
         */
        public void setContentWidth(int width) {
            this.activity.sendMessage(this.activity.ADJUST_WEBVIEW_WIDTH, this.position, width);
        }

        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 后台帖页面内容任务
     */
    public static class TaskCalcPageCount extends AsyncTask<String, Integer, String> {
        /**
         * The task walks the spine in its worker thread. A document already loaded in its visible
         * view is counted from that view's width. Any other document is loaded into the hidden
         * view, and the worker waits on lock_calc until CalcJavaScriptInterface reports the width,
         * counts the document and calls resume.
         */
        final CHMReadingActivity activity;
        EPUBWebView calcWebView;
        /**
         * Monitor for the status handshake; pause, start and stop write status and then notify it.
         */
        private byte lock_calc[] = new byte[0];
        boolean loadComplete = true;
        private final int ST_PAUSE = 0;
        private final int ST_RUN = 1;
        private final int ST_STOP = 2;
        /**
         * Starts paused, so the worker waits in its first iteration until start is called.
         */
        int status = ST_PAUSE;

        /**
         * Adds a hidden measuring view to the activity's counting layout, so construction has to
         * happen on the UI thread; each new task adds another such view.
         */
        public TaskCalcPageCount(CHMReadingActivity readingactivity) {
            activity = readingactivity;
            initView();
        }

        /**
         * Sets up the hidden view like the document views, but unlisted densities get default zoom
         * FAR, and text is NORMAL above high density and LARGER otherwise.
         */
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
            // Bound as Android, so calls made from the loaded page reach this task rather than the
            // activity.
            calcWebView.addJavascriptInterface(new CalcJavaScriptInterface(this), "Android");
            int densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
            WebSettings.ZoomDensity zoomdensity = WebSettings.ZoomDensity.FAR;
            switch (densityDpi) {
    	        case DisplayMetrics.DENSITY_LOW:
    	            zoomdensity = WebSettings.ZoomDensity.CLOSE;
    	            break;
    	        case DisplayMetrics.DENSITY_MEDIUM:
    	            zoomdensity = WebSettings.ZoomDensity.MEDIUM;
    	            break;
    	        case DisplayMetrics.DENSITY_HIGH:
    	            zoomdensity = WebSettings.ZoomDensity.FAR;
    	            break;
    	    }
            calcWebView.getSettings().setDefaultZoom(zoomdensity);
            calcWebView.getSettings().setSupportZoom(false);
            calcWebView.setInitialScale(100);
            if (densityDpi > DisplayMetrics.DENSITY_HIGH)
                calcWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            else
                calcWebView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
            calcWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            calcWebView.getSettings().setSupportMultipleWindows(false);
            calcWebView.getSettings().setBlockNetworkImage(false);
            calcWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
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

        /**
         * The loop waits once per iteration if paused and, after waking, checks only for stop, so
         * any notify lets the iteration go on. The result is SUCCESS on every path.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                // every document's pages were kept from an earlier count (read.rec)
                if (activity.spineWebviewMap.size() == activity.epubReadView.length) {
                    activity.bakCalcComplete = true;
                    return "SUCCESS";
                }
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
                            // A width of exactly one screen counts as 1 page.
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
                                // Otherwise pages = (width + margin) / screen + 1 with integer
                                // division: width 2100, margin 36 and screen 720 give 2 + 1 = 3,
                                // and with totalPage 10 the range is 11 to 13.
                                pageCount = (width + CHMReadingActivity.marginSpace) / EPUBScrollView.screenWidth + 1;
                                activity.epubReadView[i].setScalePageCount(pageCount);
                                activity.epubReadView[i].setScaleStartPage(activity.totalPage + 1);
                                activity.epubReadView[i].setScaleEndPage(activity.totalPage + pageCount);
                                pagerecord.index = i;
                                // The record stores the padded width, while the one-page branch
                                // stores the width without the margin.
                                pagerecord.contentWidth = activity.epubReadView[i].getContentWidth() + CHMReadingActivity.marginSpace;
                                pagerecord.pageCount = pageCount;
                                pagerecord.startPage = activity.totalPage + 1;
                                pagerecord.endPage = activity.totalPage + pageCount;
                            }
                            activity.spineWebviewMap.put(Integer.valueOf(i), pagerecord);
                            activity.totalPage += pageCount;
                            // RUN lets the next iteration skip the wait.
                            status = ST_RUN;
                            i++;
                            continue;
                        }
                        // 交给后台 WebView 加载，等待其回调 setContentWidth 后继续
                        status = ST_PAUSE;
                        final int index = i;
                        // The load runs on the UI thread; the page index is set first so the
                        // callback knows which document reported.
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
                        i++;
                    }
                }
                // 最后一个页面由本循环计算时，同样保存分页记录
                if (status == ST_RUN) {
                    // If the last document went to the hidden view, status is PAUSE here and the
                    // callback saves the records instead.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            calcWebView.destroy();
                        }
                    });
                    activity.bakCalcComplete = true;
                    activity.epubKernel.saveReadRecord(activity.totalPage, activity.spineWebviewMap);
                }
                return "SUCCESS";
            } catch (Exception exception) {
                // An interruption while waiting, or any other error, ends counting with only the
                // trace printed.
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
         * Sets PAUSE and notifies; a worker waiting on the lock wakes and continues its current
         * iteration.
         */
        public void pause() {
            status = ST_PAUSE;
            synchronized (lock_calc) {
                lock_calc.notify();
            }
        }

        /**
         * Same as start; the measuring callback calls it after each document.
         */
        public void resume() {
            start();
        }

        /**
         * If the worker is not waiting yet, the notify has no waiter, but RUN keeps the worker
         * from waiting.
         */
        public void start() {
            status = ST_RUN;
            synchronized (lock_calc) {
                lock_calc.notify();
            }
        }

        /**
         * The worker returns at its next stop check, and setContentWidth ignores reports that
         * arrive later.
         */
        public void stop() {
            status = ST_STOP;
            synchronized (lock_calc) {
                lock_calc.notify();
            }
        }

        /**
         * Bridge for the hidden measuring view; its calls arrive on a WebView thread.
         */
        static class CalcJavaScriptInterface {
            final TaskCalcPageCount task;

            CalcJavaScriptInterface(TaskCalcPageCount calcTask) {
                this.task = calcTask;
            }

            public void execJsComplete() {
            }

            public void setContentWidth(int width) {
                // Widths that arrive after a stop are ignored.
                if (this.task.status != this.task.ST_STOP) {
                    // The document is the one whose index the posted runnable stored on the hidden
                    // view before loading.
                    int pageIndex = this.task.calcWebView.getPageIndex();
                    PageRecord pagerecord = new PageRecord();
                    int pageCount;
                    if (width == EPUBScrollView.screenWidth) {
                        this.task.activity.epubReadView[pageIndex].setScalePageCount(1);
                        this.task.activity.epubReadView[pageIndex].setScaleStartPage(this.task.activity.totalPage + 1);
                        this.task.activity.epubReadView[pageIndex].setScaleEndPage(this.task.activity.totalPage + 1);
                        pagerecord.index = pageIndex;
                        pagerecord.contentWidth = width;
                        pagerecord.pageCount = 1;
                        pagerecord.startPage = this.task.activity.totalPage + 1;
                        pagerecord.endPage = this.task.activity.totalPage + 1;
                        pageCount = 1;
                    } else {
                        // Same page count as in the worker loop; the record again keeps the padded
                        // width.
                        pageCount = (CHMReadingActivity.marginSpace + width) / EPUBScrollView.screenWidth + 1;
                        this.task.activity.epubReadView[pageIndex].setScalePageCount(pageCount);
                        this.task.activity.epubReadView[pageIndex].setScaleStartPage(this.task.activity.totalPage + 1);
                        this.task.activity.epubReadView[pageIndex].setScaleEndPage(this.task.activity.totalPage + pageCount);
                        pagerecord.index = pageIndex;
                        pagerecord.contentWidth = CHMReadingActivity.marginSpace + width;
                        pagerecord.pageCount = pageCount;
                        pagerecord.startPage = this.task.activity.totalPage + 1;
                        pagerecord.endPage = this.task.activity.totalPage + pageCount;
                    }
                    this.task.activity.spineWebviewMap.put(Integer.valueOf(pageIndex), pagerecord);
                    final CHMReadingActivity readingActivity = this.task.activity;
                    // totalPage grows before the next document is counted, so page ranges follow
                    // one another without gaps.
                    readingActivity.totalPage = readingActivity.totalPage + pageCount;
                    // This runs on the bridge's thread; views are touched on the UI thread only.
                    final EPUBWebView calcView = this.task.calcWebView;
                    readingActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            readingActivity.sbReadLocation.setMax(readingActivity.totalPage);
                            calcView.freeMemory();
                            calcView.clearCache(false);
                        }
                    });
                    this.task.loadComplete = true;
                    // If the visible view has not loaded yet, the measured width is posted so that
                    // view is resized ahead of being shown.
                    if (!this.task.activity.epubReadView[pageIndex].isLoadCompleted())
                        this.task.activity.sendMessage(this.task.activity.ADJUST_WEBVIEW_WIDTH_BAKPROGRESS, pageIndex, width);
                    // 最后一个页面计算完毕，保存分页记录
                    if (pageIndex == this.task.activity.epubReadView.length - 1) {
                        readingActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                calcView.destroy();
                            }
                        });
                        // The view is destroyed on the UI thread, and this flag lets the seek bar
                        // start chapter lookups.
                        this.task.activity.bakCalcComplete = true;
                        try {
                            this.task.activity.epubKernel.saveReadRecord(this.task.activity.totalPage, this.task.activity.spineWebviewMap);
                        } catch (IOException ioexception) {
                            ioexception.printStackTrace();
                        }
                    }
                    // Wakes the worker for the next document; the worker does not wait after its
                    // last iteration, so the final call has no waiter.
                    this.task.resume();
                }
            }
        }
    }

    /**
     * 打开Book对象
     */
    public static class TaskOpenBook extends AsyncTask<String, Integer, String> {
        final CHMReadingActivity activity;
        private Book book;
        private ProgressDialog progressDialog;

        public TaskOpenBook(CHMReadingActivity readingactivity, Book book) {
            activity = readingactivity;
            this.book = book;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Version 1 reads the catalog through a new CatalogReader kept in bookInfo;
                // version 2 takes the TOC from the kernel; other versions leave the chapter list
                // empty.
                if (book.getVersion() == 1) {
                    activity.bookInfo = new CatalogReader(book);
                    activity.bookRootChapters = activity.bookInfo.loadCatalog();
                    activity.resolveChapter();
                } else if (book.getVersion() == 2) {
                    activity.bookRootChapters = activity.epubKernel.getToc();
                    activity.resolveChapter();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // onPostExecute closes the book on this result.
                return "ERROR";
            }
            return "SUCCESS";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread; an ERROR result closes the reader with the shelf animation.
            if (s.equals("ERROR")) {
                Bitmap bitmap = DeviceUtils.captureActivity(activity.context, CHMReadingActivity.activity);
                BookShelfActivity.activity.startCloseBookAnimation(bitmap);
                activity.finish();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Uploads the local bookmarks for the book together with its reading info, and takes back the
     * server's bookmark set.
     */
    public static class TaskSyncReadInfo extends AsyncTask<String, Integer, ReadInfoResponse> {
        final CHMReadingActivity activity;
        private BookOrderApi bookManger;
        private ProgressDialog progressDialog;

        public TaskSyncReadInfo(CHMReadingActivity readingactivity) {
            bookManger = new BookOrderApi();
            activity = readingactivity;
        }

        @Override
        protected ReadInfoResponse doInBackground(String... params) {
            ReadInfoResponse result = new ReadInfoResponse();
            try {
                // Bookmarks are read by book id, and uploadReadInfo is called statically with the
                // session user and the book.
                ArrayList localBookmarks = activity.dbManager.getBookmarksByBookId(activity.book.getBookId());
                result = BookOrderApi.uploadReadInfo(activity.user, activity.book, localBookmarks);
                // When the server returns bookmarks, they replace both mapBookmark, keyed by page,
                // and the local rows for this book id.
                if (result.bookmarks != null) {
                    activity.mapBookmark.clear();
                    Iterator iterator = result.bookmarks.iterator();
                    while (iterator.hasNext()) {
                        BookBase bookbase = (BookBase) iterator.next();
                        activity.mapBookmark.put(bookbase.getVersion(), bookbase);
                    }
                    activity.dbManager.replaceBookmarks(activity.book.getBookId(), result.bookmarks);
                }
            } catch (Exception exception) {
                // Errors are reported in the result with code -1 and the exception message;
                // onPostExecute does nothing with the result.
                result.code = -1;
                result.message = exception.getMessage();
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ReadInfoResponse result) {
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
