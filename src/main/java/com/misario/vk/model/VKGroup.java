package com.misario.vk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * A community the VK user belongs to, from groups.get.
 */
public class VKGroup {

    @SerializedName("id")
    private String id;

    public static VKGroup parse(JSONObject object) {
        return new Gson().fromJson(object.toString(), VKGroup.class);
    }

    public String getId() {
        return id;
    }
}
