/*
 * Drives the bookshelf screen end to end under Robolectric against the TestServer: each test
 * builds the splash, follows its intent to BookShelfActivity, waits for sign-in and the first
 * list, then works the screen through clicks, drags, popups and dialogs. The helpers chain
 * together: open awaits the token and calls settled, settled waits for the progress bar to hide
 * and calls titles, and shelf calls pick and waits for a non-empty list. State is shared through
 * the UserSession singleton and static fields of BookShelfActivity, and every wait goes through
 * TestServer.await.
 */
package com.veldero.reader.ui.action;

import static com.veldero.stub.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.ah2.SearchResultActivity;
import com.veldero.ah2.SearchSuggestionSampleProvider;
import com.veldero.ah2.Splash;
import com.veldero.reader.data.SessionManager;
import com.veldero.reader.database.BookDatabase;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.stub.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The bookshelf screen from the app's start (splash → shelf) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {

    /**
     * Runs before each test, because server data and session state are shared across the tests.
     */
    @Before
    public void freshServerAndSession() {
        TestServer.reset();
        new UserSession();
    }


    /** Splash → shelf of the given user, once its first list has come. */
    static BookShelfActivity open(long userId) throws Exception {
        // Set before the splash is built; SplashTest shows the splash passing this id on as its
        // userId extra.
        UserSession.getInstance().setUserId(userId);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The splash's next intent is polled for, then builds the shelf with the user id it
        // carries.
        Intent next = await(() -> shadowOf(splash).getNextStartedActivity());
        BookShelfActivity a = Robolectric.buildActivity(BookShelfActivity.class, next).setup().get();
        await(() -> UserSession.getInstance().getToken()); // signed in, first shelf asked for
        // The token may come before the list, so settled still waits for the progress bar.
        settled(a);
        return a;
    }

    /** Waits for the shelf's request to end, then gives the book names the list shows. */
    static List<String> settled(BookShelfActivity a) throws Exception {
        View progress = a.findViewById(R.id.bookshelf_loadprogress);
        await(() -> progress.getVisibility() != View.VISIBLE);
        return titles(a);
    }

    /** The book names the list shows. */
    static List<String> titles(BookShelfActivity a) {
        List<String> t = new ArrayList<String>();
        // Reads the static adapter_listview, not the ListView's own wrapped adapter, so the header
        // and footer are not counted; each row view is built fresh to read its item_name.
        for (int i = 0; i < BookShelfActivity.adapter_listview.getCount(); i++)
            t.add(((TextView) BookShelfActivity.adapter_listview.getView(i, null, a.findViewById(R.id.listview_list))
                    .findViewById(R.id.item_name)).getText().toString());
        return t;
    }

    /** Opens a popup with a click on view id and picks the row at position of its list. */
    static void pick(BookShelfActivity a, int id, int position) {
        a.findViewById(id).performClick();
        // Takes the application's latest popup window as the one the click just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.listview_cat);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Picks a shelf from the shelf menu and waits for its books (the reply to the previous shelf's
     * category request may hide the progress bar before they come).
     */
    static List<String> shelf(BookShelfActivity a, int position, int type) throws Exception {
        pick(a, R.id.layout_toolbar_bookshelf_cat, position);
        // Checked right after the click and before any reply, so the pick must set bookshelf_type
        // at once.
        assertEquals(type, BookShelfActivity.bookshelf_type);
        // An empty list from settled turns into null, which keeps await polling; a shelf with no
        // books would therefore time out.
        return await(() -> settled(a).isEmpty() ? null : titles(a));
    }

    /**
     * Down, move and up at x 0, 10 ms apart; going from y 10 to 600 is the pull-down that the
     * refresh tests use.
     */
    static void drag(View v, float from, float to) {
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, from, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, to, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, to, 0));
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how ConnectivityManager reports no connection; with true,
        // nothing is changed.
        if (!online)
            shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void signInByUserIdOnStart() throws Exception {
        BookShelfActivity a = open(71125);
        UserSession user = UserSession.getInstance();
        // This account gets token 1 and starts on the library shelf; the child account below gets
        // 0 and starts on the personal shelf.
        assertEquals("1", user.getToken());
        assertEquals("reader", user.getUsername());
        assertEquals("reader123", user.getPassword());
        assertEquals(12, user.loadOrg().getId());
        assertEquals(1, user.loadOrg().getType());
        assertEquals(BookShelfActivity.BOOKSHELF_TYPE_ORGANIZE, BookShelfActivity.bookshelf_type);
        assertEquals(5, titles(a).size());
        // The key is awaited rather than asserted, since it may arrive after the first list.
        await(() -> "k7Qb3Mm7Sj4Qe3Tu".equals(user.getSecretKey())); // then the login by name and password
        // Index 0 is the first dialog shown since the test began.
        Dialog warning = ShadowDialog.getShownDialogs().get(0);
        assertEquals("您正在使用3g网络，会产生流量费用", shadowOf((AlertDialog) warning).getMessage().toString());
    }

    @Test
    public void childAccountStartsOnThePersonalShelfAndSeesTheChildsLoans() throws Exception {
        BookShelfActivity a = open(71200);
        assertEquals("0", UserSession.getInstance().getToken());
        assertEquals(BookShelfActivity.BOOKSHELF_TYPE_PERSONALBOOKSHELF, BookShelfActivity.bookshelf_type);
        assertEquals(Arrays.asList("小熊的冬天"), titles(a));
        assertEquals(71201, UserSession.getInstance().getLastLoginTime());
        // On this account, menu row 2 picks the child-library shelf type, which must show books.
        assertFalse(shelf(a, 2, BookShelfActivity.BOOKSHELF_TYPE_MYCHILDLIBIARY).isEmpty());
    }

    @Test
    public void everyShelfFromTheMenu() throws Exception {
        BookShelfActivity a = open(71125);
        // Each call picks menu row n and expects shelf type n, from the store through to the
        // personal shelf.
        assertEquals(5, shelf(a, 1, 1).size()); // store
        assertEquals("城市图书馆简史", shelf(a, 2, 2).get(2)); // recently read, last read first
        assertEquals(5, shelf(a, 3, 3).size()); // current loans
        assertFalse(shelf(a, 4, 4).isEmpty()); // loan history
        assertEquals("古城往事", shelf(a, 5, 5).get(0)); // reservations
        assertEquals(Arrays.asList("时间的礼物", "Python数据分析"), shelf(a, 6, 6)); // personal
        // refreshView is called directly; the list must come back with the same two books.
        a.refreshView();
        assertEquals(Arrays.asList("时间的礼物", "Python数据分析"), titles(a)); // shown again from its books
        // Row 0 comes last, so the library shelf loads again after the six others.
        assertEquals(5, shelf(a, 0, 0).size()); // library
    }

    @Test
    public void loadMoreAppendsThePageAndPullToRefreshStartsAgain() throws Exception {
        BookShelfActivity a = open(71125);
        List<String> first = titles(a);
        ListView list = a.findViewById(R.id.listview_list);
        // The ListView wraps the adapter in a HeaderViewListAdapter, so its last row is the
        // footer.
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        rows.getView(rows.getCount() - 1, null, list).performClick(); // the footer: load more
        List<String> two = settled(a);
        // The old five rows stay first, so the next page is appended after them.
        assertEquals(first, two.subList(0, 5));
        // A pull-down loads from the first page again and gives back exactly the first list.
        drag(list, 10, 600);
        assertEquals(first, settled(a));
    }

    @Test
    public void categoryPickReloadsTheShelfWithTheCount() throws Exception {
        BookShelfActivity a = open(71125);
        TextView label = a.findViewById(R.id.sortinfo);
        // The label shows the category name and book count and is set from a reply, hence the
        // wait.
        await(() -> label.getText().toString().equals("所有分类 18"));
        pick(a, R.id.layout_toolbar_sort, 1);
        // Category row 1 changes the label at once, before the shelf's books reload.
        assertEquals("文学 4", label.getText().toString());
        assertEquals(Arrays.asList("远方的灯塔", "雨巷诗选", "星空下的旅人", "秋日私语"),
                settled(a));
    }

    @Test
    public void sortByNameDownloadedAndStoreByHot() throws Exception {
        BookShelfActivity a = open(71125);
        pick(a, R.id.btnSortSelect, 0); // 书名
        assertEquals("Android开发实践", settled(a).get(0));
        // An empty file named from the user id, the book id and .tbfm in the download folder is
        // enough for book 1010 to count as downloaded.
        new FileOutputStream(new File(ReaderHelper.getDownloadDir(), "71125.1010.tbfm")).close();
        pick(a, R.id.btnSortSelect, 2); // 已下载: downloaded first, then by read time
        assertEquals(Arrays.asList("雨巷诗选", "Java编程入门", "春天的童话"), settled(a).subList(0, 3));
        // Switches to the store shelf, where sort row 1 orders the five books by popularity.
        shelf(a, 1, 1);
        pick(a, R.id.btnSortSelect, 1); // 热度
        assertEquals(Arrays.asList("算法之美", "小熊的冬天", "月光下的小镇", "网络编程指南", "唐诗三百首新读"),
                settled(a));
    }

    /** 已下载 on a shelf the server pages: its first page puts the downloaded books first too. */
    @Test
    public void downloadedFirstOnAPagedShelf() throws Exception {
        BookShelfActivity a = open(71125);
        // Current loans in server order, before any book is downloaded.
        assertEquals(Arrays.asList("Java编程入门", "春天的童话", "城市图书馆简史", "远方的灯塔"), shelf(a, 3, 3).subList(0, 4));
        // Two empty .tbfm files mark books 1001 and 1013 as downloaded; the server pages this
        // shelf, so the sort must still act on the page shown.
        new FileOutputStream(new File(ReaderHelper.getDownloadDir(), "71125.1001.tbfm")).close();
        new FileOutputStream(new File(ReaderHelper.getDownloadDir(), "71125.1013.tbfm")).close();
        pick(a, R.id.btnSortSelect, 2);
        // The third and fourth titles move to the front, and the former first title follows them.
        assertEquals(Arrays.asList("城市图书馆简史", "远方的灯塔", "Java编程入门"), settled(a).subList(0, 3));
    }

    @Test
    public void keywordSearchKeepsTheQueryAndShowsTheMatches() throws Exception {
        BookShelfActivity a = open(71125);
        a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "海"));
        assertEquals(Arrays.asList("海洋里的秘密"), settled(a));
        Uri suggestions = Uri.parse("content://" + SearchSuggestionSampleProvider.AUTHORITY + "/suggestions");
        // The recent query is polled for in the suggestions provider, whose query column must hold
        // the keyword.
        await(() -> {
            Cursor c = a.getContentResolver().query(suggestions, null, null, null, null);
            return c != null && c.moveToFirst() && "海".equals(c.getString(c.getColumnIndex("query")));
        });
        // SearchResultActivity is built on its own from the same search intent; its content's
        // first child is a TextView that echoes the keyword.
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "海")).setup().get();
        TextView shown = (TextView) ((ViewGroup) result.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Your search keyword is : 海", shown.getText().toString());
    }

    @Test
    public void gridShowsTheBooksAndListComesBack() throws Exception {
        BookShelfActivity a = open(71125);
        // The grid button swaps the list for grid 1, which holds the same five books.
        a.findViewById(R.id.imgbtn_ic_grid).performClick();
        android.widget.GridView grid = a.findViewById(R.id.listview_grid1);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.listview_list).getVisibility());
        assertEquals(5, grid.getAdapter().getCount());
        // Here a .bfm file, not a .tbfm file, marks book 1003 as downloaded.
        new FileOutputStream(new File(ReaderHelper.getDownloadDir(), "71125.1003.bfm")).close();
        grid.performLongClick(); // edit mode: a downloaded book shows its delete mark
        // Each cell is built and its cover's delete flag ORed in; one marked book is enough.
        boolean marked = false;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            marked |= ((com.veldero.reader.ui.widget.BookItemView) grid.getAdapter().getView(i, null, grid)
                    .findViewById(R.id.item_cover)).isShowDeleteFlag();
        assertTrue(marked);
        a.findViewById(R.id.imgbtn_ic_list).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.listview_list).getVisibility());
    }

    @Test
    public void settingsAutoDownloadClearCacheAndDeleteDownloads() throws Exception {
        BookShelfActivity a = open(71125);
        // A cached row for book 1003, with the user id in its last-open time, gives the
        // clear-cache step something to delete.
        ArrayList<Book> cached = new ArrayList<Book>();
        Book b = new Book();
        b.setBookId(1003);
        b.setLastOpenTime(71125);
        cached.add(b);
        BookDatabase.getInstance().saveBooks(cached);
        File downloaded = new File(ReaderHelper.getDownloadDir(), "71125.1003.bfm"); // a whole download: nothing resumes it
        new FileOutputStream(downloaded).close();

        a.findViewById(R.id.btnSetting).performClick();
        View settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        settings.findViewById(R.id.rBSelfLoadYes).performClick();
        assertEquals("1", BookShelfActivity.selfLoading);
        assertEquals("1", a.getSharedPreferences("userInfo", 0).getString("selfLoading", ""));

        settings.findViewById(R.id.btnClearSession).performClick();
        // The confirm dialog's positive button is pressed, then the main looper is idled so the
        // work it posts runs before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BookDatabase.getInstance().getBooks().isEmpty());

        settings.findViewById(R.id.btnDelDownLoad).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(downloaded.exists());
    }

    @Test
    public void logoutOpensTheLoginScreenAndBackQuits() throws Exception {
        BookShelfActivity a = open(71125);
        a.findViewById(R.id.btnBookSelf_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, UserSession.getInstance().getUserId());
        assertTrue(a.isFinishing());

        // A second shelf is opened because the first one is finishing; open signs in again as the
        // same user.
        BookShelfActivity b = open(71125);
        // Back finishes the shelf and kills the process, which ShadowProcess records instead of
        // doing.
        b.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Offline, the personal shelf comes from the local cache plus the books of a books.zip for this device and user. */
    @Test
    public void offlinePersonalShelfReadsTheCacheAndImportsLocalBooks() throws Exception {
        BookShelfActivity a = open(71125);
        // Visiting the personal shelf online fills the cache that the offline view reads.
        shelf(a, 6, 6); // online: the server's list is cached
        File zip = new File(ReaderHelper.getSDCARDDirectory(), "books.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("books.xml"));
        // books.xml names this device's key and user 71125; the entry named 5001 is the book's
        // file.
        out.write(("<books><device_id>" + SessionManager.getInstance().getDeviceInfo().getKey()
                + "</device_id><user_id>71125</user_id><book><book_id>5001</book_id>"
                + "<book_name>本地的书</book_name></book></books>").getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("5001"));
        out.write(new byte[] {1, 2, 3});
        out.close();
        // Offline, a pull-down refresh rebuilds the shelf from the cache and the zip.
        setOnline(false);
        drag(a.findViewById(R.id.listview_list), 10, 600);
        assertEquals(Arrays.asList("本地的书", "时间的礼物", "Python数据分析"),
                settled(a));
        // The import leaves the book's file in the download folder under the user.book.tbfm name.
        assertTrue(new File(ReaderHelper.getDownloadDir(), "71125.5001.tbfm").exists());
        zip.delete();
    }

    static long coverThreads() {
        // Counts live threads by the simple name of their class, DownloadCoverThread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("DownloadCoverThread")).count();
    }

    /** The shelf's cover thread ends with the shelf. */
    @Test
    public void theCoverThreadEndsWithTheShelf() throws Exception {
        // Counted first, since threads from earlier tests in the same JVM may still be running.
        long before = coverThreads();
        UserSession.getInstance().setUserId(71125);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = await(() -> shadowOf(splash).getNextStartedActivity());
        // Unlike in open, the controller is kept, so the shelf can be paused, stopped and
        // destroyed.
        org.robolectric.android.controller.ActivityController<BookShelfActivity> shelf =
                Robolectric.buildActivity(BookShelfActivity.class, next).setup();
        await(() -> UserSession.getInstance().getToken());
        settled(shelf.get());
        assertEquals(before + 1, coverThreads());
        shelf.pause().stop().destroy();
        // Destroying the shelf must end its thread, so the count is polled until it is back to the
        // starting value.
        await(() -> coverThreads() == before);
    }

    @Test
    public void withoutAUserIdTheShelfCloses() throws Exception {
        // Built without an intent, so there is no user id extra; the shelf shows a toast and
        // finishes during setup.
        BookShelfActivity a = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        assertEquals("用户ID为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
