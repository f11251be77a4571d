/*
 * Robolectric tests that drive the PDF reader end to end. Before every test the setup signs a user
 * in and registers the device with the TestServer library. It then stores a book row and downloads
 * and prepares that book's file. `start` and `open` launch the reader the way the shelf does and
 * hand its page view a bitmap-backed surface. The tests send synthetic touches, clicks, keys and
 * configuration changes, then idle the main looper and poll the shared singletons
 * (`PDFPreLoadManager`, `PDFDrawManager`, `ImageCacheManager`, `PDFReadingActivity.curPosition`)
 * until background rendering catches up. The last tests build small PDFs in code to check search
 * paging, landscape blocks and region drawing.
 */
package com.veldero.reader.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.pdfkit.wrapper.PDFKitDocument;
import com.veldero.pdfkit.wrapper.SearchMatch;
import com.veldero.reader.data.BookOrderApi;
import com.veldero.reader.data.Navigator;
import com.veldero.reader.data.SessionManager;
import com.veldero.reader.database.BookDatabase;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.CacheItem;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.ui.widget.ReadLocationSeekBar;
import com.veldero.reader.ui.widget.pdfview.PDFReaderView;
import com.veldero.reader.ui.widget.pdfview.wrapper.ImageCacheManager;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFDrawManager;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFImage;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFImageView;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFPreLoadManager;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFZoomControler;
import com.veldero.stub.Library;
import com.veldero.stub.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The PDF reader from the shelf, with a book downloaded from the stand-in server (encrypted for
 * this device and user) and opened through the stand-in kernel.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFReadingActivityTest {

    /**
     * The user id shared by the session, the shelf's intent extra and the TestServer library,
     * where the device and read records are kept under it.
     */
    private static final long USER = 71125L;
    /**
     * Size of the fake surface in pixels; taps at `W - 10` land on the right edge and `H / 2` is
     * mid-height.
     */
    private static final int W = 320, H = 480;
    private BookShelfActivity shelf;
    private Book book;
    private ActivityController<PDFReadingActivity> controller;
    private PDFReadingActivity reader;
    private PDFReaderView pdfview;

    @Before
    public void downloadBookOnShelf() throws Exception {
        // Gives every test a fresh server library, so devices and read records from an earlier
        // test do not carry over.
        TestServer.reset();
        UserSession.getInstance().setUserId(USER);
        UserSession.getInstance().setMd5UserId("79f489d9e1aafb1e2f89fba97bf60b1b");
        shelf = Robolectric.buildActivity(BookShelfActivity.class, new Intent().putExtra("userId", "" + USER)).setup().get();
        Library.Device device = new Library.Device();
        // The download is made for this device, so the device key must be in the server user's
        // device list first.
        device.id = SessionManager.getInstance().getDeviceInfo().getKey();
        TestServer.library().users.get(USER).devices.add(device);
        book = new Book();
        book.setBookId(1001L);
        book.setBookName("城市图书馆简史");
        book.setVersion(1);
        book.setLastOpenTime(USER);
        // The status holds the saved page: `opensAtSavedPage...` expects the reader to open at
        // page 3 from this value.
        book.setStatus(3);
        BookDatabase.getInstance().replaceBooks(new ArrayList<>(Arrays.asList(book)));
        // Removes any container left by an earlier run, because a download resumes from a partial
        // file's length instead of starting over.
        new File(com.veldero.reader.net.ReaderHelper.getDownloadDir(), book.getTbfmFileName()).delete();
        // `prepareBookFile` works on what the download wrote, so it has to come after
        // `downloadBook`.
        new BookOrderApi().downloadBook(book, null);
        BookOrderApi.prepareBookFile(book);
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 s in all, idling the main looper each
     * round so messages posted by worker threads get handled. The final assert fails with `what`
     * if the condition still does not hold.
     */
    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * A slot that reports loaded may hold a different page, so both the flag and the page number
     * are checked.
     */
    private static boolean loaded(int page) {
        return PDFPreLoadManager.getInstance().getPageImage(page).isHasLoaded()
                && PDFPreLoadManager.getInstance().getPageImage(page).getPage() == page;
    }

    /** Opens the reader as the shelf does. */
    private void start() {
        Navigator.getInstance().openPdfReader(shelf, book);
        // Replays the intent the navigator started from the shelf, so the reader gets exactly the
        // extras the shelf passed.
        controller = Robolectric.buildActivity(PDFReadingActivity.class, shadowOf(shelf).getNextStartedActivity()).setup();
        reader = controller.get();
        pdfview = reader.findViewById(R.id.pdfview);
    }

    /** Opens the reader and gives its page view the surface the platform would: a bitmap. */
    private void open() throws Exception {
        start();
        // Gives the view its W by H size and, through the fake holder, the bitmap canvas to draw
        // on; the tests wait for rendering only after this call.
        pdfview.surfaceChanged(holder, 0, W, H);
        waitFor("page shown", () -> loaded(PDFReadingActivity.curPosition));
    }

    /** Opens a PDF of the user's own (version 2, known by its file), written from the given bytes. */
    private void openLocal(String name, byte[] bytes) throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(bytes);
        }
        book = new Book();
        book.setVersion(2);
        book.setExtraInfo(pdf.getPath());
        // The name doubles as the file hash, so each local PDF is told apart by the name the test
        // gives it.
        book.setFileHash(name);
        open();
    }

    /**
     * Every frame the view draws goes onto this off-screen bitmap, because the holder's
     * `lockCanvas` returns it whatever rectangle is asked for.
     */
    private final Canvas screen = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
    private final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            return screen;
        }
    };

    private void touch(View v, int action, float x, float y, long downTime) {
        // All events of one gesture share `downTime`, which lets the view treat them as one
        // gesture; the event time is the current uptime.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the platform's pool once it has been dispatched.
        e.recycle();
    }

    private void tap(View v, float x, float y) {
        // A tap is a down and an up at the same point with no time between them, so it never
        // counts as a long press or a move.
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, x, y, down);
        touch(v, MotionEvent.ACTION_UP, x, y, down);
    }

    private void waitForPage(int page) throws InterruptedException {
        waitFor("on page " + page, () -> PDFReadingActivity.curPosition == page && loaded(page));
        // After the page shows, 400 ms more of looper time lets delayed messages from the page
        // turn run before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void opensAtSavedPageAndTurnsPagesByTapAndFling() throws Exception {
        open();
        assertEquals(3, PDFReadingActivity.curPosition);
        // The sample book has four pages and opens at its saved page 3.
        assertEquals(4, PDFPreLoadManager.getInstance().getMaxPage());
        Bitmap page = PDFPreLoadManager.getInstance().getPageImage(3).getBitmap();
        // A page that was really rendered has dark text pixels on its white bitmap.
        assertTrue("the page is rendered", darkPixels(page) > 0);

        // A tap at x = 310, near the right edge, turns forward from page 3 to page 4.
        tap(pdfview, W - 10, H / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitForPage(4);

        // A drag to the right from x = 20 to x = 200 in steps of 40, 10 ms apart, so the view sees
        // a velocity and turns back to page 3.
        long down = SystemClock.uptimeMillis();
        touch(pdfview, MotionEvent.ACTION_DOWN, 20, H / 2, down);
        for (int x = 40; x <= 200; x += 40) {
            SystemClock.sleep(10);
            touch(pdfview, MotionEvent.ACTION_MOVE, x, H / 2, down);
        }
        touch(pdfview, MotionEvent.ACTION_UP, 200, H / 2, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitForPage(3);
    }

    @Test
    public void zoomsByDoubleTapAndPinch() throws Exception {
        open();
        float base = PDFDrawManager.getInstance().getPageBaseScale();
        doubleTap(pdfview, W / 2, H / 3);
        // A double tap doubles the base scale, and a second double tap returns it to base.
        assertEquals(2 * base, PDFDrawManager.getPageNewScale(), 0.001f);
        // Zoomed regions render on a worker thread, so the test waits until at least one zoom
        // block has loaded.
        waitFor("zoomed region rendered", () -> {
            for (Object block : PDFPreLoadManager.getInstance().getZoomBlockArray())
                if (((PDFImage) block).isHasLoaded())
                    return true;
            return false;
        });
        doubleTap(pdfview, W / 2, H / 3);
        assertEquals(base, PDFDrawManager.getPageNewScale(), 0.001f);

        long down = SystemClock.uptimeMillis();
        // The first finger goes down at x = 110 and the second at x = 210, 100 apart. They move to
        // 80 and 240, 160 apart, so the scale grows by 1.6, which passes the `1.5f * base` check.
        touch(pdfview, MotionEvent.ACTION_DOWN, 110, H / 2, down);
        // The pointer index 1 is shifted into the action, so the event reads as the second finger
        // going down.
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 210, down);
        pinch(MotionEvent.ACTION_MOVE, 80, 240, down);
        pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 240, down);
        touch(pdfview, MotionEvent.ACTION_UP, 80, H / 2, down);
        assertTrue("pinched wider", PDFDrawManager.getPageNewScale() > 1.5f * base);

        // Asks directly for page 3 rendered at twice the base scale, then waits for the scaled
        // slot to hold that page, loaded.
        PDFPreLoadManager.getInstance().notifyZoom(3, 2 * base);
        waitFor("zoomed page rendered", () -> PDFPreLoadManager.getInstance().getScalePageImage(3).getPage() == 3
                && PDFPreLoadManager.getInstance().getScalePageImage(3).isHasLoaded());
    }

    private void doubleTap(View v, float x, float y) {
        tap(v, x, y);
        // 100 ms of looper time between the taps stays short enough that the view counts them as a
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(v, x, y);
    }

    private void pinch(int action, float x0, float x1, long down) {
        pinch(action, x0, x1, H / 2, down);
    }

    private void pinch(int action, float x0, float x1, float y, long down) {
        // Two pointers with ids 0 and 1 at the same height. The 10 ms sleep moves the event time
        // forward, so moves are not all stamped at the down time.
        MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        pp[1].id = 1;
        pc[0].x = x0;
        pc[1].x = x1;
        pc[0].y = pc[1].y = y;
        SystemClock.sleep(10);
        // The event carries two pointers, button state 0 and x/y precision 1.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        pdfview.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The landscape pages' bitmap pool, past its cap, hands on only a block that no page near the reader needs. */
    @Test
    public void pagePoolPastItsCapTakesOnlyABlockNoPageNeeds() throws Exception {
        open();
        ImageCacheManager pool = ImageCacheManager.getInstance();
        PDFKitDocument doc = PDFPreLoadManager.getInstance().getReader();
        PDFImageView one = new PDFImageView(reader), other = new PDFImageView(reader), two = new PDFImageView(reader),
                four = new PDFImageView(reader);
        one.setPage(1);
        other.setPage(1);
        two.setPage(2);
        four.setPage(4);
        // Block sizes: half is 400 by 300, big is 2000 by 1200, small is 300 by 200.
        Rect half = new Rect(0, 0, 400, 300), big = new Rect(0, 0, 2000, 1200), small = new Rect(0, 0, 300, 200);
        ImageCacheManager.CacheBlock shown = pool.require(doc, 1, "1", one.new ImageBlock(), half, 1f, false);
        // The released block is free again, so the next request of the same size, for page 4, gets
        // the same object back.
        pool.release(shown.getSeqNo());
        assertSame(shown, pool.require(doc, 4, "4", four.new ImageBlock(), half, 1f, false));
        pool.require(doc, 3, "no page", null, new Rect(0, 0, 100, 100), 1f, false);
        pool.require(doc, 2, "2 big", two.new ImageBlock(), big, 1f, false);
        // The pool now holds blocks for pages 1, 2 and 3. `old` belongs to page 1, which stops
        // being needed once the current page moves to 4.
        ImageCacheManager.CacheBlock old = pool.require(doc, 1, "1 big", other.new ImageBlock(), big, 1f, false);
        PDFReadingActivity.curPosition = 4; // the reader moves on: page 1 is no longer needed

        // Past the cap, a block is handed on only once it is at least a second old, and none is
        // yet.
        assertNull("no block is a second old", pool.require(doc, 4, "4 small", four.new ImageBlock(), small, 1f, false));
        Thread.sleep(1100);
        // After 1.1 s, page 1's block is old and no page near page 4 needs it, so it is taken and
        // resized to 300 wide.
        ImageCacheManager.CacheBlock taken = pool.require(doc, 4, "4 small", four.new ImageBlock(), small, 1f, false);
        assertSame(old, taken);
        assertEquals(300, taken.getWidth());
        // The block reused for page 4 earlier still carries page 4's flag, so it was not the one
        // taken.
        assertEquals("page 4 keeps its block", "4", shown.getSpecialFlag());
    }

    @Test
    public void pinchScalesThePageWithTheFingersAboutTheirMidpoint() throws Exception {
        open();
        PDFZoomControler.getInstance().zoomImage(0f, new PointF());
        float base = PDFDrawManager.getInstance().getPageBaseScale();
        RectF page = new RectF(PDFDrawManager.getInstance().getCurrentDestRect());
        // Half the page's top puts the fingers above the page. Three moves of 10 per side spread
        // them from 100 to 160 apart, a factor of 1.6, checked to within 1/72.
        float y = page.top / 2;
        long down = SystemClock.uptimeMillis();
        touch(pdfview, MotionEvent.ACTION_DOWN, 110, y, down);
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 210, y, down);
        for (int k = 1; k <= 3; k++)
            pinch(MotionEvent.ACTION_MOVE, 110 - 10 * k, 210 + 10 * k, y, down);
        pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 240, y, down);
        touch(pdfview, MotionEvent.ACTION_UP, 80, y, down);
        assertEquals("as far as the fingers spread", 1.6f * base, PDFDrawManager.getPageNewScale(), 1 / 72f);
        // Scaling about height y moves the page centre to y + (cy − y) × 1.6. For example, y = 20
        // and cy = 240 give 20 + 220 × 1.6 = 372.
        float centre = y + (page.centerY() - y) * 1.6f;
        waitFor("scaled about the fingers' midpoint above the page", () -> Math.abs(
                PDFPreLoadManager.getInstance().getPageImage(3).getDrawScaleDestRect().centerY() - centre) < 1);
        doubleTap(pdfview, W / 2, H / 3);
        assertEquals(base, PDFDrawManager.getPageNewScale(), 0.001f);
    }

    @Test
    public void seekBarGoesToThePageAndTipsItsChapter() throws Exception {
        open();
        // The catalogue loads in the background; the sample book has four chapters.
        waitFor("catalogue loaded", () -> reader.getAllChapterList().size() == 4);
        // A tap in the middle of the page shows the menu that holds the seek bar.
        tap(pdfview, W / 2, H / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ReadLocationSeekBar bar = reader.findViewById(R.id.sbReadLocation);
        assertEquals(View.VISIBLE, ((View) bar.getParent()).getVisibility());
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));

        // This point on the bar maps to page 2. The tap sets the tipped chapter name at once,
        // while the page itself loads afterwards.
        tap(bar, 0.4f * (bar.getWidth() - 15), bar.getHeight() / 2);
        assertEquals("第2页", reader.currentChapName);
        waitForPage(2);
    }

    @Test
    public void landscapeStacksThePagesAndKeepsTheCurrentOne() throws Exception {
        open();
        RuntimeEnvironment.setQualifiers("+land");
        // Passing the new configuration to the controller lets the running activity handle the
        // change in place. In landscape it stacks all four pages in a scroll view and scrolls to
        // page 3's child (index 2).
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        ScrollView scroll = reader.findViewById(R.id.pdfview1);
        ViewGroup pages = reader.findViewById(R.id.linearLayoutPdf);
        assertEquals(View.VISIBLE, scroll.getVisibility());
        assertEquals(4, pages.getChildCount());
        assertTrue(pages.getChildAt(2).getTop() > 0);
        assertEquals(pages.getChildAt(2).getTop(), scroll.getScrollY());

        // Scrolling to page 2's child updates the shared current page to 2.
        scroll.scrollTo(0, pages.getChildAt(1).getTop());
        assertEquals(2, PDFReadingActivity.curPosition);
        doubleTap(scroll, 100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // A double tap in landscape doubles the page's width to twice the screen width.
        assertEquals(2 * PDFReadingActivity.screenWidth, pages.getChildAt(1).getWidth());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pdfview.getVisibility());
        // Returning to portrait keeps page 2, the page last reached in landscape.
        assertEquals(2, PDFDrawManager.getCurrentPage());
        waitForPage(2);
    }

    @Test
    public void searchFindsTextAndGoesToAResult() throws Exception {
        open();
        reader.findViewById(R.id.img_btn_search).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((TextView) popup.findViewById(R.id.edtKey)).setText("diary");
        popup.findViewById(R.id.btnSearch).performClick();
        // The word appears on two pages of the sample; the search runs in the background.
        waitFor("results", () -> reader.pagesearch_resultlist.size() == 2);
        ListView list = popup.findViewById(R.id.ellistview);
        View row = list.getAdapter().getView(0, null, list);
        // The first result row shows its page, 2, and the surrounding text.
        assertEquals("2页", ((TextView) row.findViewById(R.id.item_page)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.item_content)).getText().toString().contains("diary"));

        popup.findViewById(R.id.search_more).performClick();
        // Searching on finds nothing new, so the count stays at 2 once the search button shows
        // again.
        waitFor("searched on", () -> popup.findViewById(R.id.btnSearch).getVisibility() == View.VISIBLE);
        assertEquals(2, reader.pagesearch_resultlist.size());

        list.performItemClick(row, 0, 0);
        waitForPage(2);
    }

    @Test
    public void pageCornerAddsAndRemovesTheBookmark() throws Exception {
        open();
        RectF page = PDFDrawManager.getInstance().getCurrentDestRect();
        // The corner hit test only passes once page 3 is drawn; the spot is 40 in from the right
        // and 30 below the top of the page.
        waitFor("page drawn", () -> PDFPreLoadManager.getInstance().getPageImage(3).hitBookMark(page.right - 40, page.top + 30));
        float x = page.right - 40, y = page.top + 30;
        // Each tap on the corner toggles the bookmark: the first adds page 3's and the second
        // removes it.
        tap(pdfview, x, y);
        assertNotNull(BookDatabase.getInstance().findBookmark(book, 3));
        tap(pdfview, x, y);
        assertNull(BookDatabase.getInstance().findBookmark(book, 3));
    }

    @Test
    public void catalogueGoesToAChapter() throws Exception {
        open();
        waitFor("catalogue loaded", () -> reader.getAllChapterList().size() == 4);
        reader.findViewById(R.id.btnCatBookmark).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(BookCatalogActivity.class.getName(), intent.getComponent().getClassName());
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, intent).setup().get();
        ListView chapters = catalog.findViewById(R.id.listview);
        // Position 1 is the second chapter, which starts on page 2. The catalogue finishes and
        // sets the reader's shared current page.
        chapters.performItemClick(null, 1, 0);
        assertTrue(catalog.isFinishing());
        assertEquals(2, PDFReadingActivity.curPosition);
        // The surface is handed to the view again before waiting for page 2 to be rendered.
        pdfview.surfaceChanged(holder, 0, W, H);
        waitForPage(2);
    }

    @Test
    public void closingSyncsThePositionAndReopeningReadsItBack() throws Exception {
        open();
        reader.sendMessage(reader.GOTO_PAGE, 4);
        waitForPage(4);
        // The back key finishes the reader and writes page 4 into the book row's status.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue("back to the shelf", reader.isFinishing());
        assertEquals(4, BookDatabase.getInstance().getBookById(1001L).getStatus());
        // The position reaches the server asynchronously, so the test polls the server's read
        // record.
        waitFor("sent to the server", () -> {
            Library.ReadRecord r = TestServer.library().read(USER, 1001L);
            return r != null && r.page == 4;
        });
        // The first reader is destroyed before a second one opens and reads page 4 back.
        controller.destroy();
        open();
        assertEquals(4, PDFReadingActivity.curPosition);
    }

    @Test
    public void openingSendsTheLocalPositionWhenItIsNewerThanTheShelfs() throws Exception {
        Book saved = BookDatabase.getInstance().getBookById(1001L);
        // A local position of 2 is saved before opening. The reader opens at it and then sends it
        // to the server.
        saved.setStatus(2);
        BookDatabase.getInstance().updateReadProgress(saved);
        open();
        assertEquals(2, PDFReadingActivity.curPosition);
        waitFor("sent to the server", () -> TestServer.library().read(USER, 1001L).page == 2);
    }

    @Test
    public void pagesStayWithinTheBook() throws Exception {
        open();
        // Page 5 is outside 1–4, so a toast names the range and the reader stays on page 3. No
        // image slots exist for pages 0 or 5.
        reader.showChangePage(5);
        assertEquals(reader.getString(R.string.mBeyondPageScope) + "(1-4)", ShadowToast.getTextOfLatestToast());
        assertEquals(3, PDFReadingActivity.curPosition);
        assertNull(PDFPreLoadManager.getInstance().getPageImage(0));
        assertNull(PDFPreLoadManager.getInstance().getPageImage(5));

        reader.sendMessage(reader.GOTO_PAGE, 4);
        waitForPage(4);
        // Tapping forward on the last page leaves the reader on page 4.
        tap(pdfview, W - 10, H / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(4, PDFReadingActivity.curPosition);
        // `gotoPage` clamps out-of-range pages into 1–4: 0 gives 1 and 9 gives 4.
        assertEquals(1, PDFPreLoadManager.getInstance().getReader().gotoPage(0));
        assertEquals(4, PDFPreLoadManager.getInstance().getReader().gotoPage(9));
    }

    @Test
    public void aFileForAnotherDeviceIsRefused() throws Exception {
        CacheItem device = SessionManager.getInstance().getDeviceInfo();
        String key = device.getKey();
        // The device info is shared, so the key is changed only around `start` and restored in
        // `finally` even if `start` throws.
        device.setKey("another-device");
        try {
            start();
        } finally {
            device.setKey(key);
        }
        assertTrue(reader.isFinishing());
        // The reader finishes without ever initialising the page loader.
        assertFalse(PDFPreLoadManager.getInstance().isHasInited());
    }

    @Test
    public void eachReaderViewEndsItsOwnDrawThreadWhenDestroyed() throws Exception {
        // Threads left by earlier tests are recorded first, so only the two started here are
        // counted.
        Set<Thread> mine = drawThreads();
        start();
        ActivityController<PDFReadingActivity> first = controller;
        start();
        Set<Thread> both = drawThreads();
        both.removeAll(mine);
        assertEquals(2, both.size());
        // Destroying the readers in the reverse of their start order checks that each one ends its
        // own thread; both must end within 2 s.
        controller.destroy();
        first.destroy();
        for (Thread t : both) {
            t.join(2000);
            assertFalse("draw thread ended", t.isAlive());
        }
    }

    /**
     * Collects the live draw threads of the `wrapper2` draw manager class by scanning all threads
     * in the JVM.
     */
    private static Set<Thread> drawThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof com.veldero.reader.ui.widget.pdfview.wrapper2.PDFDrawManager)
                threads.add(t);
        return threads;
    }

    @Test
    public void searchMoreGoesOnTenPagesAtATimeWithoutRepeats() throws Exception {
        openLocal("log", pdf(25));
        PDFPreLoadManager search = PDFPreLoadManager.getInstance();
        // Each of the 25 pages holds the word once. `searchData` finds the first 10, and each
        // `searchNext` adds up to 10 more, giving 20 and then 25. The extra call adds nothing and
        // repeats nothing.
        search.searchData("lighthouse");
        assertEquals(10, search.getSearchList().size());
        search.searchNext();
        assertEquals(20, search.getSearchList().size());
        search.searchNext();
        search.searchNext();
        assertEquals(25, search.getSearchList().size());
        for (int i = 0; i < 25; i++) {
            SearchMatch m = (SearchMatch) search.getSearchList().get(i);
            // Match i is on page i + 1, and its start and length cut exactly the searched word out
            // of the match text.
            assertEquals(i + 1, m.page);
            assertEquals("lighthouse", m.text.substring(m.start, m.start + m.length));
        }
    }

    @Test
    public void aPageLowerThanHalfTheScreenIsLaidOutAndRenderedInLand() throws Exception {
        // Pages 150 high, with their text 58 up from the bottom edge.
        openLocal("banner", pdf(2, 150));
        PDFPreLoadManager pages = PDFPreLoadManager.getInstance();
        // Landscape blocks are laid out before they are loaded; the loaded blocks show up as the
        // page's child images.
        pages.calcLandPage(1, false);
        pages.loadLandPage(1);
        waitFor("land blocks rendered", () -> !pages.getPageImage(1).listChildImage.isEmpty()
                && ((PDFImage) pages.getPageImage(1).listChildImage.get(0)).isHasLoaded());
        Bitmap block = ((PDFImage) pages.getPageImage(1).listChildImage.get(0)).getBitmap();
        assertTrue("the page's text is rendered", darkPixels(block) > 0);
    }

    @Test
    public void aRegionIsDrawnFromTheAskedPageOfANewlyOpenedDocument() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "log.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(pdf(3));
        }
        PDFKitDocument doc = new PDFKitDocument();
        doc.openPdf(pdf.getPath());
        // Reopening the same file on the same object must draw page 2 again, not whatever page was
        // drawn before.
        Bitmap page2 = region(doc, 2);
        doc.openPdf(pdf.getPath());
        assertTrue("page 2 again", page2.sameAs(region(doc, 2)));
    }

    private static Bitmap region(PDFKitDocument doc, int page) {
        // Draws the top-left 300 by 150 region of the page at scale 1.
        Bitmap b = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
        doc.drawPageRegion(page, b, 0, 0, 300, 150, 1f);
        return b;
    }

    /** A plain PDF of the given number of pages, each reading "Page n of the lighthouse log". */
    private static byte[] pdf(int pages) {
        return pdf(pages, 792);
    }

    /** The same with pages 612 wide and the given height, the text 92 below the top. */
    private static byte[] pdf(int pages, int height) {
        // Object numbers: 1 is the catalog, 2 the page tree, 3 the font, and page p uses 4 + 2p
        // for the page and 5 + 2p for its content. For example, 2 pages give n = 7, with objects
        // 4–5 and 6–7.
        int n = 3 + 2 * pages;
        // Indexed by object number, so slot 0 is never filled.
        String[] obj = new String[n + 1];
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            String text = "BT /F1 12 Tf 72 " + (height - 92) + " Td (Page " + (p + 1) + " of the lighthouse log) Tj ET";
            kids.append(4 + 2 * p).append(" 0 R ");
            obj[4 + 2 * p] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 " + height + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>";
            // The text is ASCII, so its character count equals the stream's byte length.
            obj[5 + 2 * p] = "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream";
        }
        obj[1] = "<< /Type /Catalog /Pages 2 0 R >>";
        obj[2] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
        obj[3] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        int[] at = new int[n + 1];
        for (int i = 1; i <= n; i++) {
            // Records each object's byte offset before writing it, for the xref table.
            at[i] = s.length();
            s.append(i).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int xref = s.length();
        // Entry 0 is the free head with generation 65535. Every entry is exactly 20 bytes: a
        // 10-digit offset, a 5-digit generation, a type letter, then space and newline.
        s.append("xref\n0 ").append(n + 1).append("\n0000000000 65535 f \n");
        for (int i = 1; i <= n; i++)
            s.append(String.format("%010d 00000 n \n", at[i]));
        // `startxref` gives the xref's byte offset. This works because US-ASCII stores one byte
        // per character, so string lengths are byte offsets.
        s.append("trailer\n<< /Size ").append(n + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return s.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Samples every second pixel in each direction and counts those whose lowest byte (blue in the
     * ARGB value) is below 0x80.
     */
    private static int darkPixels(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2)
                if ((b.getPixel(x, y) & 0xff) < 0x80)
                    n++;
        return n;
    }
}
