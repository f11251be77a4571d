package com.veldero.reader.ui.action;

import android.content.DialogInterface;

/**
 * Cancel handler that only closes the dialog.
 */
class BookShelfActivity$22
        implements android.content.DialogInterface.OnClickListener
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$22(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
    }

}
