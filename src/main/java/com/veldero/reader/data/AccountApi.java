package com.veldero.reader.data;

import com.veldero.reader.data.parse.BaseResponse;
import com.veldero.reader.data.parse.LoginResult;
import com.veldero.reader.data.parse.ResponseParser;
import com.veldero.reader.http.HttpClient;
import com.veldero.reader.model.CacheItem;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.ApiAction;
import com.veldero.reader.net.ApiUrls;
import com.veldero.reader.util.XmlBuilder;

import java.util.ArrayList;

/**
 * Account calls of the XML API. They block, so callers run them in an AsyncTask. Each request is
 * an XmlBuilder document (root "root", one element per field, UTF-8) posted as the raw body; the
 * reply is read by ResponseParser.parseSimple.
 */
public final class AccountApi {

	/**
	 * Sends the user name, password and this device's description (SessionManager).
	 */
	public static LoginResult login(String username, String password) throws Exception {
		XmlBuilder xml = new XmlBuilder();
		xml.addElementValue("user_name", username);
		xml.addElementValue("password", password);
		CacheItem device = SessionManager.getInstance().getDeviceInfo();
		xml.addElementValue("device_id", device.getKey());
		xml.addElementValue("device_type", device.getSource());
		xml.addElementValue("os_type", device.getHash());
		xml.addElementValue("resolution", device.getName());
		xml.addElementValue("version", device.getPath());
		xml.addElementValue("device_name", device.getExtra());
		return (LoginResult) post(ApiAction.login, xml);
	}

	public static BaseResponse register(String username, String nickname, String password)
			throws Exception {
		XmlBuilder xml = new XmlBuilder();
		xml.addElementValue("user_name", username);
		xml.addElementValue("nickname", nickname);
		xml.addElementValue("password", password);
		return post(ApiAction.register, xml);
	}

	/**
	 * Logs the given device ids (CacheItem keys) out of the current user's account.
	 */
	public static BaseResponse logoutDevices(ArrayList deviceIds) throws Exception {
		XmlBuilder xml = new XmlBuilder();
		xml.addElementValue("user_id", UserSession.getInstance().getUserId());
		for (Object id : deviceIds) {
			xml.addElementValue("device_id", id);
		}
		return post(ApiAction.devicelogout, xml);
	}

	private static BaseResponse post(ApiAction action, XmlBuilder xml) throws Exception {
		byte[] bytes = new HttpClient().postBytes(ApiUrls.getUrl(action),
				xml.toString().getBytes("UTF-8"));
		return ResponseParser.parseSimple(bytes, action);
	}
}
