package com.veldero.reader.ui.action;

import android.view.View;

/**
 * Click handler that hands the press straight to btnDelDownLoadFunc on the activity.
 */
class BookShelfActivity$18
        implements View.OnClickListener
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$18(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onClick(View view)
    {
        activity.btnDelDownLoadFunc();
    }

}
