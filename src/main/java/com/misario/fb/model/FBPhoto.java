/*
 * Holds one photo read from JSON and exposes it to image lists through ImageObject as a non-album
 * with no title or count. parse turns a response's data array into photos, keeping the small
 * (picture) and large (source) URLs and the dimensions as strings. parseCoverPhoto reads only the
 * id and large URL from a nested cover object. Both URL getters pass the large and small URLs to
 * Utils.resolvePhoto.
 */
package com.misario.fb.model;

import com.misario.Log;
import com.misario.fragments.image.ImageObject;
import com.misario.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBPhoto implements ImageObject {

    private String id;
    private String height;
    private String width;

    /**
     * photoS holds the picture URL and photoL holds the source URL, and both are passed to
     * Utils.resolvePhoto in that large-then-small order.
     */
    private String photoS;
    private String photoL;

    @Override
    public boolean isAlbum() {
        return false;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getPhotoS() {
        return photoS;
    }

    public void setPhotoS(String photoS) {
        this.photoS = photoS;
    }

    public String getPhotoL() {
        return photoL;
    }

    public void setPhotoL(String photoL) {
        this.photoL = photoL;
    }

    /**
     * Fails the same way as the album parser: with no data array the list is empty, and a bad
     * entry ends the loop while keeping the earlier photos. A key that is absent leaves its field
     * null, so an entry without source has a null photoL.
     */
    public static ArrayList<FBPhoto> parse(JSONObject object) {
        ArrayList<FBPhoto> photos = new ArrayList<FBPhoto>();
        try {
            JSONArray photosArray = object.getJSONArray("data");

            for (int i = 0; i < photosArray.length(); i++) {
                FBPhoto photo = new FBPhoto();
                JSONObject photoObject = photosArray.getJSONObject(i);
                if (photoObject.has("id")) {
                    photo.id = photoObject.getString("id");
                }

                if (photoObject.has("width")) {
                    photo.width = photoObject.getString("width");
                }

                if (photoObject.has("height")) {
                    photo.height = photoObject.getString("height");
                }

                if (photoObject.has("picture")) {
                    photo.photoS = photoObject.getString("picture");
                }

                if (photoObject.has("source")) {
                    photo.photoL = photoObject.getString("source");
                }

                Log.e("TEST", "source: " + photo.photoL + "/" + photo.photoS);

                photos.add(photo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return photos;
    }

    /**
     * Always returns an object, never null. If cover is missing, the JSONException is caught and
     * every field stays null; width, height and photoS are never set here.
     */
    public static FBPhoto parseCoverPhoto(JSONObject object) {
        FBPhoto photo = new FBPhoto();
        try {
            JSONObject photoObject = object.getJSONObject("cover");
            if (photoObject.has("id")) {
                photo.id = photoObject.getString("id");
            }
            if (photoObject.has("source")) {
                photo.photoL = photoObject.getString("source");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return photo;
    }

    @Override
    public String getUrl(int width, int height) {
        return Utils.resolvePhoto(getPhotoL(), getPhotoS());
    }

    @Override
    public String getMaxUrl() {
        return Utils.resolvePhoto(getPhotoL(), getPhotoS());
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
