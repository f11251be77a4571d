package com.veldero.reader.ui.action;

import android.content.DialogInterface;

/**
 * Confirm handler that clears all sessions through dbManager. It does no dialog handling of its
 * own.
 */
class BookShelfActivity$23
        implements android.content.DialogInterface.OnClickListener
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$23(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.dbManager.clearSessions();
    }

}
