package com.veldero.reader.ui.action;

import android.content.Context;
import android.widget.Toast;

/**
 * Bridge for one reading view. position is that view's spine index, and each method only posts to
 * the activity handler.
 */
public class CHMReadingActivity$JavaScriptInterface {
    final CHMReadingActivity activity;
    Context mContext;
    int position = 0;

    CHMReadingActivity$JavaScriptInterface(CHMReadingActivity readpdfactivity, Context context, int position) {
        this.activity = readpdfactivity;
        this.mContext = context;
        this.position = position;
    }

    public void execJsComplete() {
        this.activity.sendMessage(this.activity.EXECJS_COMPLETE, this.position, 0);
    }

    public void getAnchorPos(String anchor) {
        // The anchor string must be an integer; anything else makes parseInt throw.
        int locationX = Integer.parseInt(anchor);
        this.activity.sendMessage(this.activity.EXECJS_GET_ANCHOR_COMPLETE, this.position, locationX);
    }

    public void setContentWidth(int width) {
        this.activity.sendMessage(this.activity.ADJUST_WEBVIEW_WIDTH, this.position, width);
    }

    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
}
