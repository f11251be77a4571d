package com.veldero.reader.data.parse;

import com.veldero.reader.model.CacheItem;

import java.util.ArrayList;

/**
 * 登录响应结果
 */
public final class LoginResult extends BaseResponse {
	public long userId;
	public int maxDeviceCount;
	/**
	 * The account's registered devices; filled only for INFO_VALID_DEVICE_LIST.
	 */
	public ArrayList<CacheItem> devices;
	public String key;
	public String cookieId;
	public String nickname;
	/**
	 * Avatar URL.
	 */
	public String phoneUrl;
	public String md5UserId;
	public String lastVersion;
	public String description;
	public String downloadUrl;
	/**
	 * Organisation library id and its reader type (1 = borrowing library).
	 */
	public int orgLibId;
	public int orgLibMode;
}
