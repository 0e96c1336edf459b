/*
 * Collects client device and app details set one by one, then copies all fifteen fields into a
 * flat JSON object for the "client" entry of AppSettings. Only platform, user agent and build id
 * have getters, and AppSettings reads those three for its userId hash. The class is
 * package-private, so only code in the auth package can use it directly.
 */
package com.talbevan.meet4u.server.auth;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfo implements Serializable
{
    private String partner;
    private String platform;
    private String userAgent;
    private String osVersion;
    private String uid;
    private String imei;
    private String phone;
    private String networkOperator;
    private int screenWidth;
    private int screenHeight;
    private String locale;
    private String buildId;
    private String udid;
    private String appLocale;
    private String appPackage;

    public void setImei(String imei)
    {
        this.imei = imei;
    }

    public JSONObject toJson() throws JSONException
    {
        final JSONObject json = new JSONObject();

        // org.json drops keys whose value is null, so string fields never set are absent from the
        // object rather than sent as null.
        json.put("partner", partner);
        json.put("platform", platform);
        json.put("userAgent", userAgent);
        // The same user agent goes out under two keys, "userAgent" and "browserAgent", so the
        // object has sixteen entries from fifteen fields.
        json.put("browserAgent", userAgent);
        json.put("osVersion", osVersion);
        json.put("uid", uid);
        json.put("imei", imei);
        json.put("phone", phone);
        json.put("networkOperator", networkOperator);
        // Screen sizes are ints, so they are always present and default to 0 when never set.
        json.put("screenWidth", screenWidth);
        json.put("screenHeight", screenHeight);
        json.put("locale", locale);
        json.put("buildId", buildId);
        json.put("udid", udid);
        json.put("appLocale", appLocale);
        json.put("appPackage", appPackage);

        return json;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public void setNetworkOperator(String networkOperator)
    {
        this.networkOperator = networkOperator;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public void setAppLocale(String appLocale)
    {
        this.appLocale = appLocale;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public void setOsVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    public void setScreenWidth(int screenWidth)
    {
        this.screenWidth = screenWidth;
    }

    public String getPlatform()
    {
        return platform;
    }

    public void setPartner(String partner)
    {
        this.partner = partner;
    }

    public void setBuildId(String buildId)
    {
        this.buildId = buildId;
    }

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void setPlatform(String platform)
    {
        this.platform = platform;
    }

    public void setAppPackage(String appPackage)
    {
        this.appPackage = appPackage;
    }

    public String getBuildId()
    {
        return buildId;
    }

    public void setScreenHeight(int screenHeight)
    {
        this.screenHeight = screenHeight;
    }

    public void setUdid(String udid)
    {
        this.udid = udid;
    }

}
