package com.veldero.reader.util;

import android.util.Log;

import com.a.a.a.i;

public final class HttpHelper {
	/**
	 * One shared client instance serves every post call.
	 */
	private static com.a.a.a.a_2 httpClient = new com.a.a.a.a_2();
	public static void post(String url, i params,
			com.a.a.a.f responseHandler) {
		// The log line includes every parameter value.
		Log.d("HTTP post", url+"?"+params.toString());
		httpClient.a(url, params, responseHandler);
	}
}
