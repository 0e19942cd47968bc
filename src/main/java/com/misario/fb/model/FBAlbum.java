/*
 * Holds one album read from a JSON response and exposes it to image lists through ImageObject,
 * where it always reports itself as an album. parse builds a list of albums from the response's
 * data array. It stores only the cover photo's id, so the cover image URL must be supplied
 * separately through setCoverURI.
 */
package com.misario.fb.model;

import com.misario.fragments.image.ImageObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBAlbum implements ImageObject {

    private String id;
    private String title;
    private String size;
    private String coverURI;
    private String coverId;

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
        return getSize();
    }

    @Override
    public boolean isAlbum() {
        return true;
    }

    @Override
    public String getUrl(int width, int height) {
        return getCoverURI();
    }

    @Override
    public String getMaxUrl() {
        return getCoverURI();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getCoverURI() {
        return coverURI;
    }

    public void setCoverURI(String coverURI) {
        this.coverURI = coverURI;
    }

    public String getCoverId() {
        return coverId;
    }

    public void setCoverId(String coverId) {
        this.coverId = coverId;
    }

    /**
     * A missing or non-array data key yields an empty list, and an exception partway through the
     * array stops parsing but keeps the albums read so far. An absent key leaves its field null;
     * for example, an entry with only id and name gives a null size and coverId.
     */
    public static ArrayList<FBAlbum> parse(JSONObject object) {
        ArrayList<FBAlbum> albums = new ArrayList<FBAlbum>();
        try {
            JSONArray albumsArray = object.getJSONArray("data");

            for (int i = 0; i < albumsArray.length(); i++) {
                FBAlbum album = new FBAlbum();
                JSONObject albumObject = albumsArray.getJSONObject(i);
                if (albumObject.has("id")) {
                    album.id = albumObject.getString("id");
                }
                if (albumObject.has("name")) {
                    album.title = albumObject.getString("name");
                }

                if (albumObject.has("count")) {
                    album.size = albumObject.getString("count");
                }

                if (albumObject.has("cover_photo")) {
                    album.coverId = albumObject.getString("cover_photo");
                }

                albums.add(album);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return albums;
    }
}
