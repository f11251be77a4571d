package com.veldero.reader.ui.adpater;

import static com.veldero.stub.TestServer.await;
import static com.veldero.reader.ui.adpater.ShelfRows.awaitToast;
import static com.veldero.reader.ui.adpater.ShelfRows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.veldero.ah2.R;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.ui.action.BookDetailActivity;
import com.veldero.reader.ui.widget.BookItemView;
import com.veldero.stub.Library;
import com.veldero.stub.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The buttons of a shelf row (borrow, reserve, renew, return, buy, details), covers and deleting a download. */
@RunWith(RobolectricTestRunner.class)
public class BookOperationsTest {

    @Before
    public void freshServerAndSession() {
        // Marks Robolectric's external storage as mounted before every test, because several tests
        // create and check files in the app's download directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Drops the loans, reservations and purchases that earlier tests made, so each test starts
        // from the server's default data.
        TestServer.reset();
        // Constructed before each test; ShelfRows.open later sets the user id through
        // UserSession.getInstance().
        new UserSession();
    }

    /**
     * Builds the expected due-date label. LocalDate's toString is ISO yyyy-MM-dd, so due(30) is
     * the label prefix followed by the date 30 days after today.
     */
    static String due(int days) {
        return "到期时间：" + LocalDate.now().plusDays(days);
    }

    /** Another user takes the free copies of a book. */
    static void lendAway(long book, long... users) {
        // Adds loans straight into the server's data without sending any request, so the app sees
        // the change only the next time it asks the server.
        Library lib = TestServer.library();
        // The server answers the app on other threads, so the loan list is changed only while
        // holding this lock.
        synchronized (TestServer.start()) {
            for (long u : users) {
                Library.Loan l = new Library.Loan();
                l.user = u;
                l.book = book;
                l.start = LocalDate.now();
                // Each loan runs 30 days from today.
                l.end = LocalDate.now().plusDays(30);
                lib.loans.add(l);
            }
        }
    }

    /** Stand-ins for a downloaded book's files. */
    static File[] downloaded(Book book) throws Exception {
        // Both file names come from the Book itself, and both files go in the same download
        // directory that the app uses.
        File[] files = { new File(ReaderHelper.getDownloadDir(), book.getTbfmFileName()),
                new File(ReaderHelper.getDownloadDir(), book.getBfmFileName()) };
        // Opening and closing a stream leaves an empty file. The tests only check whether these
        // files exist.
        for (File f : files)
            new FileOutputStream(f).close();
        return files;
    }

    @Test
    public void borrowALibraryBook() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        // A library book that still has free copies offers only details and borrow.
        assertEquals(Arrays.asList("详情", "借阅"), s.buttons(1010));
        // The count reads free/total: after lendAway takes two copies, the same row shows 0/2.
        assertEquals("2/2", text(s.row(1010), R.id.item_copycount));
        // press also confirms the question dialog if the button opens one.
        s.press(1010, "借阅");
        awaitToast("借书成功");
        // A new loan is due 30 days from today.
        assertEquals(due(30), text(s.row(1010), R.id.item_expiredate));
        // Once the book is borrowed, the row offers return, renew and details, in that order.
        assertEquals(Arrays.asList("归还", "续借", "详情"), s.buttons(1010));
        assertNotNull(TestServer.library().loan(71125, 1010));
    }

    @Test
    public void reserveABookWithNoFreeCopy() throws Exception {
        // The copies are lent before the shelf is opened, so the list the app loads already shows
        // none free.
        lendAway(1010, 71126, 71201);
        ShelfRows s = ShelfRows.open(71125);
        assertEquals("0/2", text(s.row(1010), R.id.item_copycount));
        assertEquals(Arrays.asList("详情", "预约"), s.buttons(1010));
        s.press(1010, "预约");
        awaitToast("预约成功");
        assertNotNull(TestServer.library().reservation(71125, 1010));
    }

    @Test
    public void renewALoan() throws Exception {
        ShelfRows s = ShelfRows.open(71125).switchTo("当前借阅");
        // In the default data, user 71125's loan of 1003 is due 25 days from today.
        assertEquals(due(25), text(s.row(1003), R.id.item_expiredate));
        s.press(1003, "续借");
        awaitToast("续借成功");
        // 55 = 25 + 30, so the renewal adds 30 days to the old due date, not to today.
        assertEquals(due(55), text(s.row(1003), R.id.item_expiredate));
    }

    @Test
    public void returnALoanDeletesTheLocalCopy() throws Exception {
        ShelfRows s = ShelfRows.open(71125).switchTo("当前借阅");
        File[] files = downloaded(s.book(1003));
        s.press(1003, "归还");
        awaitToast("还书成功");
        // A returned book leaves the current-loans list: position gives -1 once the book is no
        // longer in the adapter.
        assertEquals(-1, s.position(1003));
        assertFalse(files[0].exists() || files[1].exists());
        assertNull(TestServer.library().loan(71125, 1003));
    }

    @Test
    public void buyAStoreBookWithECoins() throws Exception {
        ShelfRows s = ShelfRows.open(71125).switchTo("云中书城");
        // Uses the first book of the store list, whatever its id is in the default data.
        long id = ((Book) ShelfRows.adapter().books.get(0)).getBookId();
        assertEquals(Arrays.asList("详情", "购买"), s.buttons(id));
        s.press(id, "购买");
        awaitToast("购书成功");
        // The bought book leaves the store list.
        assertEquals(-1, s.position(id));
        assertNotNull(TestServer.library().owning(71125, id));
    }

    @Test
    public void buyingWithoutTheBalanceIsRefused() throws Exception {
        // User 71126 lacks the e-coin balance, so the purchase is refused and the row stays.
        ShelfRows s = ShelfRows.open(71126).switchTo("云中书城");
        long id = ((Book) ShelfRows.adapter().books.get(0)).getBookId();
        s.press(id, "购买");
        awaitToast("E币余额不足");
        assertTrue(s.position(id) >= 0);
    }

    @Test
    public void theDetailScreenAndItsBackButton() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        s.press(1010, "详情");
        // The details button starts an activity. That intent is captured and used to build the
        // detail screen, which then loads the book's fields.
        Intent next = await(() -> shadowOf(s.shelf).getNextStartedActivity());
        BookDetailActivity d = Robolectric.buildActivity(BookDetailActivity.class, next).setup().get();
        assertEquals("雨巷诗选", text(d.getWindow().getDecorView(), R.id.txtBookName));
        assertEquals("郑雪", text(d.getWindow().getDecorView(), R.id.txtAuthor));
        assertEquals("9787500010103", text(d.getWindow().getDecorView(), R.id.txtISBN));
        assertEquals("文汇书社", text(d.getWindow().getDecorView(), R.id.txtPublisher));
        assertEquals("2007-06-01", text(d.getWindow().getDecorView(), R.id.txtPublishDate));
        assertEquals("文学", text(d.getWindow().getDecorView(), R.id.txtCategory));
        assertEquals("现代诗歌选集。", text(d.getWindow().getDecorView(), R.id.txtIntro));
        assertEquals("2/2", text(d.getWindow().getDecorView(), R.id.item_copycount));
        // The back button finishes the detail screen.
        d.findViewById(R.id.btnBackward).performClick();
        assertTrue(d.isFinishing());
    }

    /** A publish date of a year alone shows as it is. */
    @Test
    public void theDetailScreenShowsAYearOnlyPublishDate() throws Exception {
        // Changed under the server lock and before the shelf opens, so the detail request reads
        // the year-only date.
        synchronized (TestServer.start()) {
            TestServer.library().book(1010).issued = "2007";
        }
        ShelfRows s = ShelfRows.open(71125);
        s.press(1010, "详情");
        Intent next = await(() -> shadowOf(s.shelf).getNextStartedActivity());
        BookDetailActivity d = Robolectric.buildActivity(BookDetailActivity.class, next).setup().get();
        assertEquals("2007", text(d.getWindow().getDecorView(), R.id.txtPublishDate));
    }

    @Test
    public void coversAreFetchedOnceAndShownFromTheSavedFile() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        File cover = new File(ReaderHelper.getDownloadDir(), "1010.png");
        // Binding the row is what starts the cover fetch. The fetched cover is saved as <id>.png
        // in the download directory.
        s.row(1010); // bound when it scrolls into view
        await(() -> cover.exists() && cover.length() > 0);
        // Waits until the bound cover is the served image, 60 px wide, rather than a placeholder.
        Bitmap shown = await(() -> s.cover(1010).getImageSrc().getWidth() == 60 ? s.cover(1010).getImageSrc() : null);
        assertEquals(80, shown.getHeight());
        // Overwrites the saved cover with a 4×4 PNG. If a second fetch happened, the file's length
        // would change.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(cover));
        long saved = cover.length();
        s.row(1010);
        // Gives any new fetch 200 ms to write the file before its length is compared.
        Thread.sleep(200);
        assertEquals(saved, cover.length());
    }

    /** A row that leaves the list while its cover waits in the queue holds up no later cover. */
    @Test
    public void aRowGoneFromTheListHoldsUpNoLaterCover() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        long[] ids = new long[5];
        File[] covers = new File[5];
        for (int i = 0; i < 5; i++) {
            // Binds the first five rows so that each of their covers is fetched and saved.
            ids[i] = ((Book) ShelfRows.adapter().books.get(i)).getBookId();
            covers[i] = new File(ReaderHelper.getDownloadDir(), ids[i] + ".png");
            s.row(ids[i]);
        }
        await(() -> Arrays.stream(covers).allMatch(File::exists));
        synchronized (TestServer.start()) { // the server holds the first row's cover
            // While the lock is held, the server cannot answer. Row 0's refetch therefore blocks,
            // and row 4's request waits behind it.
            covers[0].delete();
            s.row(ids[0]);
            s.row(ids[4]); // queued as row 4
            // Removes the book at index 4 while its cover request is still queued.
            ShelfRows.adapter().books.remove(4); // as a book borrowed from the loan history leaves
            ShelfRows.adapter().notifyDataSetChanged();
        }
        await(covers[0]::exists);
        // Row 1's cover must still be fetched after the blocked request completes, which shows the
        // removed row did not stall the queue.
        covers[1].delete();
        s.row(ids[1]);
        await(() -> covers[1].exists() && covers[1].length() > 0);
    }

    /** A tap on the delete mark, down then up, deletes once. */
    @Test
    public void aTapOnTheDeleteMarkDeletesOnce() {
        // The view is built on its own, outside any list, so only its touch handling is under
        // test.
        BookItemView cover = new BookItemView(RuntimeEnvironment.getApplication());
        int[] deletes = { 0 };
        cover.setOnDeleteBookClickListener(v -> deletes[0]++);
        cover.setShowDeleteFlag(true);
        // tapDeleteMark lays the cover out at 90×120, draws it, and sends a down and then an up
        // event at (88, 2), near the top-right corner.
        ShelfRows.tapDeleteMark(cover);
        assertEquals(1, deletes[0]);
    }

    @Test
    public void editModeDeletesADownloadedBook() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        File[] files = downloaded(s.book(1003));
        // A shelf opens out of edit mode.
        assertFalse(s.cover(1003).isShowDeleteFlag());
        s.cover(1003).performLongClick();
        // A long click shows the delete mark on the pressed cover; the other checked cover, 1010,
        // stays without one.
        assertTrue(s.cover(1003).isShowDeleteFlag());
        assertFalse(s.cover(1010).isShowDeleteFlag());
        // Taps the attached view from the list, not a freshly bound row, so the click listener can
        // actually run.
        ShelfRows.tapDeleteMark(s.shownCover(1003));
        assertFalse(files[0].exists() || files[1].exists());
        assertEquals(0, s.book(1003).getProgress()); // and no download of it started
    }

    /** The server's refusal is what the row shows when the last copy went in the meantime. */
    @Test
    public void noFreeCopyLeftRefusesTheBorrow() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        // Copies are taken after the shelf has loaded, so the row still shows borrow and only the
        // server can refuse.
        lendAway(1010, 71126, 71201);
        s.press(1010, "借阅");
        awaitToast("该书已无可借副本");
        assertEquals(Arrays.asList("详情", "借阅"), s.buttons(1010));
    }

    /** Borrowed rows show the due date and return/renew; on the loan history a borrowed book leaves with its files. */
    @Test
    public void borrowStatePerShelfType() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        assertEquals(due(25), text(s.row(1003), R.id.item_expiredate));
        // text returns null for a hidden view, so this means a borrowed row hides its copy count.
        assertNull(text(s.row(1003), R.id.item_copycount));
        assertEquals(Arrays.asList("归还", "续借", "详情"), s.buttons(1003));
        s.switchTo("历史借阅");
        assertEquals(Arrays.asList("详情", "借阅"), s.buttons(1008));
        File[] files = downloaded(s.book(1008));
        s.press(1008, "借阅");
        awaitToast("借书成功");
        // Borrowing from the loan history removes the row and deletes the book's local files.
        assertEquals(-1, s.position(1008));
        assertFalse(files[0].exists() || files[1].exists());
        s.switchTo("云中书城");
        // Store rows show the server's price after ￥, in the view that other rows use for an
        // original expiry date.
        assertEquals("￥" + TestServer.library().book(((Book) ShelfRows.adapter().books.get(0)).getBookId()).price,
                text(s.row(((Book) ShelfRows.adapter().books.get(0)).getBookId()), R.id.item_orgexpiredate));
    }

    /** A time-limited book shows its expiry date until it expires; then the label goes and it does not open. */
    @Test
    public void expiryLabelAndExpiredBook() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        s.switchTo("个人书橱");
        Book book = s.book(2001);
        // Makes book 2001 a time-limited book, with its expiry read from publisherUrl as
        // yyyyMMddHHmmss.
        book.setType(2);
        // For example, three days from today gives the date digits followed by 235959, and the
        // label shows that date in ISO form after the mExpiredDate string.
        book.setPublisherUrl(LocalDate.now().plusDays(3).toString().replace("-", "") + "235959");
        assertEquals(s.shelf.getString(R.string.mExpiredDate) + ":" + LocalDate.now().plusDays(3),
                text(s.row(2001), R.id.item_expiredate));
        // A timestamp in the past hides the label.
        book.setPublisherUrl("20130101000000");
        assertNull(text(s.row(2001), R.id.item_expiredate));
        // Gives the book its local files, so the tap below is on a downloaded book.
        downloaded(book);
        s.tapCover(2001);
        assertEquals(s.shelf.getString(R.string.mInfoExpired), ShadowToast.getTextOfLatestToast());
        // Shows the expired toast and starts no activity.
        assertNull(shadowOf(s.shelf).getNextStartedActivity());
    }
}
