package com.misario.fb.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page the user likes, from /me/likes.
 */
public class FBLike {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the "data" array; a missing key leaves its field null. On a JSON error, the likes
     * parsed before it are returned.
     */
    public static ArrayList<FBLike> parseLikes(JSONObject object) {
        ArrayList<FBLike> likes = new ArrayList<FBLike>();
        try {
            JSONArray likesArray = object.getJSONArray("data");
            for (int i = 0; i < likesArray.length(); i++) {
                FBLike like = new FBLike();
                JSONObject likeObject = likesArray.getJSONObject(i);
                if (likeObject.has("id")) {
                    like.id = likeObject.getString("id");
                }
                if (likeObject.has("name")) {
                    like.name = likeObject.getString("name");
                }
                likes.add(like);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return likes;
    }
}
