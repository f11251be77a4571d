package com.veldero.reader.ui.action;

import com.a.a.a.f;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.data.parse.BookshelfResponse;
import com.veldero.reader.util.StringUtils;

/**
 * Callback for the cloud-library sync. It follows the personal-shelf flow but filters with
 * filterOrganizeBook, has no syncLocationData step and requests class list "2".
 */
class BookShelfActivity$8 extends f
{
  final BookShelfActivity this$0;

  BookShelfActivity$8(BookShelfActivity paramBookShelfActivity)
  {
    this.this$0 = paramBookShelfActivity;
  }

  public void onFailure(Throwable paramThrowable)
  {
    this.this$0.bookshelf_loadprogress.setVisibility(8);
    DeviceUtils.showToastCentered(this.this$0.context, "同步失败,未同步云图书馆");
  }

  public void onSuccess(String paramString)
  {
    BookshelfResponse localBookshelfResponse = BookShelfActivity.parse(paramString);
    // mCurrentItemCount ends as the size of this response alone, or 0 when the response has no
    // items.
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
    this.this$0.filterOrganizeBook();
    this.this$0.bookshelf_loadprogress.setVisibility(8);
    if (localBookshelfResponse.code == 0)
      localBookshelfResponse.message = "同步云图书馆成功";
    DeviceUtils.showToastCentered(this.this$0.context, localBookshelfResponse.message);
    this.this$0.executeBookClassList("2");
  }
}
