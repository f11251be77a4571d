package com.veldero.reader.ui.action;

import android.view.View;

/**
 * Click handler that hands the press straight to btnClearSessionFunc on the activity.
 */
class BookShelfActivity$17
        implements View.OnClickListener
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$17(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onClick(View view)
    {
        activity.btnClearSessionFunc();
    }

}
