/*
 * Maps an API action to its endpoint by appending a fixed path to a base read from the
 * reader.api.url system property on each call.
 */
package com.veldero.reader.net;

/**
 * 接口地址
 */

public final class ApiUrls {

    public static String getUrl(ApiAction action) {
        String api = System.getProperty("reader.api.url", "https://www.reader-api.example");
        switch (action) {
            case login:
                return api + "/client/login.html";// 登录
            case devicelogout:
                return api + "/client/logout.html";
            case downloadBook:
                return api + "/client/bookdownload.html";
            case readinfo:
                return api + "/client/readinfosync.html";
            case register:
                return api + "/client/register.html";
            case SyncApp:
                 return api + "/mobileJalrolix/operation.shtml";
        }

        // Only six actions have paths; any other action, such as bookshelf, gets an empty string.
        return "";
    }
}
