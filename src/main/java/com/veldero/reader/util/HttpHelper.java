package com.veldero.reader.util;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public final class HttpHelper {
	/**
	 * One shared client instance serves every post call.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// The log line includes every parameter value.
		Log.d("HTTP post", url+"?"+params.toString());
		httpClient.post(url, params, responseHandler);
	}
}
