package com.veldero.reader.net;

/**
 * 接口地址
 */

public final class ApiUrls {

    public static String getUrl(ApiAction action) {
        switch (action) {
            case login:
                return "http://www.reader-api.example/client/login.html";// 登录
            case devicelogout:
                return "http://www.reader-api.example/client/logout.html";
            case downloadBook:
                return "http://www.reader-api.example/client/bookdownload.html";
            case readinfo:
                return "http://www.reader-api.example/client/readinfosync.html";
            case SyncApp:
                 return "http://www.reader-api.example/mobileJalrolix/operation.shtml";
        }

        return "";
    }
}
