package com.veldero.reader.ui.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Handles the "yes" choice for self-loading. It updates both radio buttons, the label, the saved
 * preference and the static copy.
 */
class BookShelfActivity$19
        implements View.OnClickListener
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$19(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onClick(View v)
    {
        activity.rBSelfLoadYes.setChecked(true);
        activity.rBSelfLoadNo.setChecked(false);
        activity.textSelfLoad.setText("\u662F");
        SharedPreferences.Editor editor = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        editor.putString("selfLoading", "1");
        // commit writes synchronously, and its success result is ignored.
        editor.commit();
        // The static selfLoading has to be kept equal to the "selfLoading" entry in the "userInfo"
        // preferences.
        com.veldero.reader.ui.action.BookShelfActivity.selfLoading = "1";
    }

}
