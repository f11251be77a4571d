package com.veldero.reader.ui.action;

import com.a.a.a.f;
import com.veldero.reader.data.parse.BookshelfResponse;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.util.StringUtils;

/**
 * Callback for the history-borrow sync. It appends to the shared book list and then requests the
 * category list with "5".
 */
class BookShelfActivity$12
        extends f
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$12(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onFailure(Throwable e)
    {
        activity.bookshelf_loadprogress.setVisibility(8);
        DeviceUtils.showToastCentered(activity.context, "\u7F51\u7EDC\u8FDE\u63A5\u4E0D\u53EF\u7528,\u672A\u540C\u6B65\u5386\u53F2\u501F\u9605");
    }

    public void onSuccess(String s)
    {
        BookshelfResponse bookshelfresponse = com.veldero.reader.ui.action.BookShelfActivity.parse(s);
        // Items are appended to the static books list. mCurrentItemCount becomes this response's
        // item count, or 0 when the response has no items.
        if(StringUtils.isNotEmpty(bookshelfresponse.items))
        {
            com.veldero.reader.ui.action.BookShelfActivity.books.addAll(bookshelfresponse.items);
	        if(activity.organizeCurrentPage == 1){
		        activity.mCurrentItemCount = 0;
	        }
            activity.mCurrentItemCount = bookshelfresponse.items.size();
        } else
        {
            activity.mCurrentItemCount = 0;
        }
        activity.filterRecentlyRead();
        activity.bookshelf_loadprogress.setVisibility(8);
        // A code of 0 replaces the server message with a fixed success text. Other codes show the
        // server message unchanged.
        if(bookshelfresponse.code == 0)
            bookshelfresponse.message = "\u540C\u6B65\u5386\u53F2\u501F\u9605\u6210\u529F";
        DeviceUtils.showToastCentered(activity.context, bookshelfresponse.message);
        // The category list is requested with "5", the same argument the recently-read sync uses.
        activity.executeBookClassList("5");
    }

}
