/*
 * Robolectric tests for getting books onto the shelf and opening them. A `ShelfRows` helper opens
 * the shelf for a user, and tapping a cover downloads, pauses or opens a book. A download fetches
 * a `.tbfm` container from the TestServer and leaves a `.bfm` file next to it, which the tests
 * decrypt with AES and compare to the server's sample files. The server's lock is held in places
 * to freeze a download mid-way. The adapter's static map of download tasks is read to check that a
 * download has stopped or was not repeated. Further tests cover importing a `books.zip` from the
 * card and syncing bookmarks through read-info.
 */
package com.veldero.reader.ui.adpater;

import static com.veldero.stub.TestServer.await;
import static com.veldero.reader.ui.adpater.ShelfRows.awaitToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import com.veldero.ah2.R;
import com.veldero.reader.data.BookOrderApi;
import com.veldero.reader.data.SessionManager;
import com.veldero.reader.database.BookDatabase;
import com.veldero.reader.http.HttpClient;
import com.veldero.reader.data.parse.ReadInfoResponse;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.BookBase;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.ui.action.EPUBReadingActivity;
import com.veldero.reader.ui.action.PDFReadingActivity;
import com.veldero.reader.ui.widget.BookItemView;
import com.veldero.stub.TestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Downloading a book from its shelf row into the .tbfm container, its .bfm, and opening it in the right reader. */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {

    @Before
    public void freshServerAndSession() {
        // Code that checks the external storage state sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestServer.reset();
        new UserSession();
    }

    static File file(String name) throws Exception {
        return new File(ReaderHelper.getDownloadDir(), name);
    }

    static String device() {
        return SessionManager.getInstance().getDeviceInfo().getKey();
    }

    /** The container the server serves this user and device, as a direct request gets it. */
    static byte[] served(long bookId) throws Exception {
        // The request names user, book and device. The reply starts with a three-character ASCII
        // status, and only "305" is followed by the container, which is copied from byte 3 on.
        String body = "<root><user_id>" + UserSession.getInstance().getUserId() + "</user_id><book_id>" + bookId
                + "</book_id><device_id>" + device() + "</device_id></root>";
        byte[] reply = new HttpClient().postBytes(TestServer.start().url() + "/client/bookdownload.html", body.getBytes("UTF-8"));
        assertEquals("305", new String(reply, 0, 3, "US-ASCII"));
        return Arrays.copyOfRange(reply, 3, reply.length);
    }

    static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        // ECB with PKCS5 padding; a 16-byte key, such as an MD5 digest, gives AES-128.
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    static void awaitDownloaded(ShelfRows s, long bookId) throws Exception {
        Book book = s.book(bookId);
        // Progress 2 together with an existing `.bfm` file marks a finished download.
        await(() -> book.getProgress() == 2 && file(book.getBfmFileName()).exists());
    }

    static void awaitStopped(long bookId) throws Exception {
        // The adapter keeps one task per book id in a static map; the download has stopped once
        // that task is `FINISHED`.
        await(() -> ((AsyncTask) BookShelfListViewAdapter.mapDownloadTask.get(bookId)).getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void downloadThenOpenInTheRightReader() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        s.tapCover(1003);
        assertTrue(s.book(1003).getProgress() > 0); // downloading (or done already)
        awaitDownloaded(s, 1003);
        Book pdf = s.book(1003);
        // The PDF key is the 16-byte MD5 of the device key followed by the user's MD5 id.
        byte[] key = MessageDigest.getInstance("MD5").digest((device() + UserSession.getInstance().getMd5UserId()).getBytes("UTF-8"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/books/sample.pdf").toPath()),
                decrypt(key, Files.readAllBytes(file(pdf.getBfmFileName()).toPath())));
        assertTrue(BookDatabase.getInstance().getOrgBooks().stream().anyMatch(b -> b.getBookId() == 1003));
        assertEquals(3, BookDatabase.getInstance().getBookById(1003).getStatus()); // its row, with the server's last page
        s.tapCover(1003);
        Intent next = shadowOf(s.shelf).getNextStartedActivity();
        assertEquals(PDFReadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1003, ((Book) next.getSerializableExtra("book")).getBookId());

        s.tapCover(1007);
        awaitDownloaded(s, 1007);
        // In the EPUB, entries are encrypted one by one with the session's secret key rather than
        // as a whole file.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(file(s.book(1007).getBfmFileName()).toPath())));
        for (ZipEntry e; (e = zip.getNextEntry()) != null; )
            if (e.getName().endsWith("chapter1.xhtml"))
                assertArrayEquals(Files.readAllBytes(new File("stubs/server/books/sample-epub/OEBPS/chapter1.xhtml").toPath()),
                        decrypt(UserSession.getInstance().getSecretKey().getBytes(), zip.readAllBytes()));
        s.tapCover(1007);
        assertEquals(EPUBReadingActivity.class.getName(), shadowOf(s.shelf).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4137, s.book(1007).getSortOrder());
    }

    @Test
    public void pauseByTappingAgainThenResume() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        BookItemView cover = s.cover(1003);
        // Holding the server's monitor keeps its reply back, so the second click lands while the
        // download is still running and pauses it. Progress 4 marks the pause, and no `.bfm` is
        // written.
        synchronized (TestServer.start()) { // the server holds its answer
            cover.performClick();
            cover.performClick();
        }
        awaitStopped(1003L);
        assertEquals(4, s.book(1003).getProgress());
        assertTrue(s.cover(1003).isPause());
        assertFalse(file(s.book(1003).getBfmFileName()).exists());
        s.tapCover(1003);
        awaitDownloaded(s, 1003);
    }

    /** A partial container (a paused download) goes on from its length, not from the start. */
    @Test
    public void resumeContinuesAtThePartialFilesLength() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        byte[] whole = served(1003);
        File tbfm = file(s.book(1003).getTbfmFileName());
        // The first 1000 bytes stand as a paused download. After resuming, the file must equal the
        // whole container, so the rest was appended rather than fetched again from the start.
        Files.write(tbfm.toPath(), Arrays.copyOf(whole, 1000));
        assertTrue(s.cover(1003).isPause());
        assertEquals(4, s.book(1003).getProgress());
        s.tapCover(1003);
        awaitDownloaded(s, 1003);
        assertArrayEquals(whole, Files.readAllBytes(tbfm.toPath()));
    }

    @Test
    public void autoDownloadGoesOnByItselfWhenSet() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        Files.write(file(s.book(1003).getTbfmFileName()).toPath(), Arrays.copyOf(served(1003), 500));
        s.shelf.findViewById(R.id.btnSetting).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.rBSelfLoadYes).performClick();
        synchronized (TestServer.start()) { // the server holds its answer
            // Binding the row starts the automatic download. Binding it again while the server
            // holds its reply must leave the same task in the map.
            s.row(1003);
            Object task = BookShelfListViewAdapter.mapDownloadTask.get(1003L);
            s.row(1003); // bound again while it downloads: no second download
            assertSame(task, BookShelfListViewAdapter.mapDownloadTask.get(1003L));
        }
        awaitDownloaded(s, 1003);
    }

    /** "设备无效": the shelf signs in again, which registers the device, and the next tap downloads. */
    @Test
    public void anInvalidDeviceIsVerifiedAgain() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        synchronized (TestServer.start()) {
            // Devices are cleared under the server's lock, so no request runs while the list
            // changes.
            TestServer.library().users.get(71125L).devices.clear();
        }
        s.tapCover(1003);
        awaitToast("设备无效");
        await(() -> !TestServer.library().users.get(71125L).devices.isEmpty());
        s.tapCover(1003);
        awaitDownloaded(s, 1003);
    }

    @Test
    public void anUnborrowedBookIsNeitherDownloadedNorOpened() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        // The tap on an unborrowed book only shows a toast: no file is written and no reader is
        // started.
        s.tapCover(1010);
        assertEquals("请先借阅图书", ShadowToast.getTextOfLatestToast());
        assertFalse(file(s.book(1010).getTbfmFileName()).exists());
        assertNull(shadowOf(s.shelf).getNextStartedActivity());
    }

    /** A status other than 305 (here the server's 207: the loan is over) is an error, not a book. */
    @Test
    public void aRefusedDownloadStatusIsShown() throws Exception {
        ShelfRows s = ShelfRows.open(71125).switchTo("历史借阅");
        s.tapCover(1008);
        awaitToast("电子书不存在");
        assertFalse(file(s.book(1008).getBfmFileName()).exists());
    }

    /** books.zip on the card: its books.xml and a container named by book id, for this device and user only. */
    static void cardPackage(String deviceId, long userId, long bookId, byte[] container) throws Exception {
        // `books.xml` names the device, the user and the book. The container entry is named by the
        // book id alone.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(ReaderHelper.getSDCARDDirectory(), "books.zip")));
        zip.putNextEntry(new ZipEntry("books.xml"));
        zip.write(("<books><device_id>" + deviceId + "</device_id><user_id>" + userId + "</user_id><book><book_id>" + bookId
                + "</book_id><book_name>时间的礼物</book_name></book></books>").getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry(String.valueOf(bookId)));
        zip.write(container);
        zip.close();
    }

    @Test
    public void localImportOnThePersonalShelf() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        cardPackage(device(), 71125, 2001, served(2001));
        s.switchTo("个人书橱");
        await(() -> prepared(s, 2001));
        s.tapCover(2001);
        assertEquals(EPUBReadingActivity.class.getName(), shadowOf(s.shelf).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherDevicesPackageIsRefused() throws Exception {
        ShelfRows s = ShelfRows.open(71125);
        // A device id that is not this device's. After half a second the book is still not
        // prepared and no container was written.
        cardPackage("0123456789abcdef0123456789abcdef", 71125, 2001, served(2001));
        s.switchTo("个人书橱");
        Thread.sleep(500);
        assertFalse(prepared(s, 2001));
        assertFalse(file(s.book(2001).getTbfmFileName()).exists());
    }

    /** Read-info sync keeps one bookmark a page: an added one comes back with the server's id, a deleted one goes. */
    @Test
    public void readInfoSyncKeepsTheBookmarks() throws Exception {
        UserSession.getInstance().setUserId(71125);
        Book book = new Book();
        book.setBookId(1007);
        book.setStatus(0x020301);
        BookBase mark = new BookBase();
        mark.setVersion(5);
        mark.setLocalPath("第5页");
        mark.setState(BookBase.STATE_ACTIVE);
        // The reply's bookmark keeps the page and title sent, and its file-size field carries the
        // server's id, a positive value.
        ReadInfoResponse r = BookOrderApi.uploadReadInfo(UserSession.getInstance(), book, new ArrayList<BookBase>(Arrays.asList(mark)));
        assertEquals(428, r.code);
        assertEquals(0x020301, r.lastPageNumber);
        assertEquals(1, r.bookmarks.size());
        BookBase kept = (BookBase) r.bookmarks.get(0);
        assertEquals(5, kept.getVersion());
        assertEquals("第5页", kept.getLocalPath());
        assertTrue(kept.getFileSize() > 0);
        kept.setState(BookBase.STATE_DELETED);
        // Sending the same bookmark marked deleted leaves the server with none.
        assertTrue(BookOrderApi.uploadReadInfo(UserSession.getInstance(), book, new ArrayList<BookBase>(Arrays.asList(kept))).bookmarks.isEmpty());
    }

    /** Whether a shelf book's readable file is on the device. */
    static boolean prepared(ShelfRows s, long bookId) {
        // A position of 0 or more means the book has a row on the current shelf.
        return s.position(bookId) >= 0 && BookOrderApi.isBookFileExists(s.book(bookId));
    }
}
