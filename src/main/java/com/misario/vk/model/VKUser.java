/*
 * Holds only a friend's id; parse turns the JSON object back into text and lets Gson fill the
 * field by its name.
 */
package com.misario.vk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * A friend of the VK user, from friends.get.
 */
public class VKUser {

    @SerializedName("id")
    private String id;

    public static VKUser parse(JSONObject object) {
        return new Gson().fromJson(object.toString(), VKUser.class);
    }

    public String getId() {
        return id;
    }
}
