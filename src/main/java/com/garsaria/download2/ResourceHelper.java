/*
 * Finds resource ids by name at run time by loading the app's generated R inner classes through
 * reflection. getInstance builds the single instance, and its constructor fills the static class
 * fields. The static getXxxId methods read those fields, so getInstance must run before any
 * lookup. A lookup against a class that failed to load throws IllegalArgumentException, while an
 * unknown name logs and returns -1.
 */
package com.garsaria.download2;

import android.content.Context;
import android.util.Log;

public class ResourceHelper {
	private static volatile ResourceHelper instance = null;
	
	private Context context;
	/**
	 * Static, yet set only by the constructor, so they stay null until getInstance first runs.
	 */
	private static Class drawableClass = null;
	private static Class idClass = null;
	private static Class layoutClass = null;
	private static Class animClass = null;
	private static Class styleClass = null;
	private static Class stringClass = null;
	private static Class arrayClass = null;
	
	private ResourceHelper(Context ctx) {
		// Each class loads in its own try block, so one missing R class leaves the others usable;
		// a failure is only logged.
		try {
			context = ctx;
			Log.d("Res", context.getPackageName() + ".R$drawable");
			drawableClass = Class.forName(context.getPackageName() + ".R$drawable");
		} catch (ClassNotFoundException e) {
			Log.d("Res", e.getMessage());
		}
		
		try {
			layoutClass = Class.forName(context.getPackageName() + ".R$layout");
		} catch (ClassNotFoundException e) {
			Log.d("Res", e.getMessage());
		}
		
		try {
			idClass = Class.forName(context.getPackageName() + ".R$id");
		} catch (ClassNotFoundException e) {
			Log.d("Res", e.getMessage());
		}
		
		try {
			animClass = Class.forName(context.getPackageName() + ".R$anim");
		} catch (ClassNotFoundException e) {
			Log.d("Res", e.getMessage());
		}
		
		try {
			styleClass = Class.forName(context.getPackageName() + ".R$style");
		} catch (ClassNotFoundException e) {
			Log.d("Res", e.getMessage());
		}
		
		try {
			stringClass = Class.forName(context.getPackageName() + ".R$string");
		} catch (ClassNotFoundException e) {
			Log.d("Res", e.getMessage());
		}
		
		try {
			arrayClass = Class.forName(context.getPackageName() + ".R$array");
		} catch (ClassNotFoundException e) {
			Log.d("Res", e.getMessage());
		}
	}
	
	private static int getResId(Class resClass, String name) {
        if (resClass == null) {
        	Log.d("Res", "getRes(" + "null" + "," + name + ")");
            throw new IllegalArgumentException("ResClass is not initialized.");
        }
        int id = -1;
        try {
            // The field is static, so the object passed to getInt is ignored.
            id = resClass.getField(name).getInt(name);
        } catch (Exception e) {
            Log.d("Res", "getRes(" + resClass.getName() + ", " + name
                    + ")");
            Log.d("Res", "Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ");
            Log.d("Res", e.getMessage());
        }
        return id;
    }
	
	public static int getDrawableId(String name) {
		return getResId(drawableClass, name);
	}
	
	public static ResourceHelper getInstance(Context cxt) {
		synchronized (ResourceHelper.class) {
			// The constructor always yields an object, so the body runs at most once, on the first
			// call. Later calls ignore cxt and keep the first context.
			for (int i = 0; i < 3 && null == instance; ++i) {
				instance = new ResourceHelper(cxt);
			}
			return instance;
		}
	}
	
	public static int getViewId(String name) {
		return getResId(idClass, name);
	}
	
	public static int getStringId(String name) {
		return getResId(stringClass, name);
	}
	
	public static int getLayoutId(String name) {
		return getResId(layoutClass, name);
	}
}
