package com.misario.vk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * The signed-in VK user, from users.get.
 */
public class VKProfile {

    @SerializedName("id")
    private String id;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    /**
     * VK's numbering: 1 female, 2 male, 0 not given.
     */
    @SerializedName("sex")
    private int sex;

    /**
     * VK's "bdate" as sent: "d.M.yyyy", or "d.M" when the user hides the year.
     */
    @SerializedName("bdate")
    private String birthdate;

    @SerializedName("about")
    private String about;

    public static VKProfile parseUser(JSONObject object) {
        return new Gson().fromJson(object.toString(), VKProfile.class);
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getSex() {
        return sex;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getAbout() {
        return about;
    }
}
