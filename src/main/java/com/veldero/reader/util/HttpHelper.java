package com.veldero.reader.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class HttpHelper {
	/**
	 * One shared client instance serves every post call.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	/**
	 * loopj reaches a handler only weakly once its answer waits in the main queue, so a garbage
	 * collection then drops the answer. Each handler is held here until the main thread has passed
	 * the answers of its finished request.
	 */
	private static HashMap<RequestHandle, AsyncHttpResponseHandler> pending = new HashMap<RequestHandle, AsyncHttpResponseHandler>();
	public static synchronized void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// The log line includes every parameter value.
		Log.d("HTTP post", url+"?"+params.toString());
		pending.put(httpClient.post(url, params, responseHandler), responseHandler);
		final List<RequestHandle> finished = new ArrayList<RequestHandle>();
		for (RequestHandle handle : pending.keySet())
			if (handle.isFinished())
				finished.add(handle);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				synchronized (HttpHelper.class) {
					pending.keySet().removeAll(finished);
				}
			}
		});
	}
}
