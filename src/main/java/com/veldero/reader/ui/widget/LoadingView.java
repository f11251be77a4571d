/*
 * Wraps an inflated loading_item layout holding a loading panel and a retry panel with a button.
 * enableLoading shows the loading panel, and disableLoading or handleException shows the retry
 * panel instead. The isLoading flag is kept apart from visibility, so the caller must keep the two
 * in step.
 */
package com.veldero.reader.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.veldero.ah2.R;

public class LoadingView {

	/**
	 * Only enableLoading sets this to true and only cancelLoading sets it to false. disableLoading
	 * leaves it as it is.
	 */
	private boolean isLoading = true;

	private LayoutInflater inflater;
	private View loading;
	private LinearLayout loadingView;
	private LinearLayout retryView;
	private Button btnRetry;

	public LoadingView(Context context, View.OnClickListener onClickListener) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the layout's own layout_ attributes are not applied. The caller
		// attaches the view obtained from getView.
		loading = inflater.inflate(R.layout.loading_item, null);
		loadingView = (LinearLayout) loading.findViewById(R.id.loadingView);
		retryView = (LinearLayout) loading.findViewById(R.id.retryView);
		btnRetry = (Button) loading.findViewById(R.id.btnRetry);
		btnRetry.setOnClickListener(onClickListener);
	}

	public void cancelLoading() {
		isLoading = false;
	}

	public void disableLoading() {
		loadingView.setVisibility(View.INVISIBLE);
		retryView.setVisibility(View.VISIBLE);
	}

	public void enableLoading() {
		isLoading = true;
		loadingView.setVisibility(View.VISIBLE);
		retryView.setVisibility(View.INVISIBLE);
	}

	public View getView() {
		return loading;
	}

	public void handleException() {
		disableLoading();
	}

	public boolean isLoading() {
		return isLoading;
	}

}
