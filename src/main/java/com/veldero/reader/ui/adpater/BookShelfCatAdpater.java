/*
 * Lists ResourceEntry items by their path, using the same book_sort_item layout as the category
 * list but binding only its item_name view. The list arrives through setDataSet, and getCount is
 * zero until then. Rows are recycled with a holder kept in the view's tag, and getItem and
 * getItemId both return the position rather than the entry.
 */
package com.veldero.reader.ui.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.reader.model.ResourceEntry;
import com.veldero.reader.net.DeviceUtils;

import java.util.ArrayList;

public class BookShelfCatAdpater extends BaseAdapter{
	private ArrayList cats;
	private LayoutInflater inflater;
	private float density;
	
	public BookShelfCatAdpater(Context context) {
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

		ViewHolder holder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.book_sort_item, null);
			holder = new ViewHolder();
			holder.item_name = (TextView)convertView.findViewById(R.id.item_name);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Each element is cast to ResourceEntry. A null element skips binding, so a recycled row
		// keeps its earlier path text.
		ResourceEntry entry = (ResourceEntry) cats.get(position);

	
		if(entry != null){
			holder.item_name.setText(entry.getPath());

		}
		
		return convertView;
	}
	
	public void setDataSet(ArrayList mcats) {
		cats = mcats;		
	}

	private static class ViewHolder {
		TextView item_name;	
	}	

}
