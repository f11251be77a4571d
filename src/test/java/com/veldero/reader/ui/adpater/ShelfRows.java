package com.veldero.reader.ui.adpater;

import static com.veldero.stub.TestServer.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.ah2.Splash;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.ui.action.BookShelfActivity;
import com.veldero.reader.ui.widget.BookItemView;
import com.veldero.stub.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shelf of a user from the app's start, and its rows as the list adapter binds them. */
final class ShelfRows {

    final BookShelfActivity shelf;
    private static BookShelfActivity current;

    private ShelfRows(BookShelfActivity shelf) {
        this.shelf = shelf;
    }


    static void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Splash → shelf of the user; returns once its first list and the login by name have come. */
    static ShelfRows open(long userId) throws Exception {
        TestServer.start();
        UserSession.getInstance().setUserId(userId);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = await(() -> shadowOf(splash).getNextStartedActivity());
        current = Robolectric.buildActivity(BookShelfActivity.class, next).setup().get();
        ShelfRows s = new ShelfRows(current);
        await(() -> adapter().books != null && !adapter().books.isEmpty());
        await(() -> UserSession.getInstance().getSecretKey() != null && !UserSession.getInstance().getSecretKey().isEmpty());
        return s;
    }

    /** The list adapter of the shelf opened last. */
    static BookShelfListViewAdapter adapter() {
        android.widget.ListAdapter a = ((ListView) current.findViewById(R.id.listview_list)).getAdapter();
        return (BookShelfListViewAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    /** Picks a shelf in the shelf popup, as the user does, and waits for its list. */
    ShelfRows switchTo(String name) throws Exception {
        ShadowToast.reset();
        shelf.findViewById(R.id.sortinfoCat).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listview_cat);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(text(list.getAdapter().getView(i, null, list), R.id.item_name)))
                list.performItemClick(null, i, i);
        await(ShadowToast::getTextOfLatestToast);
        return this;
    }

    int position(long bookId) {
        for (int i = 0; i < adapter().books.size(); i++)
            if (((Book) adapter().books.get(i)).getBookId() == bookId)
                return i;
        return -1;
    }

    Book book(long bookId) {
        return (Book) adapter().books.get(position(bookId));
    }

    /** The row of a book as the adapter binds it now. */
    View row(long bookId) {
        return adapter().getView(position(bookId), null, (ListView) shelf.findViewById(R.id.listview_list));
    }

    static String text(View row, int id) {
        TextView t = row.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /** The visible buttons of a row, in order. */
    List<String> buttons(long bookId) {
        View row = row(bookId);
        List<String> names = new ArrayList<String>();
        for (int id : new int[] { R.id.btnBookOpFunc1, R.id.btnBookOpFunc2, R.id.btnBookOpFunc3 })
            if (row.findViewById(id).getVisibility() == View.VISIBLE)
                names.add(((Button) row.findViewById(id)).getText().toString());
        return names;
    }

    /** Presses a row button and says yes to its question, if it asks one. */
    void press(long bookId, String button) {
        ShadowToast.reset();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        View row = row(bookId);
        for (int id : new int[] { R.id.btnBookOpFunc1, R.id.btnBookOpFunc2, R.id.btnBookOpFunc3 }) {
            Button b = row.findViewById(id);
            if (b.getVisibility() == View.VISIBLE && button.equals(b.getText().toString())) {
                b.performClick();
                break;
            }
        }
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        if (ask != before && ask != null)
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    BookItemView cover(long bookId) {
        return row(bookId).findViewById(R.id.item_cover);
    }

    void tapCover(long bookId) {
        ShadowToast.reset();
        cover(bookId).performClick();
    }

    /** The cover of a book's row as the list shows it (attached, so a click can run). */
    BookItemView shownCover(long bookId) {
        ListView list = shelf.findViewById(R.id.listview_list);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(list.getHeaderViewsCount() + position(bookId) - list.getFirstVisiblePosition())
                .findViewById(R.id.item_cover);
    }

    /** Taps the delete mark in the top right corner of a cover, once the cover has been drawn. */
    static void tapDeleteMark(BookItemView cover) {
        cover.measure(View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        cover.layout(0, 0, 90, 120);
        cover.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(90, 120, android.graphics.Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(t, t, action, 88, 2, 0);
            cover.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
