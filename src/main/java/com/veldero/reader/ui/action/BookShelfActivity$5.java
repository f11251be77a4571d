package com.veldero.reader.ui.action;

import android.view.View;
import android.widget.AdapterView;

/**
 * Handles a pick in the sort popup. It stores the chosen name, shows it on the button and reloads
 * the current shelf from page 1 so paging restarts under the new order. The popup always closes
 * afterwards.
 */
class BookShelfActivity$5
  implements AdapterView.OnItemClickListener
{
  final BookShelfActivity this$0;

  BookShelfActivity$5(BookShelfActivity paramBookShelfActivity)
  {
    this.this$0 = paramBookShelfActivity;
  }

  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    this.this$0.strSortName = (String)BookShelfActivity.sortItems.get(paramInt);
    this.this$0.btnSortSelect.setText(this.this$0.strSortName);
    // Types 3 and 7 both reload through executeMyLibiary. Any other type only updates the label
    // and closes the popup.
    if (BookShelfActivity.bookshelf_type == 0)
    {
      this.this$0.organizeCurrentPage = 1;
      this.this$0.executeOrignBook(1);
    }
    else if (BookShelfActivity.bookshelf_type == 1)
    {
      this.this$0.organizeCurrentPage = 1;
      this.this$0.executeBookCity(1);
    }
    else if (BookShelfActivity.bookshelf_type == 6)
    {
      this.this$0.organizeCurrentPage = 1;
      this.this$0.executePersonalBook();
    }
    else if (BookShelfActivity.bookshelf_type == 2)
    {
      this.this$0.organizeCurrentPage = 1;
      this.this$0.executeRecentlyRead(1);
    }
    else if (BookShelfActivity.bookshelf_type == 3)
    {
      this.this$0.organizeCurrentPage = 1;
      this.this$0.executeMyLibiary(1);
    }
    else if (BookShelfActivity.bookshelf_type == 4)
    {
      this.this$0.organizeCurrentPage = 1;
      this.this$0.executeHistoryLibiary(1);
    }
    else if (BookShelfActivity.bookshelf_type == 5)
    {
      this.this$0.organizeCurrentPage = 1;
      this.this$0.executeMyOrder(1);
    }
    else if (BookShelfActivity.bookshelf_type == 7)
    {
      this.this$0.organizeCurrentPage = 1;
      this.this$0.executeMyLibiary(1);
    }
    this.this$0.sortItemWindow.dismiss();
  }
}
