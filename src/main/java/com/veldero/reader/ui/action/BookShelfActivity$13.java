package com.veldero.reader.ui.action;

import com.a.a.a.f;
import com.veldero.reader.data.parse.BookshelfResponse;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.util.StringUtils;

/**
 * Callback for the current-reservation sync. It appends to the shared book list and then requests
 * the category list with "6".
 */
class BookShelfActivity$13
        extends f
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$13(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onFailure(Throwable e)
    {
        activity.bookshelf_loadprogress.setVisibility(8);
        DeviceUtils.showToastCentered(activity.context, "\u7F51\u7EDC\u8FDE\u63A5\u4E0D\u53EF\u7528,\u672A\u540C\u6B65\u5F53\u524D\u9884\u7EA6");
    }

    public void onSuccess(String s)
    {
        BookshelfResponse bookshelfresponse = com.veldero.reader.ui.action.BookShelfActivity.parse(s);
        // Items are appended to the static books list and not replaced. An empty result sets
        // mCurrentItemCount to 0.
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
        // The fixed success text replaces the server message only for code 0.
        if(bookshelfresponse.code == 0)
            bookshelfresponse.message = "\u540C\u6B65\u5F53\u524D\u9884\u7EA6\u6210\u529F";
        DeviceUtils.showToastCentered(activity.context, bookshelfresponse.message);
        activity.executeBookClassList("6");
    }

}
