/*
 * Holds login, password and optional profile fields, and turns them into the JSON object that
 * AppSettings nests under "reg" or "user". Login and password are put with no null check, while
 * name, gender and birthday are skipped when null.
 */
package com.talbevan.meet4u.server.auth;

import com.talbevan.meet4u.MeetApp;
import com.talbevan.meet4u.server.Gender;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Credentials implements Serializable
{
    private String login;
    private String password;
    private String name;
    private Gender gender;
    private Date birthday;

    public String getLogin()
    {
        return login;
    }

    public void setGender(Gender gender)
    {
        this.gender = gender;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public void setBirthday(Date birthday)
    {
        this.birthday = birthday;
    }

    public JSONObject toJson() throws JSONException
    {
        final JSONObject json = new JSONObject();
        // With org.json a null value removes the key, so a null login or password is left out
        // rather than sent as null.
        json.put("login", login);
        json.put("password", password);
        if (name != null)
            json.put("name", name);
        if (gender != null)
            json.put("gender", gender.getValue());
        // Formatted with the shared MeetApp.DATE_FORMAT, so the server receives text rather than
        // the Date.
        if (birthday != null)
            json.put("birthday", MeetApp.DATE_FORMAT.format(birthday));
        return json;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

}
