package com.veldero.reader.data;

import com.veldero.reader.database.PrefStore;
import com.veldero.reader.model.BookCategory;
import com.veldero.reader.model.CacheItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * App-wide state of the running process: the device description, the pad flag and the category
 * list of the current shelf. It is not created by GlobalValue, so getInstance creates it lazily.
 */
public final class SessionManager {
	private static SessionManager instance;
	/** Categories of the current shelf by code, in the order the server sent them. */
	private static Map registry = new LinkedHashMap();

	private CacheItem deviceInfo;
	private boolean pad;
	private String categoryName;

	public SessionManager() {
		instance = this;
	}

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			new SessionManager();
		}
		return instance;
	}

	public final CacheItem getDeviceInfo() {
		return deviceInfo;
	}

	public final void setDeviceInfo(CacheItem deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	/**
	 * BaseActivity sets it from DeviceUtils.isPad; the shelf adapter picks the pad row layout by it.
	 */
	public final boolean isPad() {
		return pad;
	}

	public final void setPad(boolean pad) {
		this.pad = pad;
	}

	/** Keeps the grid (1) or list (2) choice of the shelf. */
	public final void saveViewMode(int mode) {
		PrefStore.getInstance().putInt("viewMode", mode);
	}

	public final void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public static Map getRegistry() {
		return registry;
	}

	public static void clearRegistry() {
		registry.clear();
	}

	public static void register(BookCategory category) {
		registry.put(category.getCode(), category);
	}
}
