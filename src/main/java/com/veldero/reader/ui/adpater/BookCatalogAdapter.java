/*
 * Renders a book's table of contents, turning each TocEntry into a row with its title, indented by
 * depth, and its page number. setDataSet must supply both the entries and the Book before the list
 * draws, because getView reads the book's sort order for every row. getItem returns the entry
 * itself at that position.
 */
package com.veldero.reader.ui.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.TocEntry;
import com.veldero.reader.util.StringCodec;

public class BookCatalogAdapter extends BaseAdapter{
	private TocEntry[] bookChapters;
	private LayoutInflater inflater;
	private Book book;
	public BookCatalogAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		if(bookChapters != null){
			return bookChapters.length;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return bookChapters[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		// A fresh row is inflated only when no recycled view is offered. The holder is stored as
		// the view's tag so later calls skip the findViewById lookups.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.book_catalog_item, null);
			holder = new ViewHolder();
			holder.item_name = (TextView)convertView.findViewById(R.id.item_name);
			holder.item_page = (TextView)convertView.findViewById(R.id.item_page);
				
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Strip the "<page>页" suffix (the page is kept in level) and indent the title by its depth
		String chapterName = bookChapters[position].getTitle().replace(bookChapters[position].getPageIndex()+"页", "");
		// The padding width grows by four per depth, so depth 0 passes 0 and depth 2 passes 8.
		chapterName = StringCodec.padLeft(chapterName, bookChapters[position].getLevel() * 4, " ");
		holder.item_name.setText(chapterName);
		// When the book's sort order equals 4137, the page column is emptied and hidden; otherwise
		// it shows the entry's page index. Both branches set visibility, because a recycled row
		// may still carry the other state.
		if(book.getSortOrder() == 4137){
			holder.item_page.setText("");
			holder.item_page.setVisibility(View.GONE);
		}
		else{
			// Appending "" turns the int page index into text, so page 37 becomes "37".
			holder.item_page.setText(bookChapters[position].getPageIndex()+"");
			holder.item_page.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	public void setDataSet(TocEntry[] mbookChapters, Book mbook) {
		bookChapters = mbookChapters;
		book = mbook;
	}

	private static class ViewHolder {
		TextView item_name;
		TextView item_page;
	}	

}
