/*
 * Runs EPUBReadingActivity on a book downloaded from the TestServer and checks page counting, page
 * turning, the seek bar, font size, bookmarks, the catalogue, saved positions and imported books.
 * The LaidOutWebView shadow restores View's own layout through the Frame reflector, and page feeds
 * each document the width it takes from widths. open builds the reader, feeds the shown document,
 * then feeds the page-count view one document at a time until bakCalcComplete is set. The local
 * await idles the main looper and draws the window each round, so both posted work and draw-driven
 * work run.
 */
package com.veldero.reader.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.ah2.Splash;
import com.veldero.reader.data.BookOrderApi;
import com.veldero.reader.data.SessionManager;
import com.veldero.reader.database.BookDatabase;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.BookBase;
import com.veldero.reader.model.CacheItem;
import com.veldero.reader.model.TocEntry;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.ui.widget.ReadLocationSeekBar;
import com.veldero.reader.ui.widget.epub.EPUBScrollView;
import com.veldero.reader.ui.widget.epub.EPUBWebView;
import com.veldero.stub.Library;
import com.veldero.stub.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The EPUB reader on a downloaded book (1007, on loan to user 71125) against the stand-in server.
 * Robolectric's WebView runs no script, so {@link #page} plays the page: the load callbacks and the
 * calls its script makes to the "Android" bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EpubReaderTest.LaidOutWebView.class)
public class EpubReaderTest {

    /** Robolectric's WebView leaves its size and frame to the missing engine; a real one is laid out like any view. */
    @Implements(WebView.class)
    public static class LaidOutWebView extends ShadowWebView {
        /**
         * The WebView being shadowed, on which View's own methods are called.
         */
        @RealObject
        WebView view;
        /** Every url the view was asked to load, scripts included, in order. */
        final ArrayList<String> urls = new ArrayList<>();

        /**
         * Logged before ShadowWebView handles it, so tests can search the script urls later; data
         * loads are not logged here.
         */
        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }

        /**
         * setLayoutParams, onMeasure and setFrame go to View's own implementations through the
         * Frame reflector, so the view gets real sizes and a frame.
         */
        @Implementation
        protected void setLayoutParams(ViewGroup.LayoutParams params) {
            reflector(Frame.class, view).setLayoutParams(params);
        }

        @Implementation
        protected void onMeasure(int width, int height) {
            reflector(Frame.class, view).onMeasure(width, height);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(Frame.class, view).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface Frame {
        @Direct
        void setLayoutParams(ViewGroup.LayoutParams params);

        @Direct
        void onMeasure(int width, int height);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /**
     * USER is both the signed-in id and the value stored in each book's last-open time.
     */
    static final long USER = 71125, BOOK = 1007;
    /** Widths the three documents report: 1 + 4 + 2 pages on the 320 px screen (margin 16). */
    int[] widths = { 320, 944, 304 };

    Book book;
    EPUBReadingActivity reader;

    @Before
    public void downloadedBook() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // files in this test's own folder
        TestServer.reset();
        // signed in as 71125 on this device (the server knows the device from the login)
        Library.User account = TestServer.library().users.get(USER);
        // The session is filled from the server's account for 71125: id, secret key and md5 id.
        UserSession user = new UserSession();
        user.setUserId(USER);
        user.setSecretKey(account.key);
        user.setMd5UserId(account.md5);
        // The device built from the application is set in SessionManager and, below, added to the
        // account's device list.
        CacheItem device = DeviceUtils.buildDeviceInfo(RuntimeEnvironment.getApplication());
        SessionManager.getInstance().setDeviceInfo(device);
        // The account's device list is changed only while holding the object that
        // TestServer.start() returns.
        synchronized (TestServer.start()) {
            Library.Device d = new Library.Device();
            d.id = device.getKey();
            account.devices.add(d);
        }
        book = new Book();
        book.setBookId(BOOK);
        book.setLastOpenTime(USER);
        // Downloads the book and prepares its file before any reader starts.
        new BookOrderApi().downloadBook(book, null);
        BookOrderApi.prepareBookFile(book);
        book.setSortOrder(4137);
        // reading position as saved on page 3: spine 1, 25% into it, 42% of the book
        book.setStatus((1 << 16) | (25 << 8) | 42);
        ArrayList<Book> books = new ArrayList<>();
        books.add(book);
        // replaceBooks puts this book in the database for the shelf and the reader to find.
        BookDatabase.getInstance().replaceBooks(books);
    }

    /** Lets the uploads of a closed reader end before the next test resets the server. */
    @After
    public void tasksDone() throws Exception {
        // AsyncTask.execute runs tasks one by one on the serial executor, so this empty task
        // finishes only after every task queued before it.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        await(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Runs the main looper (and its clock) and draws the reader, as the screen would, until call
     * gives true or a value; the reader's tasks run on threads.
     */
    <T> T await(Callable<T> call) throws Exception {
        // At most 500 rounds, each 50 ms of looper time plus a 10 ms sleep for worker threads:
        // about 25 s of looper time in all.
        for (int i = 0; i < 500; i++) {
            frame();
            T v = call.call();
            // Null and Boolean false both mean keep waiting; any other value ends the wait and is
            // returned.
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    void frame() {
        // idleFor also moves the looper's clock, so delayed posts that fall due within 50 ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        if (reader != null && !reader.isFinishing()) {
            View screen = reader.getWindow().getDecorView();
            // Drawing the decor view into a bitmap of its own size runs the views' draw code as a
            // screen would.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The page's part: it loads, reports an anchor it was asked for (at x 0), its width and completion. */
    static void page(EPUBWebView v, int width) {
        // Taken before the load callbacks run, so it reflects the request the page was loaded for.
        boolean anchor = v.isGotoAnchor();
        // Started, progress 100, finished: the order in which a WebView load reports.
        shadowOf(v).getWebViewClient().onPageStarted(v, v.getEpubHtmlFileUrl(), null);
        shadowOf(v).getWebChromeClient().onProgressChanged(v, 100);
        shadowOf(v).getWebViewClient().onPageFinished(v, v.getEpubHtmlFileUrl());
        Object bridge = shadowOf(v).getJavascriptInterface("Android");
        // The reading views expose a JavaScriptInterface as Android; the page-count view exposes a
        // CalcJavaScriptInterface, which is only told the width.
        if (bridge instanceof EPUBReadingActivity.JavaScriptInterface) {
            EPUBReadingActivity.JavaScriptInterface js = (EPUBReadingActivity.JavaScriptInterface) bridge;
            // The anchor is reported at 0.0, the start of the document.
            if (anchor)
                js.getAnchorPos("0.0");
            js.setContentWidth(width);
            js.execJsComplete();
        } else {
            ((EPUBReadingActivity.TaskCalcPageCount.CalcJavaScriptInterface) bridge).setContentWidth(width);
        }
    }

    /** From the app's start: splash, the user's shelf, a tap on the cover of the downloaded book. */
    Intent fromTheShelf() throws Exception {
        // downloadedBook already signed the session in, so the splash goes on to the shelf.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class,
                await(() -> shadowOf(splash).getNextStartedActivity())).setup().get();
        ListView rows = shelf.findViewById(R.id.listview_list);
        // Polled because the list fills from the server; performClick returns true once the
        // cover's listener took the click, and that ends the wait.
        await(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                TextView title = row.findViewById(R.id.item_name); // not in the list's header and footer
                if (title != null && "春天的童话".equals(title.getText().toString()))
                    return row.findViewById(R.id.item_cover).performClick();
            }
            return false;
        });
        // The cover click started the reader; its intent is handed to open.
        return shadowOf(shelf).getNextStartedActivity();
    }

    EPUBReadingActivity open() throws Exception {
        return open(new Intent().putExtra("book", book));
    }

    /** Opens the reader, lets the current document load and the pages be counted. */
    EPUBReadingActivity open(Intent intent) throws Exception {
        // Stored in the field before the waits, so that frame() draws this reader.
        reader = Robolectric.buildActivity(EPUBReadingActivity.class, intent).setup().get();
        for (EPUBWebView v : reader.epubReadView)
            v.setWillNotDraw(false); // as the web engine does
        // Waits until the current document's HTML has been handed to its view as data.
        await(() -> shadowOf(reader.epubReadView[reader.curHtmlNum]).getLastLoadDataWithBaseURL());
        page(reader.epubReadView[reader.curHtmlNum], widths[reader.curHtmlNum]);
        // The page-count view is the last child of linearLayoutCalcPageCount.
        EPUBWebView calc = (EPUBWebView) reader.linearLayoutCalcPageCount
                .getChildAt(reader.linearLayoutCalcPageCount.getChildCount() - 1);
        Object[] measured = { null };
        // Each round waits for completion or for new data in the count view, compared by
        // reference; new data is answered with the width for its page index, and the loop stops
        // once bakCalcComplete is set.
        while (await(() -> reader.bakCalcComplete
                || shadowOf(calc).getLastLoadDataWithBaseURL() != measured[0]) && !reader.bakCalcComplete) {
            measured[0] = shadowOf(calc).getLastLoadDataWithBaseURL();
            page(calc, widths[calc.getPageIndex()]);
        }
        // The chapter list is awaited too, with one entry for each of the three documents.
        await(() -> reader.listAllChapter.size() == 3);
        return reader;
    }

    void touch(View v, float... xs) {
        // Events are 20 ms apart at y 100: the first is DOWN, the last UP and the rest MOVE, so
        // two equal xs make a tap and more make a swipe.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], 100, 0));
        }
        // Ten frames, 500 ms of looper time, let scrolling and posted work finish.
        for (int i = 0; i < 10; i++)
            frame();
    }

    @Test
    public void opensFromTheShelfAtTheSavedPositionAndCountsThePages() throws Exception {
        TestServer.library().read(USER, BOOK).page = book.getStatus(); // the server's copy of the position
        open(fromTheShelf());
        // Document 1 is loaded, as the saved spine index says.
        assertTrue(shadowOf(reader.epubReadView[1]).getLastLoadDataWithBaseURL().data.contains("借书的人"));
        // 1 + 4 + 2 pages, from the three widths.
        assertEquals(7, reader.totalPage);
        // 25% into document 1 (pages 2-5, 960 px from x 320) is its second page, page 3
        assertEquals(640, reader.horizontalScrollView.getScrollX());
        assertEquals("3 / 7", reader.tvPageInfo.getText().toString());
    }

    @Test
    public void reopensFromTheShelfOnTheSavedPageOfAThreePageChapter() throws Exception {
        widths = new int[] { 320, 1264, 624 }; // 1 + 5 + 3 pages
        // 2 << 16 = 131072: spine 2, 0% into it, and 0 in the book byte.
        book.setStatus(2 << 16); // document 2's first page, page 7
        // Saved again so the shelf finds the new status.
        BookDatabase.getInstance().replaceBooks(new ArrayList<>(Collections.singletonList(book)));
        Library.ReadRecord kept = TestServer.library().read(USER, BOOK);
        kept.page = book.getStatus();
        open(fromTheShelf());
        // A tap at x 300, on the right, turns one page forward.
        touch(reader.horizontalScrollView, 300, 300);
        assertEquals("8 / 9", reader.tvPageInfo.getText().toString()); // the second of its three
        reader.findViewById(R.id.btnHome).performClick(); // saves 33%
        // Page 2 of 3 in the document is 1 of 3 counting from 0, so 33% rounded down; page 8 of 9
        // is 88%; packed, 131072 + 8448 + 88 = 139608.
        await(() -> kept.page == ((2 << 16) | (33 << 8) | 88));

        // Reopening from the shelf must land on the same page from the saved 33%.
        open(fromTheShelf());
        assertEquals(1920, reader.horizontalScrollView.getScrollX());
        assertEquals("8 / 9", reader.tvPageInfo.getText().toString());
    }

    @Test
    public void turnsPagesByTapAndSwipeAndByTheSeekBarWithItsTip() throws Exception {
        open();
        EPUBScrollView pages = reader.horizontalScrollView;
        touch(pages, 300, 300); // a tap on the right: next page
        // Pages are 320 px wide here, so page 4 starts at 3 × 320 = 960.
        assertEquals(960, pages.getScrollX());
        assertEquals("4 / 7", reader.tvPageInfo.getText().toString());
        touch(pages, 100, 200, 250); // a swipe to the right: back a page
        assertEquals(640, pages.getScrollX());
        touch(pages, 160, 160); // a tap in the middle: the toolbar
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_seekbar).getVisibility());

        touch(reader.sbReadLocation, 20, 100, 200); // drag the seek bar along; the tip names the chapter
        assertEquals("雨天", reader.currentChapName);
        // Once the finger lifts, the tip hides and the view moves to the page the bar chose.
        assertEquals(View.GONE, reader.vReadLocationTip.getVisibility());
        assertEquals(reader.calcGotoPageLocation(reader.curPosition), pages.getScrollX());
    }

    @Test
    public void seekBarStandsAtThePageShowsItsTipWhileDraggedAndSeeksAtTheLift() throws Exception {
        open();
        touch(reader.horizontalScrollView, 160, 160); // the toolbar, on page 3 of 7
        ReadLocationSeekBar bar = reader.sbReadLocation;
        // Page 3 of 7 puts the thumb at 3/7 of the bar's width, within 1 px.
        assertEquals(3f / 7 * bar.getWidth(), bar.getXPosition(), 1);

        long t = SystemClock.uptimeMillis();
        // Events go straight to the bar and are split up so the state with the finger still down
        // can be checked before the lift.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 200, 20, 0));
        frame();
        assertEquals(640, reader.horizontalScrollView.getScrollX()); // not yet: the finger is down
        View tip = reader.vReadLocationTip;
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The tip is drawn while shown, which runs its own drawing code.
        tip.draw(new Canvas(Bitmap.createBitmap(tip.getWidth(), tip.getHeight(), Bitmap.Config.ARGB_8888)));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 200, 20, 0));
        for (int i = 0; i < 10; i++)
            frame();
        assertEquals(reader.calcGotoPageLocation(reader.curPosition), reader.horizontalScrollView.getScrollX());
        // The drag from x 20 to 200 moved the reading position past page 3.
        assertTrue(reader.curPosition > 3);
    }

    @Test
    public void fontSizeIsKeptForTheBook() throws Exception {
        open();
        touch(reader.horizontalScrollView, 160, 160);
        reader.findViewById(R.id.img_btn_font_zoomin).performClick();
        reader.findViewById(R.id.img_btn_font_zoomin).performClick(); // 5 is the largest step
        // The step shows in the reading view's WebView text size.
        assertEquals(WebSettings.TextSize.LARGEST, reader.epubReadView[1].getSettings().getTextSize());
        reader.findViewById(R.id.btnHome).performClick();
        // Closing through Home stores the step, 5, in the book's rating field.
        assertEquals(5, BookDatabase.getInstance().getBookById(BOOK).getRating());

        open();
        // The reopened reader shows the stored size again.
        assertEquals(WebSettings.TextSize.LARGEST, reader.epubReadView[1].getSettings().getTextSize());
    }

    @Test
    public void addsAndRemovesABookmark() throws Exception {
        open();
        touch(reader.horizontalScrollView, 160, 160);
        View mark = reader.findViewById(R.id.imgbtnBookmark);
        assertEquals(View.VISIBLE, mark.getVisibility());
        mark.performClick();
        ArrayList<BookBase> marks = BookDatabase.getInstance().getValidBookmarks(BOOK);
        // The bookmark keeps its page number in the version field and its label in the local path.
        assertEquals(3, marks.get(0).getVersion());
        assertEquals("第3页", marks.get(0).getLocalPath());
        // A second click on the same page removes it.
        mark.performClick();
        assertTrue(BookDatabase.getInstance().getValidBookmarks(BOOK).isEmpty());
    }

    @Test
    public void catalogueGoesToAChapterContinuesAndGoesHome() throws Exception {
        open();
        touch(reader.horizontalScrollView, 160, 160);
        reader.findViewById(R.id.btnCatBookmark).performClick();
        // The catalogue's intent is kept and reused to build three catalogues in turn.
        Intent next = shadowOf(reader).getNextStartedActivity();
        BookCatalogActivity catalogue = Robolectric.buildActivity(BookCatalogActivity.class, next).setup().get();
        ListView chapters = catalogue.findViewById(R.id.listview);
        assertEquals(3, chapters.getAdapter().getCount());
        // Row 2 finishes the catalogue and makes the reader load document 2 with a go-to anchor.
        chapters.performItemClick(null, 2, 2); // 第三章 还书, chapter3.xhtml#c3
        assertTrue(catalogue.isFinishing());
        page(reader.epubReadView[2], widths[2]); // the page finds the anchor at its start
        await(() -> reader.horizontalScrollView.getScrollX() == 1280);

        catalogue = Robolectric.buildActivity(BookCatalogActivity.class, next).setup().get();
        catalogue.findViewById(R.id.btnContinue).performClick();
        // Continue closes only the catalogue.
        assertTrue(catalogue.isFinishing() && !reader.isFinishing());
        catalogue = Robolectric.buildActivity(BookCatalogActivity.class, next).setup().get();
        catalogue.findViewById(R.id.btnHome).performClick();
        // Home opens the shelf and finishes the reader as well.
        assertEquals(BookShelfActivity.class.getName(), shadowOf(catalogue).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void positionAndBookmarksAreSyncedWithTheServer() throws Exception {
        Library.ReadRecord kept = TestServer.library().read(USER, BOOK);
        // The reader must pull into the local database a bookmark the server already holds before
        // opening.
        synchronized (TestServer.start()) {
            Library.Bookmark other = new Library.Bookmark(); // made on another device
            other.id = 90;
            other.pageNo = 6;
            other.title = "第6页";
            other.time = LocalDateTime.now();
            kept.bookmarks.add(other);
        }
        open();
        await(() -> BookDatabase.getInstance().getValidBookmarks(BOOK).size() == 1);
        touch(reader.horizontalScrollView, 160, 160);
        // A local bookmark is set on page 3, then Home sends the position and the bookmarks up.
        reader.findViewById(R.id.imgbtnBookmark).performClick();
        reader.findViewById(R.id.btnHome).performClick();

        int saved = BookDatabase.getInstance().getBookById(BOOK).getStatus();
        // The server ends with the same packed status as the local book and with both bookmarks,
        // the new one second.
        await(() -> kept.page == saved && kept.bookmarks.size() == 2);
        assertEquals(3, kept.bookmarks.get(1).pageNo);
    }

    @Test
    public void savedPositionPacksSpinePercentInFileAndPercentOfBook() throws Exception {
        open();
        touch(reader.horizontalScrollView, 300, 300); // page 4
        // Back closes the reader, and closing saves the packed position: 65536 + 12800 + 57 =
        // 78393.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        // document 1, its page 2 (from 0) of 4 = 50%; page 4 of 7 = 57%
        assertEquals((1 << 16) | (50 << 8) | 57, BookDatabase.getInstance().getBookById(BOOK).getStatus());
    }

    @Test
    public void aContentsAnchorWithAQuoteReachesThePageScriptAsOneString() throws Exception {
        open();
        TocEntry entry = new TocEntry();
        // An anchor with an apostrophe, the character that ends a single-quoted script string.
        entry.setAnchor("chapter3.xhtml#author's-note");
        reader.showChangePage(entry);
        EPUBWebView v = reader.epubReadView[2];
        shadowOf(v).getWebViewClient().onPageStarted(v, v.getEpubHtmlFileUrl(), null);
        shadowOf(v).getWebViewClient().onPageFinished(v, v.getEpubHtmlFileUrl()); // before the progress reached 100
        String call = " var anchorPosition = getAnchorPos(", script = null;
        // The last logged url that contains the call is the script for this load.
        for (String url : ((LaidOutWebView) Shadow.extract(v)).urls)
            script = url.contains(call) ? url : script;
        // The argument is cut out between the call and the next Android.getAnchorPos, then parsed
        // as a JSON array element, so it must be one quoted string literal that decodes back to
        // the anchor.
        String argument = script.substring(script.indexOf(call) + call.length(), script.indexOf(");Android.getAnchorPos("));
        assertEquals("author's-note", new JSONArray("[" + argument + "]").getString(0));
    }

    @Test
    public void aLocallyImportedEpubOpensWithoutDecryption() throws Exception {
        // No file is replaced: the sample goes in as it is.
        importSample(null, null);
        open();
        // The new Book has no status, and document 0 is shown.
        assertTrue(shadowOf(reader.epubReadView[0]).getLastLoadDataWithBaseURL().data.contains("第一章 开门"));
        assertEquals(7, reader.totalPage);
    }

    @Test
    public void aChapterDeclaredGbkReadsInChinese() throws Exception {
        // The sample chapter is rewritten to declare GBK in its XML declaration and in a meta tag,
        // then encoded as GBK, so the text reads right only when the declared charset is honoured.
        String chapter = new String(Files.readAllBytes(Paths.get("stubs/server/books/sample-epub/OEBPS/chapter1.xhtml")),
                StandardCharsets.UTF_8).replace("encoding=\"UTF-8\"", "encoding=\"GBK\"").replace("<head>",
                "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\"/>");
        importSample("OEBPS/chapter1.xhtml", chapter.getBytes("GBK"));

        open();
        assertTrue(shadowOf(reader.epubReadView[0]).getLastLoadDataWithBaseURL().data.contains("河边有一家小书店"));
    }

    /** The sample book zipped as the user's own import (version 2, read as is), one file replaced by bytes. */
    void importSample(String path, byte[] bytes) throws Exception {
        // The zip is written in the app's cache folder, and its path goes into the book's extra
        // info.
        File epub = new File(RuntimeEnvironment.getApplication().getCacheDir(), "imported.epub");
        Path folder = Paths.get("stubs/server/books/sample-epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub)); Stream<Path> files = Files.walk(folder)) {
            // Only regular files become entries, named relative to the sample folder with / as
            // separator; the one equal to path gets bytes instead of its file's content.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = folder.relativize(f).toString().replace('\\', '/');
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.equals(path) ? bytes : Files.readAllBytes(f));
            }
        }
        // The book field is replaced, so open() afterwards uses this imported book.
        book = new Book();
        book.setVersion(2);
        book.setSortOrder(4137);
        book.setFileHash("5b0f3c2e8a41");
        book.setExtraInfo(epub.getPath());
        book.setLastOpenTime(USER);
        ArrayList<Book> books = new ArrayList<>();
        books.add(book);
        BookDatabase.getInstance().replaceBooks(books);
    }
}
