package com.veldero.reader.ui.action;

import android.view.View;
import android.widget.AdapterView;

import com.veldero.reader.model.BookCategory;

/**
 * Category picker handler. It records the chosen category and reloads the current shelf type from
 * its first page.
 */
class BookShelfActivity$14
        implements android.widget.AdapterView.OnItemClickListener
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$14(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        // Position i indexes cats directly, so cats must be in the same order as the list shown in
        // the picker.
        activity.strCategory = ((BookCategory)activity.cats.get(i)).getName();
        activity.strCategoryId = ((BookCategory)activity.cats.get(i)).getId();
        activity.sessionManager.setCategoryName(((BookCategory)activity.cats.get(i)).getName());
        // The label reads as the name, a space and the count; for example, a category with 12
        // books shows its name followed by " 12".
        activity.sortinfo.setText((new StringBuilder(String.valueOf(((BookCategory)activity.cats.get(i)).getName()))).append(" ").append(((BookCategory)activity.cats.get(i)).getCount()).toString());
        if(com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type == 0)
        {
	        // Every branch resets organizeCurrentPage to 1 before reloading, so a category change
	        // always starts from the first page.
	        activity.organizeCurrentPage = 1;
            activity.executeOrignBook(1);
        } else
        if(com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type == 1)
        {
	        activity.organizeCurrentPage = 1;
            activity.executeBookCity(1);
        } else
        if(com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type == 6)
        {
	        // Type 6 reloads through executePersonalBook, which takes no page argument.
	        activity.organizeCurrentPage = 1;
            activity.executePersonalBook();
        } else
        if(com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type == 2)
        {
	        activity.organizeCurrentPage = 1;
            activity.executeRecentlyRead(1);
        } else
        if(com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type == 3)
        {
	        activity.organizeCurrentPage = 1;
            activity.executeMyLibiary(1);
        } else
        if(com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type == 4)
        {
	        activity.organizeCurrentPage = 1;
            activity.executeHistoryLibiary(1);
        } else
        if(com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type == 5)
        {
	        activity.organizeCurrentPage = 1;
            activity.executeMyOrder(1);
        } else
        if(com.veldero.reader.ui.action.BookShelfActivity.bookshelf_type == 7){
	        // Type 7 reloads with the same call as type 3.
	        activity.organizeCurrentPage = 1;
	        activity.executeMyLibiary(1);
        }
        // The popup is dismissed even when bookshelf_type matches no branch, and in that case
        // nothing is reloaded.
        activity.sortCatWindow.dismiss();
    }

}
