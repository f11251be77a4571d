/*
 * Presents a checkable list of CacheItem entries and records which ones the user ticks. checklist
 * holds the keys of checked items. getView sets each box from membership in that list, and the
 * box's listener adds or removes the item's key as the user toggles it. getChecklist returns that
 * live list, so callers see the current selection. setDataSet replaces the items but leaves
 * checklist untouched, so keys picked earlier stay selected.
 */
package com.veldero.reader.ui.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.reader.model.CacheItem;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter{
	/**
	 * Holds CacheItem elements; getItem returns the element at a position, and getView casts each
	 * one.
	 */
	ArrayList devicelist;
	private LayoutInflater inflater;
	ArrayList checklist;

	public DeviceListAdapter(Context context) {
		checklist = new ArrayList();

		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList getChecklist(){
		return checklist;
	}


	@Override
	public int getCount() {
		return devicelist != null ? devicelist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return devicelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.device_list_item, null);
			holder = new ViewHolder();
			holder.check_item = (CheckBox)convertView.findViewById(R.id.check_item);
			holder.item_name = (TextView)convertView.findViewById(R.id.item_name);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		CacheItem item = (CacheItem) devicelist.get(position);



		// The device name is the checkbox label. item_name is cleared so a recycled row shows no
		// leftover text.
		holder.check_item.setText(item.getExtra());
		holder.item_name.setText("");
		// A recycled box shows whether this item is checked; the old listener is dropped first so
		// that this reports nothing.
		holder.check_item.setOnCheckedChangeListener(null);
		// Membership is tested with equals on the key, so two items sharing a key show the same
		// checked state.
		holder.check_item.setChecked(checklist.contains(item.getKey()));
		holder.check_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					// The listener captures this call's position and rereads the item from
					// devicelist when it fires, so it uses whatever list is set at that moment.
					checklist.add(((CacheItem)devicelist.get(position)).getKey());
				}
				else{
					// Unchecking removes the first matching key from checklist.
					checklist.remove(((CacheItem)devicelist.get(position)).getKey());
				}
			}
		});

		return convertView;
	}

	public void setDataSet(ArrayList mdevicelist) {
		devicelist = mdevicelist;
	}




	private static class ViewHolder {
		CheckBox check_item;
		TextView item_name;
	}

}
