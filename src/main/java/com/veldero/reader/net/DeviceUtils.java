/*
 * Gathers device and app facts such as screen size in pixels and dp, density, app version, network
 * state and free memory, and offers small UI helpers: toasts, a yes/no dialog and a full-screen
 * setup. getDeviceId2 builds one stable device ID. It keeps the ID both in shared preferences and
 * in a license file under /data, and readLicenseFile and writeLicenseFile move it between the two.
 * buildDeviceInfo reads that ID and the other facts and packs them into one CacheItem. The static
 * toast field is written only by showToastCentered.
 */
package com.veldero.reader.net;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.veldero.ah2.R;
import com.veldero.reader.model.CacheItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUtils {
	/**
	 * Holds the most recent centered toast; each showToastCentered call replaces it.
	 */
	private static Toast toast = null;

	public static int getScreenWidthDp(Context context) {
		return pxToDp(context, getScreenWidth(context));
	}

	/**
	 * Divides by density and adds 0.5 before truncating, so the result rounds to the nearest dp.
	 * For example, 1080 px at density 2.75 gives 392.7 + 0.5, which truncates to 393.
	 */
	private static int pxToDp(Context context, float px) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5F);
	}

	public static Bitmap captureActivity(Context context, Activity activity) {
		Bitmap localBitmap1 = Bitmap.createBitmap(getScreenWidth(context),
				getScreenHeight(context), Bitmap.Config.ARGB_8888);
		// Turns on the decor view's drawing cache and returns that cache, so the bitmap is
		// whatever the whole window last drew.
		View localView = activity.getWindow().getDecorView();
		localView.setDrawingCacheEnabled(true);
		return localView.getDrawingCache();
	}

	/**
	 * Returns the text from a single read of up to 1024 chars, or null if the file is absent. On
	 * an empty file read returns -1, the String constructor throws, and the catch returns null.
	 */
	private static String readLicenseFile() {
		File localFile = null;
		String str = null;
		try {
			localFile = new File("/data/.booklic");
			if (localFile.exists()) {
				FileReader localFileReader = new FileReader(localFile);
				char[] arrayOfChar = new char[1024];
				int i = localFileReader.read(arrayOfChar);
				if (i != 0) {
					return new String(arrayOfChar, 0, i);
				}
			}
			str = null;
		} catch (Exception localException) {
			return str;
		}
		return str;
	}

	public static void setFullScreen(Activity paramActivity) {
		paramActivity.requestWindowFeature(1);
		paramActivity.getWindow().setFlags(1024, 1024);
	}

	/**
	 * Exceptions are swallowed, so a bad resource ID or context never reaches the caller.
	 */
	public static void showToast(Context paramContext, int resId) {
		try
		{
			Toast.makeText(paramContext, paramContext.getString(resId), 0)
					.show();

		} catch (Exception paramContextException) {
			paramContextException.getMessage();
		}
	}

	/**
	 * Shows a long toast centered on screen, with no offset.
	 */
	public static void showToastCentered(Context paramContext, CharSequence msg) {
		try
		{

			toast = Toast.makeText(paramContext, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} catch (Exception paramContextException) {
			paramContextException.getMessage();
		}
	}

	/**
	 * Only the positive button runs the caller's listener. The negative button and the back key
	 * just cancel the dialog.
	 */
	public static void showConfirmDialog(Context paramContext,
			String paramString,
			DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder localAlertDialog = new AlertDialog.Builder(
				paramContext);
		localAlertDialog.setMessage(paramString).setTitle("温馨提示")
				.setCancelable(true)
				.setPositiveButton("是", onClickListener)
				.setNegativeButton("否", new CancelClickListener());
		localAlertDialog.create().show();
	}

	/**
	 * Returns true only after the whole string is written. A null argument returns false without
	 * touching the file, and any I/O exception also returns false.
	 */
	private static boolean writeLicenseFile(String paramString) {
		boolean bool = false;
		if (paramString != null) {
			File localFile = null;
			try {
				localFile = new File("/data/.booklic");
				localFile.deleteOnExit();
				localFile.createNewFile();
				FileWriter localFileWriter = new FileWriter(localFile);
				localFileWriter.write(paramString);
				localFileWriter.close();
				bool = true;
			} catch (Exception localException) {
				return bool;
			}
		}
		return bool;
	}

	public static int getScreenHeightDp(Context paramContext) {
		return pxToDp(paramContext, getScreenHeight(paramContext));
	}

	/**
	 * Resolves the ID in this order: cached preference, then the license file, then a hash of
	 * ANDROID_ID, then the IMEI, then a random UUID. A freshly generated value is saved to both
	 * preferences and the license file, so later calls return it from the cache.
	 */
	public static String getDeviceId2(Context paramContext) {
		SharedPreferences localSharedPreferences = paramContext
				.getSharedPreferences("veldero_device.xml", 0);
		String str1 = localSharedPreferences.getString("device_id", null);
		synchronized (DeviceUtils.class) {
			if (str1 == null) {
				String str2 = readLicenseFile();
				if (str2 != null) {
					// Strips dashes so a file value matches the generated format, then copies it
					// into preferences so the next call skips the file.
					str1 = str2.replace("-", "");
					localSharedPreferences.edit().putString("device_id", str1)
							.commit();
				} else {

					String str3 = Settings.Secure.getString(
							paramContext.getContentResolver(), "android_id");

					UUID localUUID = null;
					try {
						// The emulator-wide ANDROID_ID value is not unique, so fall back to the IMEI
						if (!"9774d56d682e549c".equals(str3)) {
							// nameUUIDFromBytes is deterministic, so the same ANDROID_ID always
							// yields the same UUID.
							localUUID = UUID.nameUUIDFromBytes(str3
									.getBytes("utf8"));
						} else {
							String str4 = ((TelephonyManager) paramContext
									.getSystemService("phone")).getDeviceId();
							if (str4 != null)
								localUUID = UUID.nameUUIDFromBytes(str4
										.getBytes("utf8"));
							else
								localUUID = UUID.randomUUID();
						}
					} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
						// Wraps the checked encoding exception so that callers see no checked
						// exception.
						throw new RuntimeException(
								localUnsupportedEncodingException);
					}
					// A 36-character UUID string minus its 4 dashes leaves 32 hex characters.
					str1 = localUUID.toString().replace("-", "");
					localSharedPreferences.edit().putString("device_id", str1)
							.commit();
					writeLicenseFile(str1);
				}
			}
			return str1;
		}

	}

	/**
	 * Returns null on any failure, so every caller must null-check the result.
	 */
	private static PackageInfo getPackageInfo2(Context paramContext) {
		PackageInfo localPackageInfo = null;
		try {
			String str = paramContext.getPackageName();
			localPackageInfo = paramContext.getPackageManager()
					.getPackageInfo(str, 0);
		} catch (Exception localException) {
			return localPackageInfo;
		}
		return localPackageInfo;
	}

	public static String getAppVersionName(Context paramContext) {
		String str = null;
		PackageInfo localPackageInfo = getPackageInfo2(paramContext);
		// When package info is unavailable, the version name stays null.
		if (localPackageInfo != null) {
			str = localPackageInfo.versionName;
		}
		return str;
	}

	public static float getDensity(Context paramContext) {
		// Falls back to 1.0 for a null context, so dp values then equal px values.
		float f = 1.0F;
		if (paramContext != null) {
			f = paramContext.getResources().getDisplayMetrics().density;
		}
		return f;
	}

	public static boolean isPad(Context paramContext) {
		float f = getDensity(paramContext);
		int i = getScreenWidth(paramContext);
		int j = getScreenHeight(paramContext);
		// Counts as a pad if either side exceeds 700 dp. For example, 1200x1920 at density 2.0
		// gives 600x960 and counts as a pad, while 1080x1920 at 3.0 gives 360x640 and counts as a
		// phone. A null context gives 0x0, which counts as a phone.
		return (i / f > 700.0F) || (j / f > 700.0F);
	}

	public static String getDeviceType(Context paramContext) {
		String str = "AndroidPhone";
		if (isPad(paramContext)) {
			str = "AndroidPad";
		}
		return str;
	}

	public static int getScreenWidth(Context paramContext) {
		// Returns 0 when the context is null.
		int i = 0;
		if (paramContext != null) {
			i = paramContext.getResources().getDisplayMetrics().widthPixels;
		}
		return i;
	}

	public static int getScreenHeight(Context paramContext) {
		// Returns 0 when the context is null.
		int i = 0;
		if (paramContext != null) {
			i = paramContext.getResources().getDisplayMetrics().heightPixels;
		}
		return i;
	}

	public static boolean isNetworkAvailable(Context paramContext) {
		boolean bool;
		try {
			ConnectivityManager localConnectivityManager = (ConnectivityManager) paramContext
					.getSystemService("connectivity");
			if (localConnectivityManager != null) {
				NetworkInfo localNetworkInfo = localConnectivityManager
						.getActiveNetworkInfo();
				// True only when an active network exists and reports itself available. A missing
				// manager or any exception yields false.
				bool = (localNetworkInfo != null)
						&& (localNetworkInfo.isAvailable());
			} else {
				bool = false;
			}
		} catch (Exception localException) {
			localException.getMessage();
			bool = false;
		}
		return bool;
	}

	public static CacheItem buildDeviceInfo(
			Context paramContext) {
		// Calling this first may create and persist a new device ID as a side effect.
		String deviceId = getDeviceId2(paramContext);
		int versionCode = 0;
		PackageInfo localPackageInfo = getPackageInfo2(paramContext);
		if (localPackageInfo != null) {
			String versionLabel = "Version :" + localPackageInfo.versionCode;
			// versionCode stays 0 when package info cannot be read.
			versionCode = localPackageInfo.versionCode;
		}
		String appVersionName = getAppVersionName(paramContext);
		String os = "Android" + Build.VERSION.RELEASE;
		DisplayMetrics localDisplayMetrics = paramContext.getResources()
				.getDisplayMetrics();
		// Formats the resolution as width x height in pixels, e.g. "1080x1920".
		String resolution = new StringBuilder(String.valueOf(
				localDisplayMetrics.widthPixels)).append("x")
				.append(localDisplayMetrics.heightPixels).toString();
		String deviceType = getDeviceType(paramContext);
		String deviceName = new StringBuilder(String.valueOf(Build.MODEL))
				.append("_").append(Build.DEVICE).toString();
		// Field mapping: key holds the device ID, type the version code, path the version name,
		// hash the OS string, name the resolution, source the device type, and extra MODEL_DEVICE.
		CacheItem cacheItem = new CacheItem();
		cacheItem.setKey(deviceId);
		cacheItem.setType(versionCode);
		cacheItem.setPath(appVersionName);
		cacheItem.setHash(os);
		cacheItem.setName(resolution);
		cacheItem.setSource(deviceType);
		cacheItem.setExtra(deviceName);
		return cacheItem;
	}

	public static long getAvailableMemory(Context paramContext) {
		ActivityManager.MemoryInfo localMemoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) paramContext
				.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryInfo(localMemoryInfo);
		// availMem is reported in bytes.
		return localMemoryInfo.availMem;
	}

	public static String readRawReader(Context paramContext) throws IOException {
		InputStream localInputStream = paramContext.getResources()
				.openRawResource(R.raw.reader);
		// The buffer is sized from available(), and the loop keeps reading chunks until read
		// reports end of stream.
		byte[] arrayOfByte = new byte[localInputStream.available()];
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		while (true) {
			int i = localInputStream.read(arrayOfByte);
			if (i == -1) {
				// Decodes the collected bytes with the platform default charset.
				String str = localByteArrayOutputStream.toString();
				localInputStream.close();
				return str;
			}
			localByteArrayOutputStream.write(arrayOfByte, 0, i);
		}
	}
}
