package com.veldero.reader.ui.action;

import android.content.DialogInterface;

import com.veldero.reader.exception.BookStateException;
import com.veldero.reader.net.ReaderHelper;

import java.io.File;

/**
 * Confirm handler that deletes all download records and then the download directory.
 */
class BookShelfActivity$21
        implements android.content.DialogInterface.OnClickListener
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$21(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        // Database records are removed first. If getDownloadDir then throws, the records are gone
        // but the files stay on disk.
        activity.dbManager.deleteDownloadRecords();
        try
        {
            int j = BookShelfActivity.bookshelf_type;
            String s1 = String.valueOf(ReaderHelper.getDownloadDir().getAbsolutePath());
            // A trailing slash is appended before the path is passed to deleteFile.
            String s2 = (new StringBuilder(s1)).append("/").toString();
            File file = new File(s2);
            activity.deleteFile(file);
            return;
        }
        catch(BookStateException bookstateexception)
        {
            // The failure is only logged, and the user gets no feedback.
            bookstateexception.printStackTrace();
        }
    }

}
