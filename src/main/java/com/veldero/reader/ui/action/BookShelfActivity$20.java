package com.veldero.reader.ui.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Handles the "no" choice for self-loading and mirrors the "yes" handler with the value "0".
 */
class BookShelfActivity$20
        implements View.OnClickListener
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$20(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onClick(View v)
    {
        activity.rBSelfLoadYes.setChecked(false);
        activity.rBSelfLoadNo.setChecked(true);
        activity.textSelfLoad.setText("\u5426");
        SharedPreferences.Editor editor = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        editor.putString("selfLoading", "0");
        // commit writes synchronously, and its success result is ignored.
        editor.commit();
        // The static selfLoading has to be kept equal to the stored preference.
        com.veldero.reader.ui.action.BookShelfActivity.selfLoading = "0";
    }

}
