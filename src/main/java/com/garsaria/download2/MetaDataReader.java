/*
 * Reads one value from the application's manifest meta-data by key.
 */
package com.garsaria.download2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class MetaDataReader {

	public static String getMetaData(Context context, String key) {
		// Returns null when the package, the meta-data bundle or the key is missing. A value that
		// is not a String, such as an integer entry, makes this cast throw ClassCastException.
		return (String) readMetaData(context, key);
	}

	private static Object readMetaData(Context context, String key) {
		Object object = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			if (bundle != null)
				object = bundle.get(key);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return object;
	}
}
