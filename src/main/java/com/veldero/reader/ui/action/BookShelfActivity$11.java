package com.veldero.reader.ui.action;

import com.a.a.a.f;
import com.veldero.reader.data.parse.BookshelfResponse;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.util.StringUtils;

/**
 * Callback for the current-borrow sync. It appends to the shared book list and then requests the
 * category list with "4".
 */
class BookShelfActivity$11
        extends f
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$11(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onFailure(Throwable e)
    {
        activity.bookshelf_loadprogress.setVisibility(8);
        // When childLoginState is "0" and bookshelf_type is 7, the toast wording switches to the
        // child variant. This rule is applied in both the failure and the success path.
        if("0".equals(activity.user.getChildLoginState()) && com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type == 7)
            DeviceUtils.showToastCentered(activity.context, "\u7F51\u7EDC\u8FDE\u63A5\u4E0D\u53EF\u7528,\u672A\u540C\u6B65\u5B69\u5B50\u501F\u9605");
        else
            DeviceUtils.showToastCentered(activity.context, "\u7F51\u7EDC\u8FDE\u63A5\u4E0D\u53EF\u7528,\u672A\u540C\u6B65\u5F53\u524D\u501F\u9605");
    }

    public void onSuccess(String s)
    {
        BookshelfResponse bookshelfresponse = com.veldero.reader.ui.action.BookShelfActivity.parse(s);
        // Items are appended to the static books list and not replaced. An empty or missing item
        // list sets mCurrentItemCount to 0.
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
        // The fixed success text is used only when code is 0. It picks between the child and
        // non-child wording with the same rule as onFailure, and any other code shows the server
        // message.
        if(bookshelfresponse.code == 0)
            if("0".equals(activity.user.getChildLoginState()) && com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type == 7)
                bookshelfresponse.message = "\u540C\u6B65\u5B69\u5B50\u501F\u9605\u6210\u529F";
            else
                bookshelfresponse.message = "\u540C\u6B65\u5F53\u524D\u501F\u9605\u6210\u529F";
        DeviceUtils.showToastCentered(activity.context, bookshelfresponse.message);
        // This chains the next request and runs only on success.
        activity.executeBookClassList("4");
    }

}
