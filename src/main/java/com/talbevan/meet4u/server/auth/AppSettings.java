/*
 * Gathers login or registration details and device data, then builds the JSON body sent to
 * authenticate. Setters forward to the held Credentials or DeviceInfo, or set fields here. toJson
 * nests credentials under "reg" or "user" according to the constructor flag, adds device data
 * under "client", and appends a hashed userId. The salt is transient, so after deserialization it
 * is null until setSalt is called again.
 */
package com.talbevan.meet4u.server.auth;

import com.talbevan.meet4u.Hasher;
import com.talbevan.meet4u.server.Gender;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings implements Serializable
{
    private final Credentials credentials = new Credentials();
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final boolean registering;
    /**
     * Left out of serialization; only toJson reads it, as the last part of the hashed userId.
     */
    private transient String salt;
    private String fbCode;
    private String fbAccessToken;

    public AppSettings(boolean registering)
    {
        this.registering = registering;
    }

    public void setUserAgent(String userAgent)
    {
        deviceInfo.setUserAgent(userAgent);
    }

    public void setName(String name)
    {
        credentials.setName(name);
    }

    public void setUid(String uid)
    {
        deviceInfo.setUid(uid);
    }

    public void setPhone(String phone)
    {
        deviceInfo.setPhone(phone);
    }

    public void setSalt(String salt)
    {
        this.salt = salt;
    }

    public void setBuildId(String buildId)
    {
        deviceInfo.setBuildId(buildId);
    }

    public void setUdid(String udid)
    {
        deviceInfo.setUdid(udid);
    }

    public void setOsVersion(String osVersion)
    {
        deviceInfo.setOsVersion(osVersion);
    }

    public void setLocale(String locale)
    {
        deviceInfo.setLocale(locale);
    }

    public String getLogin()
    {
        return credentials.getLogin();
    }

    public void setScreenWidth(int screenWidth)
    {
        deviceInfo.setScreenWidth(screenWidth);
    }

    public void setGender(Gender gender)
    {
        credentials.setGender(gender);
    }

    public void setImei(String imei)
    {
        deviceInfo.setImei(imei);
    }

    public void setBirthday(Date birthday)
    {
        credentials.setBirthday(birthday);
    }

    public void setNetworkOperator(String networkOperator)
    {
        deviceInfo.setNetworkOperator(networkOperator);
    }

    public void setAppLocale(String appLocale)
    {
        deviceInfo.setAppLocale(appLocale);
    }

    public void setFbAccessToken(String fbAccessToken)
    {
        this.fbAccessToken = fbAccessToken;
    }

    public JSONObject toJson() throws JSONException
    {
        final JSONObject json = new JSONObject();
        // Registration and login send the same credential fields; only the enclosing key differs.
        if (registering)
        {
            json.put("reg", credentials.toJson());
        } else
        {
            json.put("user", credentials.toJson());
        }
        json.put("client", deviceInfo.toJson());
        // The access token wins over the code: when both are set, only fbAccessToken is sent and
        // hashed; with neither set, code stays null.
        String code = null;
        if (fbAccessToken != null) {
            json.put("fbAccessToken", fbAccessToken);
            code = fbAccessToken;
        } else if (fbCode != null) {
            json.put("fbCode", fbCode);
            code = fbCode;
        }
        // Derived from credentials, client data, the Facebook code or token and the salt
        String userId = "" + credentials.getLogin() + credentials.getPassword() + deviceInfo.getPlatform() + deviceInfo.getBuildId() + deviceInfo.getUserAgent() + code + salt;
        // String concatenation turns each null part into the text "null", so unset fields still
        // shape the hash input; login "a", password "b" and all five other parts null give
        // "abnullnullnullnullnull".
        json.put("userId", new Hasher(userId).hash());

        return json;
    }

    public void setPlatform(String platform)
    {
        deviceInfo.setPlatform(platform);
    }

    public void setAppPackage(String appPackage)
    {
        deviceInfo.setAppPackage(appPackage);
    }


    public String getPassword()
    {
        return credentials.getPassword();
    }

    public void setScreenHeight(int screenHeight)
    {
        deviceInfo.setScreenHeight(screenHeight);
    }

    public void setPartner(String partner)
    {
        deviceInfo.setPartner(partner);
    }

    /**
     * Stored as the credentials' login, so getLogin returns this value.
     */
    public void setUsername(String username)
    {
        credentials.setLogin(username);
    }

    public void setPassword(String password)
    {
        credentials.setPassword(password);
    }
}
