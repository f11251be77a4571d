/*
 * Builds a JSON text of the form {"deviceList":[{...},...]} by string concatenation, putting each
 * CacheItem getter under a fixed device field name. A null or empty list, or a list holding only
 * one null, gives "".
 */
package com.veldero.reader.util;

import com.veldero.reader.model.CacheItem;

import java.util.List;

public final class DeviceJson {
	private static String TAG = "JsonUtil";

	public static String toJson(List results) {
		String output = "";
		if (StringUtils.isNotEmpty(results)) {
			output = "[";
			for (Object val : results) {
				// Every element must be a CacheItem, or the cast throws ClassCastException.
				CacheItem item = (CacheItem) val;
				String deviceJson = "";
				deviceJson = output + "{";
				deviceJson = deviceJson + "\"deviceId\":\"" + item.getKey() + "\",";
				// versionCode is written without quotes, so the string form of getType() becomes a
				// bare JSON value.
				deviceJson = deviceJson + "\"versionCode\":" + item.getType() + ",";
				deviceJson = deviceJson + "\"versionName\":\"" + item.getPath() + "\",";
				deviceJson = deviceJson + "\"osType\":\"" + item.getHash() + "\",";
				deviceJson = deviceJson + "\"resolution\":\"" + item.getName() + "\",";
				deviceJson = deviceJson + "\"deviceType\":\"" + item.getSource() + "\",";
				deviceJson = deviceJson + "\"deviceName\":\"" + item.getExtra() + "\"";
				deviceJson += "},";
				output = deviceJson;
			}
			// Every object is followed by "},", so this strips the last comma before the array is
			// closed and wrapped.
			if (output.length() > 1) {
				output = output.substring(0, output.length() - 1);
				output += "]";
				output = "{\"deviceList\":" + output + "}";
			}
		}

		return output;
	}

}
