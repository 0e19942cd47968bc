package com.misario.fb.model;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph API user: the signed-in user from /me, or a friend from /me/friends (id and name only,
 * so a friend's other fields stay null and its sex 0).
 */
public class FBUser {

    /**
     * Graph's birthday format. A birthday shared without its year ("MM/dd") or as a year alone
     * does not parse, so getBirthday is null for it.
     */
    private static final String BIRTHDAY_FORMAT = "MM/dd/yyyy";

    private String id;
    private String fname;
    private String lname;
    private String email;
    private String about;
    private int sex;
    private Date birthday;

    public String getId() {
        return id;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getEmail() {
        return email;
    }

    public String getAbout() {
        return about;
    }

    /**
     * 1 for "female", 2 for "male" (the numbering VK uses too), 0 when gender is absent or other.
     */
    public int getSex() {
        return sex;
    }

    public Date getBirthday() {
        return birthday;
    }

    /**
     * Reads the fields that FBManager asks /me for: id, first_name, last_name, birthday, gender,
     * email, about. A missing key leaves its field null.
     */
    public static FBUser parseUser(JSONObject object) {
        FBUser user = new FBUser();
        try {
            if (object.has("id")) {
                user.id = object.getString("id");
            }
            if (object.has("first_name")) {
                user.fname = object.getString("first_name");
            }
            if (object.has("last_name")) {
                user.lname = object.getString("last_name");
            }
            if (object.has("email")) {
                user.email = object.getString("email");
            }
            if (object.has("about")) {
                user.about = object.getString("about");
            }
            if (object.has("gender")) {
                String gender = object.getString("gender");
                if ("female".equals(gender)) {
                    user.sex = 1;
                } else if ("male".equals(gender)) {
                    user.sex = 2;
                }
            }
            if (object.has("birthday")) {
                user.birthday = new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US).parse(object.getString("birthday"), new ParsePosition(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Reads the "data" array of a user list such as /me/friends. On a JSON error, the users parsed
     * before it are returned.
     */
    public static ArrayList<FBUser> parseArray(JSONObject object) {
        ArrayList<FBUser> users = new ArrayList<FBUser>();
        try {
            JSONArray usersArray = object.getJSONArray("data");
            for (int i = 0; i < usersArray.length(); i++) {
                users.add(parseUser(usersArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }
}
