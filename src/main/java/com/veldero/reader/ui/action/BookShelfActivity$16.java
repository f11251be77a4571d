package com.veldero.reader.ui.action;

/**
 * Wraps onLoad as a Runnable so it can be scheduled. It runs on whatever thread executes it.
 */
class BookShelfActivity$16
        implements Runnable
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$16(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void run()
    {
        activity.onLoad();
    }

}
