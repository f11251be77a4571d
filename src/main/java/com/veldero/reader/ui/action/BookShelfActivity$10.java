package com.veldero.reader.ui.action;

import com.a.a.a.f;
import com.veldero.reader.data.parse.BookshelfResponse;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.util.StringUtils;

/**
 * Callback for the recently-read sync. It fills the shared book list, then chains the
 * category-list request with "5".
 */
class BookShelfActivity$10
        extends f
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$10(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onFailure(Throwable e)
    {
        activity.bookshelf_loadprogress.setVisibility(8);
        DeviceUtils.showToastCentered(activity.context, "\u7F51\u7EDC\u8FDE\u63A5\u4E0D\u53EF\u7528,\u672A\u540C\u6B65\u6700\u8FD1\u9605\u8BFB");
    }

    public void onSuccess(String s)
    {
        // Items from this response are appended to the static books list and never replace it. Any
        // clearing of earlier pages has to happen before this request.
        BookshelfResponse bookshelfresponse = com.veldero.reader.ui.action.BookShelfActivity.parse(s);
        if(StringUtils.isNotEmpty(bookshelfresponse.items))
        {
            com.veldero.reader.ui.action.BookShelfActivity.books.addAll(bookshelfresponse.items);
	        if(activity.organizeCurrentPage == 1){
		        activity.mCurrentItemCount = 0;
	        }
            // mCurrentItemCount ends as the size of this response alone. For example, a page of 20
            // items leaves 20, whichever page it was.
            activity.mCurrentItemCount = bookshelfresponse.items.size();
        } else
        {
            activity.mCurrentItemCount = 0;
        }
        activity.filterRecentlyRead();
        activity.bookshelf_loadprogress.setVisibility(8);
        // A code of 0 swaps the server message for a fixed success text. Any other code shows the
        // server's own message.
        if(bookshelfresponse.code == 0)
            bookshelfresponse.message = "\u540C\u6B65\u6700\u8FD1\u9605\u8BFB\u6210\u529F";
        DeviceUtils.showToastCentered(activity.context, bookshelfresponse.message);
        // The category list is requested only after a successful sync. A failure skips it.
        activity.executeBookClassList("5");
    }

}
