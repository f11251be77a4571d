package com.veldero.reader.ui.action;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.veldero.reader.data.BookOrderApi;
import com.veldero.reader.data.parse.ReadInfoResponse;
import com.veldero.reader.model.BookBase;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Uploads the local bookmarks, then replaces mapBookmark and the stored bookmarks with the
 * server's list, keyed by each bookmark's version value.
 */
public class CHMReadingActivity$TaskSyncReadInfo extends AsyncTask<String, Integer, ReadInfoResponse> {
    final CHMReadingActivity activity;
    private BookOrderApi bookManger;
    private ProgressDialog progressDialog;

    public CHMReadingActivity$TaskSyncReadInfo(CHMReadingActivity readingactivity) {
        bookManger = new BookOrderApi();
        activity = readingactivity;
    }

    @Override
    protected ReadInfoResponse doInBackground(String... params) {
        ReadInfoResponse result = new ReadInfoResponse();
        try {
            ArrayList localBookmarks = activity.dbManager.getBookmarks(activity.book.getBookId());
            result = BookOrderApi.uploadReadInfo(activity.user, activity.book, localBookmarks);
            // A response without bookmarks leaves the local bookmarks untouched.
            if (result.bookmarks != null) {
                activity.mapBookmark.clear();
                Iterator iterator = result.bookmarks.iterator();
                while (iterator.hasNext()) {
                    BookBase bookbase = (BookBase) iterator.next();
                    activity.mapBookmark.put(bookbase.getVersion(), bookbase);
                }
                activity.dbManager.saveBookmarks(activity.book.getBookId(), result.bookmarks);
            }
        } catch (Exception exception) {
            // Failures are returned as code -1 with the message; onPostExecute does nothing with
            // the result.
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
