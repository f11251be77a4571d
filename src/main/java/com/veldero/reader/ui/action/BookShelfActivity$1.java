package com.veldero.reader.ui.action;

import android.view.View;

import com.veldero.reader.net.DeviceUtils;

// "long click" 提示

class BookShelfActivity$1
    implements View.OnLongClickListener
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$1(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    /**
     * Returning true consumes the long press, so no click or context menu follows it.
     */
    public boolean onLongClick(View view)
    {
        DeviceUtils.showToastCentered(activity.context, "long click");
        return true;
    }
}
