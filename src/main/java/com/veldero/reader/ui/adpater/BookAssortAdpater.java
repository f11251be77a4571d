/*
 * Shows a list of BookCategory entries, each row giving the category's total on its own and the
 * name followed by that total. The caller hands in the list through setDataSet, and getCount
 * reports zero until then. getView reuses recycled rows through a holder kept in the view's tag,
 * so each row looks up its two text views only once.
 */
package com.veldero.reader.ui.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.reader.model.BookCategory;
import com.veldero.reader.net.DeviceUtils;

import java.util.ArrayList;

public class BookAssortAdpater extends BaseAdapter{
	private ArrayList cats;
	private LayoutInflater inflater;
	private float density;
	public BookAssortAdpater(Context context) {
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
        density = DeviceUtils.getDensity(context);
	}
	@Override
	public int getCount() {
		return cats != null ? cats.size() : 0 ;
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

		ViewHolderT holderT = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.book_sort_item, null);
			holderT = new ViewHolderT();
			holderT.item_number = (TextView)convertView.findViewById(R.id.item_number);
			holderT.item_name = (TextView)convertView.findViewById(R.id.item_name);
			convertView.setTag(holderT);
		}
		else {
			holderT = (ViewHolderT)convertView.getTag();
		}
		
		// The list is raw, so each element is cast to BookCategory. A null element skips binding,
		// and a recycled row keeps the text from its last use.
		BookCategory category = (BookCategory) cats.get(position);

	
		if(category != null){
			// For a category named X with total 12, item_number shows "12" and item_name shows "X
			// 12".
			holderT.item_number.setText(String.valueOf(category.getTotal()));
			holderT.item_name.setText(category.getName() + " " +String.valueOf(category.getTotal()));
		}
		
		return convertView;
	}
	
	public void setDataSet(ArrayList mcats) {
		cats = mcats;		
	}

	private static class ViewHolderT {
		TextView item_number;	
		TextView item_name;	
	}	

}
