// Stand-in for Facebook's Graph API (https://graph.facebook.com/v8.0/..., the version that Facebook
// SDK 8.2.0 calls), for tests and local runs only: one signed-in user, answering the calls that
// FBManager makes. Served by SocialStandIn.
package stub.social;

import static stub.social.Json.list;
import static stub.social.Json.obj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One Facebook user, who signed in to the app and granted it what FBManager.PERMISSIONS asks for,
 * except user_about_me, which Graph no longer has. Its calls, with or without the SDK's version
 * prefix (/v8.0):
 * <ul>
 * <li>GET /me (or /USER_ID) with fields among id, name, first_name, last_name, birthday, gender,
 * email, about (id and name when none are asked);
 * <li>GET /me/friends, /me/likes and /me/permissions: a "data" list with "paging" cursors;
 * <li>GET /me/albums: its one album, the profile album of three photos, with the fields asked among
 * id, name, type, count, cover_photo ({"created_time","id"}, as Graph gives it) and created_time;
 * <li>GET /ALBUM_ID/photos: its photos, with the fields asked among id, source, picture, images,
 * width, height and created_time; GET /ALBUM_ID with fields (e.g. cover_photo);
 * <li>GET /ALBUM_ID/picture (no version prefix, as FBManager builds it; ?type=album&access_token=):
 * a redirect to the cover photo.
 * </ul>
 * Graph's errors: a token other than {@link #TOKEN} gets 400 with an OAuthException (code 190), and
 * any other path 400 with a GraphMethodException (code 100) - among them the SDK's own calls about
 * the app (settings, gatekeepers, events), which the SDK does without.
 */
public final class FacebookGraph {

    public static final String HOST = "graph.facebook.com";
    public static final String API_VERSION = "v8.0";

    public static final String TOKEN = "EAAStandInFacebookUserToken0001";
    public static final String USER_ID = "104857600123456";
    public static final String FIRST_NAME = "Lena";
    public static final String LAST_NAME = "Sommer";
    public static final String NAME = FIRST_NAME + " " + LAST_NAME;
    public static final String GENDER = "female";
    /** Graph's format, MM/dd/yyyy. */
    public static final String BIRTHDAY = "04/21/1994";
    public static final String EMAIL = "lena.sommer@example.com";
    public static final String ABOUT = "Climbing, film photography and long breakfasts.";
    /** What the user granted: the app's permissions less user_about_me. */
    public static final List<String> PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "user_friends", "user_birthday", "user_photos", "email", "public_profile", "user_likes", "user_gender"));

    public static final String ALBUM_ID = "104857600900001";
    public static final String ALBUM_NAME = "Profile Pictures";
    public static final List<String> PHOTO_IDS = Collections.unmodifiableList(Arrays.asList(
            "104857600900101", "104857600900102", "104857600900103"));
    /** The album's cover: the second photo, so that ordering by cover shows. */
    public static final String COVER_PHOTO_ID = "104857600900102";

    /** id, name of each friend. */
    static final String[][] FRIENDS = {
            {"104857600200001", "Jonas Weber"}, {"104857600200002", "Mia Keller"}, {"104857600200003", "Paul Braun"}};
    /** id, name, created_time of each liked page. */
    static final String[][] LIKES = {
            {"101100000000001", "Bouldering Berlin", "2019-05-04T10:12:00+0000"},
            {"101100000000002", "Analog Photography", "2018-11-20T18:40:00+0000"},
            {"101100000000003", "Jazz Brunch Club", "2017-02-11T09:05:00+0000"}};
    private static final String[] PHOTO_TIMES = {"2016-08-14T12:00:00+0000", "2018-03-02T15:30:00+0000", "2020-06-21T08:45:00+0000"};
    private static final String ALBUM_TIME = "2016-08-14T12:00:00+0000";
    private static final int[] IMAGE_SIZES = {720, 320, 130};

    private final SocialStandIn standIn;

    FacebookGraph(SocialStandIn standIn) {
        this.standIn = standIn;
    }

    void handle(SocialStandIn.Call call) throws IOException {
        // "/v8.0//me/likes" (the SDK puts the version before the app's own leading slash), "/me", ...
        String path = call.path.replaceAll("/+", "/").replaceFirst("^/", "").replaceFirst("/$", "");
        boolean versioned = path.matches("v\\d+\\.\\d+(/.*)?");
        if (versioned) path = path.replaceFirst("^v\\d+\\.\\d+/?", "");
        String[] parts = path.split("/");
        String node = parts[0];
        String edge = parts.length > 1 ? parts[1] : null;
        boolean me = node.equals("me") || node.equals(USER_ID);
        boolean album = node.equals(ALBUM_ID);
        boolean known = call.method.equals("GET") && parts.length <= 2 && (
                me && (edge == null || edge.equals("friends") || edge.equals("likes") || edge.equals("albums") || edge.equals("permissions"))
                || album && (edge == null || edge.equals("photos") || edge.equals("picture")));
        if (!known) {
            error(call, "Unsupported " + call.method.toLowerCase() + " request. Object with ID '" + node
                    + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.",
                    "GraphMethodException", 100);
            return;
        }
        String token = call.param("access_token");
        if (token == null || token.isEmpty()) {
            error(call, "An active access token must be used to query information about the current user.", "OAuthException", 2500);
            return;
        }
        if (!token.equals(TOKEN)) {
            error(call, "Invalid OAuth access token.", "OAuthException", 190);
            return;
        }
        List<String> fields = fields(call);
        if (me && edge == null) {
            call.sendJson(200, user(fields));
        } else if (me && edge.equals("friends")) {
            List<Object> data = new ArrayList<>();
            for (String[] f : FRIENDS) data.add(pick(obj("id", f[0], "name", f[1]), fields, "name", "id"));
            Map<String, Object> page = page(data);
            page.put("summary", obj("total_count", FRIENDS.length));
            call.sendJson(200, page);
        } else if (me && edge.equals("likes")) {
            List<Object> data = new ArrayList<>();
            for (String[] l : LIKES) data.add(pick(obj("id", l[0], "name", l[1], "created_time", l[2]), fields, "name", "id", "created_time"));
            call.sendJson(200, page(data));
        } else if (me && edge.equals("permissions")) {
            List<Object> data = new ArrayList<>();
            for (String p : PERMISSIONS) data.add(obj("permission", p, "status", "granted"));
            call.sendJson(200, obj("data", data));
        } else if (me) { // albums
            call.sendJson(200, page(list(album(fields))));
        } else if (edge == null) {
            call.sendJson(200, album(fields));
        } else if (edge.equals("photos")) {
            List<Object> data = new ArrayList<>();
            for (int i = PHOTO_IDS.size() - 1; i >= 0; i--) data.add(photo(i, fields)); // newest first
            call.sendJson(200, page(data));
        } else { // picture: the album's cover
            call.redirect(imageUrl(PHOTO_IDS.indexOf(COVER_PHOTO_ID), IMAGE_SIZES[1]));
        }
    }

    private Map<String, Object> user(List<String> fields) {
        Map<String, Object> all = obj("id", USER_ID, "name", NAME, "first_name", FIRST_NAME, "last_name", LAST_NAME,
                "birthday", BIRTHDAY, "gender", GENDER, "email", EMAIL, "about", ABOUT);
        return pick(all, fields, "name", "id");
    }

    private Map<String, Object> album(List<String> fields) {
        Map<String, Object> all = obj("id", ALBUM_ID, "name", ALBUM_NAME, "type", "profile", "count", PHOTO_IDS.size(),
                "cover_photo", obj("created_time", PHOTO_TIMES[PHOTO_IDS.indexOf(COVER_PHOTO_ID)], "id", COVER_PHOTO_ID),
                "created_time", ALBUM_TIME);
        return pick(all, fields, "created_time", "name", "id");
    }

    private Map<String, Object> photo(int i, List<String> fields) {
        List<Object> images = new ArrayList<>();
        for (int size : IMAGE_SIZES) images.add(obj("height", size, "source", imageUrl(i, size), "width", size));
        Map<String, Object> all = obj("id", PHOTO_IDS.get(i), "source", imageUrl(i, IMAGE_SIZES[0]),
                "picture", imageUrl(i, IMAGE_SIZES[2]), "images", images, "width", IMAGE_SIZES[0], "height", IMAGE_SIZES[0],
                "created_time", PHOTO_TIMES[i]);
        return pick(all, fields, "created_time", "id");
    }

    private String imageUrl(int photo, int size) {
        return standIn.photoUrl(HOST, "fb-" + PHOTO_IDS.get(photo), size, size);
    }

    /** The fields asked (?fields=a,b), or null for the node's default ones. */
    private static List<String> fields(SocialStandIn.Call call) {
        String f = call.param("fields");
        if (f == null || f.trim().isEmpty()) return null;
        List<String> out = new ArrayList<>();
        for (String s : f.split(",")) out.add(s.trim());
        return out;
    }

    /** The fields asked that the node has, id always; the defaults when none were asked. */
    private static Map<String, Object> pick(Map<String, Object> all, List<String> fields, String... defaults) {
        List<String> wanted = fields != null ? fields : Arrays.asList(defaults);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : wanted) if (all.containsKey(f)) out.put(f, all.get(f));
        if (!out.containsKey("id")) out.put("id", all.get("id"));
        return out;
    }

    /** A list as Graph pages it; the stand-in's lists fit one page, so there is no "next". */
    private static Map<String, Object> page(List<Object> data) {
        return obj("data", data, "paging", obj("cursors", obj("before", "QVFIUmJlZm9yZQ", "after", "QVFIUmFmdGVy")));
    }

    private static void error(SocialStandIn.Call call, String message, String type, int code) throws IOException {
        call.sendJson(400, obj("error", obj("message", message, "type", type, "code", code, "fbtrace_id", "AStandInTrace")));
    }
}
