package com.veldero.reader.ui.action;

import android.view.View;
import android.widget.AdapterView;

import com.veldero.reader.data.Navigator;
import com.veldero.reader.model.ResourceEntry;
import com.veldero.reader.net.DeviceUtils;

/**
 * Handles a pick in the shelf popup. The same list position means different shelves by account.
 * For account "1" with user type 1, positions 0 to 6 map to types 0 to 6. For other account "1"
 * users, positions 0 to 3 map to types 0, 1, 2 and 6. For account "0", positions 0 to 2 map to
 * types 6, 1 and 7.
 */
class BookShelfActivity$6
  implements AdapterView.OnItemClickListener
{
  final BookShelfActivity this$0;

  BookShelfActivity$6(BookShelfActivity paramBookShelfActivity)
  {
    this.this$0 = paramBookShelfActivity;
  }

  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    String str = ((ResourceEntry)this.this$0.bookShelfCats.get(paramInt)).getPath();
    this.this$0.sortinfoCat.setText(str);
    // Switching shelf clears the search key. It also resets the category to the all-categories
    // entry with id "0", in both the activity and the session manager, so the new shelf loads
    // unfiltered.
    this.this$0.searchKey = "";
    this.this$0.strCategory = "所有分类";
    this.this$0.strCategoryId = "0";
    this.this$0.sessionManager.setCategory("所有分类");
    this.this$0.sortinfo.setText("所有分类");
    // Any other account id, null included, leaves bookshelf_type unchanged and loads nothing. The
    // downloads are still stopped and the popup closed at the end.
    if ("1".equals(this.this$0.user.getAccountId()))
    {
      if (this.this$0.user.getUserInfo().getType() == 1)
      {
        if (paramInt == 0)
        {
          BookShelfActivity.bookshelf_type = 0;
          this.this$0.hideCategoryView(false);
          if ((this.this$0.user.getUserInfo().getType() > 3) && (!DeviceUtils.isNetworkAvailable(this.this$0.context)))
          {
            Navigator.showWirelessDialog(this.this$0.uiHandler);
          }
          else
          {
            // The refresh flag and page 1 are set before the execute call so the load starts as a
            // refresh from the first page.
            this.this$0.isRefreshBook = 1;
            this.this$0.organizeCurrentPage = 1;
            this.this$0.executeOrignBook(1);
          }
        }
        else if (paramInt == 1)
        {
          BookShelfActivity.bookshelf_type = 1;
          this.this$0.hideCategoryView(false);
          // Every shelf except the origin one needs the network. When offline, bookshelf_type has
          // already switched and the wireless dialog is shown, but nothing is loaded.
          if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
          {
            Navigator.showWirelessDialog(this.this$0.uiHandler);
          }
          else
          {
            this.this$0.isRefreshBook = 1;
            this.this$0.organizeCurrentPage = 1;
            this.this$0.executeBookCity(1);
          }
        }
        else if (paramInt == 2)
        {
          BookShelfActivity.bookshelf_type = 2;
          this.this$0.hideCategoryView(false);
          if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
          {
            Navigator.showWirelessDialog(this.this$0.uiHandler);
          }
          else
          {
            this.this$0.isRefreshBook = 1;
            this.this$0.organizeCurrentPage = 1;
            this.this$0.executeRecentlyRead(1);
          }
        }
        else if (paramInt == 3)
        {
          BookShelfActivity.bookshelf_type = 3;
          this.this$0.hideCategoryView(false);
          if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
          {
            Navigator.showWirelessDialog(this.this$0.uiHandler);
          }
          else
          {
            this.this$0.isRefreshBook = 1;
            this.this$0.organizeCurrentPage = 1;
            this.this$0.executeMyLibiary(1);
          }
        }
        else if (paramInt == 4)
        {
          BookShelfActivity.bookshelf_type = 4;
          this.this$0.hideCategoryView(false);
          if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
          {
            Navigator.showWirelessDialog(this.this$0.uiHandler);
          }
          else
          {
            this.this$0.isRefreshBook = 1;
            this.this$0.organizeCurrentPage = 1;
            this.this$0.executeHistoryLibiary(1);
          }
        }
        else if (paramInt == 5)
        {
          BookShelfActivity.bookshelf_type = 5;
          this.this$0.hideCategoryView(false);
          if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
          {
            Navigator.showWirelessDialog(this.this$0.uiHandler);
          }
          else
          {
            this.this$0.isRefreshBook = 1;
            this.this$0.organizeCurrentPage = 1;
            this.this$0.executeMyOrder(1);
          }
        }
        else if (paramInt == 6)
        {
          BookShelfActivity.bookshelf_type = 6;
          this.this$0.hideCategoryView(false);
          if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
          {
            Navigator.showWirelessDialog(this.this$0.uiHandler);
          }
          else
          {
            this.this$0.isRefreshBook = 1;
            this.this$0.organizeCurrentPage = 1;
            this.this$0.executePersonalBook();
          }
        }
      }
      else if (paramInt == 0)
      {
        BookShelfActivity.bookshelf_type = 0;
        this.this$0.hideCategoryView(false);
        // Outside user type 1, the origin shelf checks the network only when the user type is
        // above 3. Lower types load it even offline.
        if ((this.this$0.user.getUserInfo().getType() > 3) && (!DeviceUtils.isNetworkAvailable(this.this$0.context)))
        {
          Navigator.showWirelessDialog(this.this$0.uiHandler);
        }
        else
        {
          this.this$0.isRefreshBook = 1;
          this.this$0.organizeCurrentPage = 1;
          this.this$0.executeOrignBook(1);
        }
      }
      else if (paramInt == 1)
      {
        BookShelfActivity.bookshelf_type = 1;
        this.this$0.hideCategoryView(false);
        if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
        {
          Navigator.showWirelessDialog(this.this$0.uiHandler);
        }
        else
        {
          this.this$0.isRefreshBook = 1;
          this.this$0.organizeCurrentPage = 1;
          this.this$0.executeBookCity(1);
        }
      }
      else if (paramInt == 2)
      {
        BookShelfActivity.bookshelf_type = 2;
        this.this$0.hideCategoryView(false);
        if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
        {
          Navigator.showWirelessDialog(this.this$0.uiHandler);
        }
        else
        {
          this.this$0.isRefreshBook = 1;
          this.this$0.organizeCurrentPage = 1;
          this.this$0.executeRecentlyRead(1);
        }
      }
      else if (paramInt == 3)
      {
        // Here position 3 opens the personal shelf (type 6), not type 3 as in the branch above.
        BookShelfActivity.bookshelf_type = 6;
        this.this$0.hideCategoryView(false);
        if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
        {
          Navigator.showWirelessDialog(this.this$0.uiHandler);
        }
        else
        {
          this.this$0.isRefreshBook = 1;
          this.this$0.organizeCurrentPage = 1;
          this.this$0.executePersonalBook();
        }
      }
    }
    else if ("0".equals(this.this$0.user.getAccountId()))
    {
      if (paramInt == 0)
      {
        // For account "0", position 2 selects type 7. The sort handler also reloads that type
        // through executeMyLibiary.
        BookShelfActivity.bookshelf_type = 6;
        this.this$0.hideCategoryView(false);
        if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
        {
          Navigator.showWirelessDialog(this.this$0.uiHandler);
        }
        else
        {
          this.this$0.isRefreshBook = 1;
          this.this$0.organizeCurrentPage = 1;
          this.this$0.executePersonalBook();
        }
      }
      else if (paramInt == 1)
      {
        BookShelfActivity.bookshelf_type = 1;
        this.this$0.hideCategoryView(false);
        if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
        {
          Navigator.showWirelessDialog(this.this$0.uiHandler);
        }
        else
        {
          this.this$0.isRefreshBook = 1;
          this.this$0.organizeCurrentPage = 1;
          this.this$0.executeBookCity(1);
        }
      }
      else if (paramInt == 2)
      {
        BookShelfActivity.bookshelf_type = 7;
        this.this$0.hideCategoryView(false);
        if (!DeviceUtils.isNetworkAvailable(this.this$0.context))
        {
          Navigator.showWirelessDialog(this.this$0.uiHandler);
        }
        else
        {
          this.this$0.isRefreshBook = 1;
          this.this$0.organizeCurrentPage = 1;
          this.this$0.executeMyLibiary(1);
        }
      }
    }
    // This runs for every pick, including offline and unmatched ones, so downloads from the
    // previous shelf are stopped on each switch.
    BookShelfActivity.adapter_listview.stopAllDownloadTask();
    this.this$0.bookShelfCatWindow.dismiss();
  }
}
