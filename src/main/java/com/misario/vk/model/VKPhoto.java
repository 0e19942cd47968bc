package com.misario.vk.model;

import com.misario.fragments.image.ImageObject;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Photo entry shown in the image grid; isAlbum false, with no count or title. Asked with
 * photo_sizes=1 (photos.getProfile) a photo lists its copies in "sizes"; asked without
 * (photos.get) it has one photo_NNN field per copy. Both forms are read.
 */
public class VKPhoto implements ImageObject {

    /**
     * Types of the uncropped copies, smallest first: 75, 130, 604, 807, 1280 and 2560 px.
     */
    private static final String SIZE_TYPES = "smxyzw";

    @SerializedName("id")
    private String id;

    @SerializedName("photo_130")
    private String photo130;

    @SerializedName("photo_604")
    private String photo604;

    @SerializedName("photo_807")
    private String photo807;

    @SerializedName("photo_1280")
    private String photo1280;

    @SerializedName("photo_2560")
    private String photo2560;

    @SerializedName("sizes")
    private List<VKSize> sizes = new ArrayList<VKSize>();

    public static VKPhoto parse(JSONObject object) {
        return new Gson().fromJson(object.toString(), VKPhoto.class);
    }

    @Override
    public String getId() {
        return id;
    }

    public String getPhoto130() {
        return photo130 != null ? photo130 : findSize("m");
    }

    /**
     * A photo narrower than 604 px has no such copy: read from sizes, its largest copy is returned
     * instead; read from photo_NNN fields, null.
     */
    public String getPhoto604() {
        return photo604 != null ? photo604 : findSize("x");
    }

    /**
     * The src of the largest uncropped copy up to the given type, or null when sizes has none.
     */
    private String findSize(String maxType) {
        int maxRank = SIZE_TYPES.indexOf(maxType);
        VKSize found = null;
        int foundRank = -1;
        for (VKSize size : sizes) {
            int rank = SIZE_TYPES.indexOf(size.getType());
            if (rank > foundRank && rank <= maxRank) {
                found = size;
                foundRank = rank;
            }
        }
        return found != null ? found.getSrc() : null;
    }

    /**
     * The 130 px copy for cells up to 130 px, else the 604 px one.
     */
    @Override
    public String getUrl(int width, int height) {
        return Math.max(width, height) <= 130 ? getPhoto130() : getPhoto604();
    }

    @Override
    public String getMaxUrl() {
        String largest = findSize("w");
        if (largest != null) {
            return largest;
        }
        if (photo2560 != null) {
            return photo2560;
        }
        if (photo1280 != null) {
            return photo1280;
        }
        if (photo807 != null) {
            return photo807;
        }
        return photo604;
    }

    @Override
    public boolean isAlbum() {
        return false;
    }

    @Override
    public String getCount() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
