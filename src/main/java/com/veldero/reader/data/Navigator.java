package com.veldero.reader.data;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.veldero.ah2.R;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.ui.action.BookCatalogActivity;
import com.veldero.reader.ui.action.BookDetailActivity;
import com.veldero.reader.ui.action.BookShelfActivity;
import com.veldero.reader.ui.action.EPUBReadingActivity;
import com.veldero.reader.ui.action.PDFReadingActivity;

/**
 * Switches between screens. Each constructor call replaces the shared instance; GlobalValue
 * creates it at start.
 */
public final class Navigator {
	private static Navigator instance;

	public Navigator() {
		instance = this;
	}

	public static Navigator getInstance() {
		if (instance == null) {
			new Navigator();
		}
		return instance;
	}

	/**
	 * Asks the screen's UiHandler to show the "network unavailable" dialog.
	 */
	public static void showWirelessDialog(Handler uiHandler) {
		Message msg = uiHandler.obtainMessage(R.id.ui_show_dialog, R.id.dialog_wireless_setting, 0);
		uiHandler.sendMessage(msg);
	}

	/**
	 * Opens the shelf of the signed-in user (extra "userId") on top of the task and closes the
	 * calling screen.
	 */
	public static void returnToShelf(Activity activity) {
		Intent intent = new Intent(activity, BookShelfActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("userId", String.valueOf(UserSession.getInstance().getUserId()));
		activity.startActivity(intent);
		activity.finish();
	}

	public final void openDetail(Activity activity, Book book) {
		openWithBook(activity, BookDetailActivity.class, book);
	}

	public final void openEpubReader(Activity activity, Book book) {
		openWithBook(activity, EPUBReadingActivity.class, book);
	}

	public final void openPdfReader(Activity activity, Book book) {
		openWithBook(activity, PDFReadingActivity.class, book);
	}

	public final void openCatalog(Activity activity, Book book) {
		openWithBook(activity, BookCatalogActivity.class, book);
	}

	private static void openWithBook(Activity activity, Class cls, Book book) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra("book", book);
		activity.startActivity(intent);
	}
}
