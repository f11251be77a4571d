package com.veldero.reader.ui.action;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.veldero.reader.model.Book;
import com.veldero.reader.model.CatalogReader;
import com.veldero.reader.net.DeviceUtils;

/**
 * 打开Book对象
 */
public class CHMReadingActivity$TaskOpenBook extends AsyncTask<String, Integer, String> {
    /**
     * Loads the TOC off the UI thread and flattens it into listAllChapter. Version 1 reads it
     * through CatalogReader and version 2 from epubKernel; any other version leaves the list
     * empty.
     */
    final CHMReadingActivity activity;
    private Book book;
    private ProgressDialog progressDialog;

    public CHMReadingActivity$TaskOpenBook(CHMReadingActivity readingactivity, Book book) {
        activity = readingactivity;
        this.book = book;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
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
        }
        // Errors are only logged, and this always returns "SUCCESS".
        return "SUCCESS";
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String s) {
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
