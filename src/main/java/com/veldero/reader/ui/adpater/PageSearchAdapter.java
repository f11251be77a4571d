package com.veldero.reader.ui.adpater;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.pdfkit.wrapper.SearchMatch;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFPreLoadManager;

import java.util.ArrayList;

/**
 * Lists search hits. Every element of the data set must be a SearchMatch, because getView casts
 * each one.
 */
public class PageSearchAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList resultlist;

	public PageSearchAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The list stays null until setDataSet is called, and then the adapter reports no rows.
		if (resultlist != null) {
			return resultlist.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int location) {
		return resultlist.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pagesearch_item, null);
			holder = new ViewHolder();
			holder.item_catlog = (TextView) convertView.findViewById(R.id.item_catlog);
			holder.item_content = (TextView) convertView.findViewById(R.id.item_content);
			holder.item_page = (TextView) convertView.findViewById(R.id.item_page);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// An element that is not a SearchMatch throws ClassCastException here.
		SearchMatch wrap = (SearchMatch) resultlist.get(position);
		// A null or empty chapter title (context) falls back to a fixed label.
		if (wrap.context != null && !wrap.context.equals("")) {
			holder.item_catlog.setText(wrap.context);
		} else {
			holder.item_catlog.setText("无章节信息");
		}
		String content = wrap.text;
		String searchKey = PDFPreLoadManager.getInstance().getCurrrentSearchKey();
		// The highlight length comes from the current search key, not from the result, and is
		// written back onto the result. start plus key length must not exceed the content length,
		// or setSpan throws. For example, start 5 with key "abc" colours characters 5 to 7.
		wrap.length = searchKey.length();
		SpannableStringBuilder style = new SpannableStringBuilder(content);
		// highlight the matched search key
		style.setSpan(new ForegroundColorSpan(Color.RED), wrap.start, wrap.start + wrap.length,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		holder.item_content.getTextSize();
		holder.item_content.setText(style);
		holder.item_page.setText(wrap.page + "页");
		return convertView;
	}

	/**
	 * Stores the caller's list as given and does not call notifyDataSetChanged.
	 */
	public void setDataSet(ArrayList mResultList) {
		this.resultlist = mResultList;
	}

	/**
	 * Caches the child views on the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {

		TextView item_catlog;
		TextView item_content;
		TextView item_page;
	}
}
