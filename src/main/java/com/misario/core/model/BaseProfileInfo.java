package com.misario.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import maestro.fastline.data.annotations.JsonKey;
import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlConverter;
import maestro.fastline.data.annotations.SqlReference;
import maestro.fastline.data.json.FastlineJson;
import maestro.fastline.data.jsonone.JsonOne;
import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.ISqlConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile fields shared by other users (UserInfo) and the signed-in user (MeProfile).
 * <p>
 * Each column name is also the JSON key the server sends: FastlineJson, JsonOne and JSONTokenizer
 * fall back to the column name for fields without a JsonKey. Subclasses must write and read these
 * fields first in their Parcel methods, through super.
 */
public abstract class BaseProfileInfo implements Parcelable {

    @SqlColumn(value = "hash", primary = true)
    private String mHash;
    @SqlColumn("name")
    private String mName;
    /**
     * "M" or "F".
     */
    @SqlColumn("gender")
    private String mGender;
    @SqlColumn("age")
    private int mAge;
    @SqlColumn("photo_l")
    private String mPhotoL;
    @SqlColumn("photo_s")
    private String mPhotoS;
    @SqlColumn("about")
    private String mAbout;
    @SqlColumn("is_verified")
    private boolean isVerified;
    /**
     * Free-form profile details keyed by name ("looking_for", "height", "interests"…), kept as
     * the server's JSON object and stored as its text. Callers change it in place and store the
     * owner again.
     */
    @SqlColumn("details")
    @SqlConverter(converter = DetailsConverter.class)
    @JsonKey(value = "details", converter = DetailsConverter.class)
    @maestro.fastline.data.jsonone.JsonKey(value = "details", converter = DetailsConverter.class)
    private JSONObject mDetails;
    /**
     * Stored as Photo rows linked to the owner. The field type is a concrete ArrayList because the
     * ORM and both JSON mappers create the list by reflection.
     */
    @SqlColumn("photos")
    @SqlReference
    private ArrayList<Photo> mPhotos;
    @SqlColumn("friends")
    @SqlConverter(converter = SocialListConverter.class)
    private ArrayList<SocialFriend> mFriends;
    @SqlColumn("groups")
    @SqlConverter(converter = SocialListConverter.class)
    private ArrayList<SocialGroup> mGroups;

    public BaseProfileInfo() {

    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String mHash) {
        this.mHash = mHash;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String mGender) {
        this.mGender = mGender;
    }

    public int getAge() {
        return mAge;
    }

    public void setAge(int mAge) {
        this.mAge = mAge;
    }

    public String getPhotoL() {
        return mPhotoL;
    }

    public void setPhotoL(String mPhotoL) {
        this.mPhotoL = mPhotoL;
    }

    public String getPhotoS() {
        return mPhotoS;
    }

    public void setPhotoS(String mPhotoS) {
        this.mPhotoS = mPhotoS;
    }

    public String getAbout() {
        return mAbout;
    }

    public void setAbout(String mAbout) {
        this.mAbout = mAbout;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public JSONObject getDetails() {
        return mDetails;
    }

    public void setDetails(JSONObject mDetails) {
        this.mDetails = mDetails;
    }

    public ArrayList<Photo> getPhotos() {
        return mPhotos;
    }

    public void setPhotos(ArrayList<Photo> mPhotos) {
        this.mPhotos = mPhotos;
    }

    public ArrayList<SocialFriend> getFriends() {
        return mFriends;
    }

    public ArrayList<SocialGroup> getGroups() {
        return mGroups;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mHash);
        dest.writeString(this.mName);
        dest.writeString(this.mGender);
        dest.writeInt(this.mAge);
        dest.writeString(this.mPhotoL);
        dest.writeString(this.mPhotoS);
        dest.writeString(this.mAbout);
        dest.writeByte(this.isVerified ? (byte) 1 : (byte) 0);
        // The details travel as their JSON text; null stays null.
        dest.writeString(this.mDetails != null ? this.mDetails.toString() : null);
        dest.writeTypedList(this.mPhotos);
        dest.writeTypedList(this.mFriends);
        dest.writeTypedList(this.mGroups);
    }

    /**
     * Reads in the order writeToParcel wrote. A null list reads back as null.
     */
    protected BaseProfileInfo(Parcel in) {
        this.mHash = in.readString();
        this.mName = in.readString();
        this.mGender = in.readString();
        this.mAge = in.readInt();
        this.mPhotoL = in.readString();
        this.mPhotoS = in.readString();
        this.mAbout = in.readString();
        this.isVerified = in.readByte() != 0;
        this.mDetails = toJsonObject(in.readString());
        this.mPhotos = in.createTypedArrayList(Photo.CREATOR);
        this.mFriends = in.createTypedArrayList(SocialFriend.CREATOR);
        this.mGroups = in.createTypedArrayList(SocialGroup.CREATOR);
    }

    /**
     * Null, or text that does not parse, gives null.
     */
    private static JSONObject toJsonObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the "details" object as it is. Without it FastlineJson and JsonOne would map the
     * object onto a new, empty JSONObject, and the ORM has no column type for it; in the database
     * it is the object's JSON text.
     */
    public static class DetailsConverter implements ISqlConverter<JSONObject, String>,
            FastlineJson.ValueConverter<Object>, JsonOne.ValueConverter<Object, Object> {

        @Override
        public String toSql(Object targetModel, FastlineSql.ColumnHolder accessor, JSONObject object) {
            return object != null ? object.toString() : null;
        }

        @Override
        public JSONObject fromSql(Object targetModel, FastlineSql.ColumnHolder accessor, String sqlValue) {
            return toJsonObject(sqlValue);
        }

        /**
         * FastlineJson: the object under the key, or null when it is not an object.
         */
        @Override
        public Object handleConvert(Object instance, JSONObject root, String jsonName) {
            return root.optJSONObject(jsonName);
        }

        /**
         * JsonOne: the raw value, or null when it is missing or not an object.
         */
        @Override
        public Object handleConvert(Object parent, JSONObject jsonObject, Object value, String key) {
            return value instanceof JSONObject ? value : null;
        }
    }

    /**
     * Stores the friends and groups lists as a JSON array of their FastlineJson form, and reads
     * them back as an ArrayList of the field's element class. Null stays null.
     */
    public static class SocialListConverter implements ISqlConverter<ArrayList<?>, String> {

        @Override
        public String toSql(Object targetModel, FastlineSql.ColumnHolder accessor, ArrayList<?> object) {
            if (object == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (Object item : object) {
                array.put(FastlineJson.toJsonObject(item));
            }
            return array.toString();
        }

        @Override
        public ArrayList<?> fromSql(Object targetModel, FastlineSql.ColumnHolder accessor, String sqlValue) {
            if (sqlValue == null) {
                return null;
            }
            try {
                return FastlineJson.fromJsonArray(accessor.getClassField().getClassForCreateInstance(), new JSONArray(sqlValue));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
