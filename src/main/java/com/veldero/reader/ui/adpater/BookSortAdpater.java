/*
 * Shows a list of sort options as plain text rows. The constructor starts with an empty list, so
 * getCount is zero before setDataSet is called. Each element is cast to CharSequence and shown at
 * 16sp, with the layout inflated on demand from the stored Context.
 */
package com.veldero.reader.ui.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldero.ah2.R;

import java.util.ArrayList;

public class BookSortAdpater extends BaseAdapter{
	private static String[] sortName = {"书名","阅读时间"};

	private ArrayList sortItems;
	private Context context;
	/**
	 * Kept as a field and overwritten on every getView call; each call binds only the holder it
	 * has just set.
	 */
	private ViewHolder holder;
	public BookSortAdpater(Context context) {
		sortItems = new ArrayList();
		this.context = context;
	}
	@Override
	public int getCount() {
		return  sortItems != null ? sortItems.size() : 0 ;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is also inflated when the offered view has no tag, since the else branch casts
		// that tag to the holder.
		if(convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.bookshelf_sort_item, null);
			holder = new ViewHolder();
			holder.item_name = (TextView)convertView.findViewById(R.id.txtSortItem);
			holder.item_name.setTextSize(16);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		holder.item_name.setText((CharSequence)sortItems.get(position));
		return convertView;
	}
	
	public void setDataSet(ArrayList msortItems) {
		sortItems = msortItems;		
	}

	private static class ViewHolder {
		TextView item_name;	
	}	

}
