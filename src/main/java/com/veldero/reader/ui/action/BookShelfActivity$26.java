package com.veldero.reader.ui.action;

import com.a.a.a.f;
import com.veldero.reader.model.ProgressState;
import com.veldero.reader.net.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the login response. It stores the user and child details, opens the matching shelf and
 * then starts LoginTask.
 */
class BookShelfActivity$26
        extends f
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$26(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onFailure(Throwable e)
    {
        DeviceUtils.showToastCentered(activity.context, "\u670D\u52A1\u5668\u8FDE\u63A5\u5F02\u5E38\uFF0C\u8BF7\u7A0D\u540E\u91CD\u8BD5...");
    }

    public void onSuccess(String s)
    {
        try
        {
            JSONObject jsonobject = new JSONObject(s);
            String s1 = jsonobject.optString("loginState");
            String s2 = jsonobject.optString("msg");
            // Only a loginState of "0" counts as success. Any other value, including a missing one
            // that optString turns into "", shows the server's msg.
            if("0".equals(s1))
            {
                String s3 = jsonobject.optString("childLoginState");
                activity.user.setChildLoginState(s3);
                // In both branches, a missing field becomes "" through optString or 0 through
                // optInt, so the stored values are never null.
                if("1".equals(s3))
                {
                    activity.username = jsonobject.optString("userName");
                    activity.password = jsonobject.optString("userPass");
                    activity.user.setUserName(activity.username);
                    activity.user.setUserPass(activity.password);
                    // orgLibMode is stored as the total of a new ProgressState.
                    int i = jsonobject.optInt("orgLibMode");
                    ProgressState progressstate = new ProgressState();
                    progressstate.setTotal(i);
                    activity.user.setProgressState(progressstate);
                } else
                if("0".equals(s3))
                {
                    // Only the "0" branch stores childUserid and childOrgLibId.
                    activity.user.setChildUserId(jsonobject.optInt("childUserid"));
                    activity.user.setChildOrgLibId(jsonobject.optInt("childOrgLibId"));
                    activity.username = jsonobject.optString("userName");
                    activity.password = jsonobject.optString("userPass");
                    activity.user.setUserName(activity.username);
                    activity.user.setUserPass(activity.password);
                    int j = jsonobject.optInt("orgLibMode");
                    ProgressState progressstate1 = new ProgressState();
                    progressstate1.setTotal(j);
                    activity.user.setProgressState(progressstate1);
                }
                // The shelf is chosen from the stored state. "1" opens type 0 from page 1, and "0"
                // opens type 6. Any other value opens no shelf.
                if("1".equals(activity.user.getChildLoginState()))
                {
                    com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type = 0;
                    activity.executeOrignBook(1);
                } else
                if("0".equals(activity.user.getChildLoginState()))
                {
                    com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type = 6;
                    activity.executePersonalBook();
                }
                // LoginTask starts after every successful login, whatever the child state is.
                activity.loginTask = new BookShelfActivity$LoginTask(activity);
                activity.loginTask.execute(new String[0]);
            } else
            {
                DeviceUtils.showToastCentered(activity.context, s2);
            }
        }
        catch(JSONException jsonexception)
        {
            // A malformed response is only logged, and the user sees no toast.
            jsonexception.printStackTrace();
        }
    }

}
