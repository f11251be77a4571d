package com.veldero.reader.ui.action;

import com.a.a.a.f;
import com.veldero.reader.data.SessionManager;
import com.veldero.reader.data.parse.BookshelfResponse;
import com.veldero.reader.model.BookCategory;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.util.StringUtils;

/**
 * Callback for the category list. It rebuilds the SessionManager registry and updates the
 * total-count label.
 */
class BookShelfActivity$25
        extends f
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$25(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onFailure(Throwable e)
    {
        activity.bookshelf_loadprogress.setVisibility(8);
        // A failure hides the progress bar and shows a toast, and it leaves the registry
        // untouched.
        DeviceUtils.showToastCentered(activity.context, "\u52A0\u8F7D\u56FE\u4E66\u5206\u7C7B\u5931\u8D25");
    }

    public void onSuccess(String s)
    {
        SessionManager sessionmanager = activity.sessionManager;
        // The registry is cleared before parsing, so a response with no entries leaves it empty
        // rather than stale.
        SessionManager.clearRegistry();
        BookshelfResponse bookshelfresponse = com.veldero.reader.ui.action.BookShelfActivity.parse(s);
        if(StringUtils.isNotEmpty(bookshelfresponse.entries))
        {
            // The counts are summed in a long; for example, entries of 3, 5 and 2 give 10.
            long l = 0L;
            for(int j = 0; j < bookshelfresponse.entries.size(); j++)
            {
                BookCategory bookcategory = (BookCategory)bookshelfresponse.entries.get(j);
                SessionManager sessionmanager1 = activity.sessionManager;
                SessionManager.register(bookcategory);
                l += bookcategory.getCount();
            }

            // The total label is rewritten only while strCategoryId is "0". With a specific
            // category selected, its own label stays.
            if("0".equals(activity.strCategoryId))
                activity.sortinfo.setText((new StringBuilder("\u6240\u6709\u5206\u7C7B ")).append(l).toString());
        } else
        {
            // An empty result sets the label to zero whatever category is selected.
            activity.sortinfo.setText("\u6240\u6709\u5206\u7C7B 0");
        }
        activity.bookshelf_loadprogress.setVisibility(8);
    }

}
