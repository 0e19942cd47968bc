package com.misario.vk.model;

import com.google.gson.annotations.SerializedName;

/**
 * One copy of a VK photo from a "sizes" array. API versions before 5.77 name its address "src",
 * later ones "url".
 */
public class VKSize {

    @SerializedName(value = "src", alternate = {"url"})
    private String src;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    /**
     * s, m, x, y, z, w for copies scaled to 75, 130, 604, 807, 1280 and 2560 px; o, p, q, r for
     * cropped ones.
     */
    @SerializedName("type")
    private String type;

    public String getSrc() {
        return src;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getType() {
        return type;
    }
}
