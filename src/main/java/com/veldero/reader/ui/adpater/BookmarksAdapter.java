/*
 * Lists bookmarks, showing each by the local path of its BookBase entry in the catalog-row layout
 * with the page column hidden. setDataSet supplies the list, and getDataSet hands back that same
 * list reference, so a caller can read the entries behind the rows. getView recycles rows through
 * a holder kept in the view's tag, and getItem returns the position, not the bookmark.
 */
package com.veldero.reader.ui.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.reader.model.BookBase;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarksAdapter extends BaseAdapter{
	private ArrayList bookmarks;
	private LayoutInflater inflater;
	private static final String TAG = "BookmarksAdapter";
	private boolean edit_mode = false;

	HashMap map = new HashMap();
	private ViewHolder holder = null;
	public BookmarksAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

	}
	public ArrayList getDataSet(){
		return bookmarks;
	}


	@Override
	public int getCount() {
		return bookmarks != null ? bookmarks.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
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

		// Each element must be a BookBase, or the cast fails when the row is drawn.
		holder.item_name.setText(((BookBase)bookmarks.get(position)).getLocalPath());
		// The shared layout's page view is hidden on every row, so only the path shows.
		holder.item_page.setVisibility(View.GONE);

		return convertView;
	}


	public void setDataSet(ArrayList mbookmarks) {
		bookmarks = mbookmarks;
	}

	private static class ViewHolder {
		TextView item_name;
		TextView item_page;
	}

}
