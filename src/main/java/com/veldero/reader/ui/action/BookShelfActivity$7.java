package com.veldero.reader.ui.action;

import com.a.a.a.f;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.data.parse.BookshelfResponse;
import com.veldero.reader.util.StringUtils;

/**
 * Callback for the personal-shelf sync. Items are appended to the shared books list, which is not
 * cleared here.
 */
class BookShelfActivity$7 extends f
{
  final BookShelfActivity this$0;

  BookShelfActivity$7(BookShelfActivity paramBookShelfActivity)
  {
    this.this$0 = paramBookShelfActivity;
  }

  public void onFailure(Throwable paramThrowable)
  {
    this.this$0.bookshelf_loadprogress.setVisibility(8);
    DeviceUtils.showToastCentered(this.this$0.context, "同步失败,未同步个人书橱");
  }

  public void onSuccess(String paramString)
  {
    BookshelfResponse localBookshelfResponse = BookShelfActivity.parse(paramString);
    if (StringUtils.isNotEmpty(localBookshelfResponse.items))
    {
      BookShelfActivity.books.addAll(localBookshelfResponse.items);
      if (this.this$0.organizeCurrentPage == 1)
        this.this$0.mCurrentItemCount = 0;
      this.this$0.mCurrentItemCount = localBookshelfResponse.items.size();
    }
    else
    {
      this.this$0.mCurrentItemCount = 0;
    }
    this.this$0.filterBookShopBook();
    this.this$0.bookshelf_loadprogress.setVisibility(8);
    // Code 0 replaces the server message with the success text. Any other code shows the server
    // message unchanged.
    if (localBookshelfResponse.code == 0)
      localBookshelfResponse.message = "同步个人书橱成功";
    DeviceUtils.showToastCentered(this.this$0.context, localBookshelfResponse.message);
    // A failure in syncLocationData is only logged, so the class-list request for "0" below still
    // runs.
    try
    {
      this.this$0.syncLocationData(localBookshelfResponse);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    this.this$0.executeBookClassList("0");
  }
}
