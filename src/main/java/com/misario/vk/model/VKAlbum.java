/*
 * Album data parsed from a JSON object with Gson and served through ImageObject: id, title, photo
 * count as text, and an image url chosen from the album's size list, falling back to the thumbnail
 * source.
 */
package com.misario.vk.model;

import com.misario.fragments.image.ImageObject;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VKAlbum implements ImageObject {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("size")
    private int size;

    @SerializedName("thumb_src")
    private String thumbSrc;

    @Expose
    @SerializedName("sizes")
    private List<VKSize> sizes = new ArrayList<VKSize>();

    public VKAlbum() {
    }

    public static VKAlbum parse(JSONObject object) {
        return new Gson().fromJson(object.toString(), VKAlbum.class);
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getCount() {
        return String.valueOf(getSize());
    }

    /**
     * ratio is requested area over an entry's area, so with a positive request the loop keeps the
     * first entry and then any with a larger area; e.g. a 100x100 request over 75x50 and 130x87
     * gives 2.67 then 0.88, picking 130x87. A zero request makes every ratio 0 or NaN, so the
     * first entry stays.
     */
    @Override
    public String getUrl(int width, int height) {
        if (sizes != null && sizes.size() > 0) {
            float maxSize = width * height;
            float ratio;
            float lastRatio = 0;
            VKSize size = null;
            for (VKSize s : sizes) {
                ratio = maxSize / (s.getWidth() * s.getHeight());
                if (size == null || ratio > 0 && ratio < lastRatio) {
                    size = s;
                    lastRatio = ratio;
                }
            }
            if (size != null) {
                return size.getSrc();
            }
        }
        return getThumbSrc();
    }

    @Override
    public String getMaxUrl() {
        return getUrl(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getThumbSrc() {
        return thumbSrc;
    }

    public void setThumbSrc(String thumbSrc) {
        this.thumbSrc = thumbSrc;
    }

    public List<VKSize> getSizes() {
        return sizes;
    }

    public void setSizes(List<VKSize> sizes) {
        this.sizes = sizes;
    }

    @Override
    public boolean isAlbum() {
        return true;
    }

}
