/*
 * Keeps the signed-in user's details as one shared instance whose identity fields mirror a
 * PrefStore. The constructor registers itself as that instance and loads the stored values. The
 * persisting setters write each change straight back, so a later instance starts from it.
 * Organisation id, type and name are saved and read back as three separate keys.
 */
package com.veldero.reader.model;

import com.veldero.reader.database.PrefStore;

/**
 * 包含用户信息，用户组织信息。
 */
public final class UserSession {

    private String deviceId = "";

    private long userId = 0;

    private String md5UserId = "";
    /**
     * Token, email, the login and sync times, person code and real name are never written to
     * prefs, so each new instance holds their field defaults until their setters run.
     */
    private String token;
    private String username = "";
    private String password = "";
    private String email = "";
    private String secretKey = "";
    private String cookieId = "";
    private long lastLoginTime;
    private long lastSyncTime;
    private boolean offline = true;
    private EncodedText avatar = null;
    private String personCode = "";
    private String realName = "";

    /**
     * Taken once in the constructor; every persisting setter, saveOrg and loadOrg write or read
     * through it.
     */
    private PrefStore prefs;

    /**
     * 构造函数。从持久化存储中读取用户信息
     */
    public UserSession() {
        // Assigned before prefs are read, so getInstance finds the object its own new expression
        // built; any other call of this public constructor also replaces the shared instance.
        UserSession.instance = this;

        prefs = PrefStore.getInstance();
        this.userId = prefs.getLong("userId");
        this.username = prefs.getString("username");
        this.password = prefs.getString("pwd");
        this.md5UserId = prefs.getString("md5_user_Id");
        // Key "sercretKey" is spelled the same way setSecretKey writes it, and both must change
        // together or the stored key is lost across restarts.
        this.secretKey = prefs.getString("sercretKey");
        this.cookieId = prefs.getString("cookieId");
        this.offline = prefs.getBoolean("isoffline");
        this.avatar = new EncodedText(prefs.getString("photo"));
    }

    private static UserSession instance;

    /**
     * Synchronized so two first callers can't both build an instance; the constructor stores the
     * object itself, so the result of new is not kept here.
     */
    public static synchronized UserSession getInstance() {
        if (instance == null) {
            new UserSession();
        }
        return UserSession.instance;
    }

    public final String getToken() {
        return token;
    }

    public final long getUserId() {
        return userId;
    }

    public final String getMd5UserId() {
        return md5UserId;
    }

    public final String getUsername() {
        return username;
    }

    public final String getPassword() {
        return password;
    }

    public final String getSecretKey() {
        return secretKey;
    }

    public final long getLastLoginTime() {
        return lastLoginTime;
    }

    public final long getLastSyncTime() {
        return lastSyncTime;
    }

    public final void setUserId(long userId) {
        this.userId = userId;
        prefs.putLong("userId", this.userId);
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setUsername(String username) {
        this.username = username;
        prefs.putString("username", this.username);
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setPassword(String password) {
        this.password = password;
        prefs.putString("pwd", this.password);
    }

    public final void setMd5UserId(String value) {
        this.md5UserId = value;
        prefs.putString("md5_user_Id", this.md5UserId);
    }

    public final void setCookieId(String cookieId) {
        this.cookieId = cookieId;
        // Unlike the other persisting setters, this goes through PrefStore.setCookieId rather than
        // a named key.
        prefs.setCookieId(this.cookieId);
    }

    public final void setSecretKey(String sercretKey) {
        this.secretKey = sercretKey;
        prefs.putString("sercretKey", this.secretKey);
    }

    public final void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public final void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public final void setPersonCode(String personCode) {
        this.personCode = personCode;
    }

    public final void setRealName(String realName) {
        this.realName = realName;
    }

    public final void setAvatar(String s) {
        this.avatar = new EncodedText(s);

        // Stores the raw string rather than the EncodedText, so the constructor can rebuild the
        // wrapper from key "photo".
        prefs.putString("photo", s);
    }

    /**
     * 将 orgInfo 持久化存储
     * 
     * @param orgInfo
     *            组织信息（Id、类型、名称）
     */
    public final void saveOrg(OrgInfo orgInfo) {
        // Writes the current cookie id again before the organisation fields; orgInfo must be
        // non-null because its getters are called directly.
        this.prefs.setCookieId(this.cookieId);

        int orgId = orgInfo.getId();
        int orgType = orgInfo.getType();
        String orgName = orgInfo.getName();

        prefs.putInt("orgId", orgId);
        prefs.putInt("orgType", orgType);
        prefs.putString("orgName", orgName);
    }

    /**
     * Builds a fresh OrgInfo on each call from orgId, orgType and orgName, the same keys saveOrg
     * writes.
     */
    public final OrgInfo loadOrg() {
        OrgInfo orgInfo = new OrgInfo();
        int id = prefs.getInt("orgId");
        orgInfo.setId(id);

        int type = prefs.getInt("orgType");
        orgInfo.setType(type);

        String name = prefs.getString("orgName");
        orgInfo.setName(name);

        return orgInfo;
    }
}
