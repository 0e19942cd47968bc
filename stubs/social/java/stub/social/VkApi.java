// Stand-in for VK's API (https://api.vk.com/method/..., API version 5.21, the one that VK SDK 1.6.9
// asks for by default), for tests and local runs only: one signed-in user, answering the methods
// that VKManager calls. Served by SocialStandIn.
package stub.social;

import static stub.social.Json.list;
import static stub.social.Json.obj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One VK user, who signed in to the app with the scopes friends, groups, photos and offline (a
 * token that does not expire). The SDK POSTs a form to /method/NAME (access_token, v, lang,
 * https and the method's parameters) and hands the app the whole answer, {"response": ...}.
 * Methods:
 * <ul>
 * <li>users.get: [the user] with id, first_name, last_name and the fields asked among nickname,
 * sex, bdate, photo_100, photo_200 and about;
 * <li>friends.get: {"count","items"} of friends, with the fields asked (ids alone without fields);
 * <li>groups.get: {"count","items"} of groups, objects with extended=1 (ids alone without);
 * <li>photos.getProfile: the profile photos, newest first with rev=1, at most count, each with
 * "sizes" ({src,width,height,type}, as before API 5.77) with photo_sizes=1, else photo_75,
 * photo_130 and photo_604;
 * <li>photos.getAlbums: with need_system=1 the profile album (id -6, size, thumb_src, and "sizes"
 * of its cover with photo_sizes=1); the user has no albums of their own;
 * <li>photos.get: the photos of album_id profile (or -6), as photos.getProfile gives them;
 * <li>stats.trackVisitor, which the SDK itself sends on sign-in: 1.
 * </ul>
 * VK's errors come with HTTP 200, as {"error":{"error_code","error_msg","request_params"}}: 5 for
 * a token other than {@link #TOKEN}, 3 for any other method, 100 for another album.
 */
public final class VkApi {

    public static final String HOST = "api.vk.com";

    public static final String TOKEN = "a1b2c3d4e5f6071829304a5b6c7d8e9fa0b1c2d3e4f5061728394a5b6c7d8e9fa0b1c2d3e4f50617283";
    public static final String USER_ID = "210000001";
    public static final String FIRST_NAME = "Дарья";
    public static final String LAST_NAME = "Смирнова";
    /** 1 female, 2 male. */
    public static final int SEX = 1;
    /** VK's format, d.M.yyyy. */
    public static final String BDATE = "9.11.1995";
    public static final String ABOUT = "Горы, кофе и старые фильмы.";
    /** VK gives the email with the token at sign-in, not through users.get. */
    public static final String EMAIL = "darya.smirnova@example.com";
    public static final String PROFILE_ALBUM_ID = "-6";
    /** The profile photos, oldest first. */
    public static final List<String> PHOTO_IDS = Collections.unmodifiableList(Arrays.asList("457239017", "457239018", "457239019"));

    /** id, first_name, last_name, sex of each friend. */
    static final Object[][] FRIENDS = {
            {210000011, "Иван", "Петров", 2}, {210000012, "Анна", "Козлова", 1}, {210000013, "Максим", "Орлов", 2}};
    /** id, name, screen_name, type of each group. */
    static final Object[][] GROUPS = {
            {30000001, "Альпинизм и скалолазание", "climbing_club", "group"},
            {30000002, "Кофейня на углу", "corner_coffee", "page"},
            {30000003, "Клуб старого кино", "old_cinema", "group"}};
    private static final long[] PHOTO_DATES = {1471176000L, 1519997400L, 1592729100L};
    /** VK's uncropped copies up to 604 px: type and longest side. */
    private static final Object[][] SIZES = {{"s", 75}, {"m", 130}, {"x", 604}};

    private final SocialStandIn standIn;

    VkApi(SocialStandIn standIn) {
        this.standIn = standIn;
    }

    void handle(SocialStandIn.Call call) throws IOException {
        if (!call.path.startsWith("/method/")) {
            call.send(404, "text/plain", "not found");
            return;
        }
        String method = call.path.substring("/method/".length());
        if (!TOKEN.equals(call.param("access_token"))) {
            error(call, method, 5, "User authorization failed: invalid access_token (4).");
            return;
        }
        Object response;
        switch (method) {
            case "users.get":
                response = list(user(call.param("fields")));
                break;
            case "friends.get":
                response = friends(call.param("fields"));
                break;
            case "groups.get":
                response = groups("1".equals(call.param("extended")));
                break;
            case "photos.getProfile":
                response = photos(call);
                break;
            case "photos.getAlbums":
                response = albums(call);
                break;
            case "photos.get": {
                String album = call.param("album_id");
                if (!"profile".equals(album) && !PROFILE_ALBUM_ID.equals(album)) {
                    error(call, method, 100, "One of the parameters specified was missing or invalid: album_id is invalid");
                    return;
                }
                response = photos(call);
                break;
            }
            case "stats.trackVisitor":
                response = 1;
                break;
            default:
                error(call, method, 3, "Unknown method passed");
                return;
        }
        call.sendJson(200, obj("response", response));
    }

    private Map<String, Object> user(String fields) {
        Map<String, Object> u = obj("id", Long.parseLong(USER_ID), "first_name", FIRST_NAME, "last_name", LAST_NAME);
        for (String f : split(fields)) {
            switch (f) {
                case "nickname": u.put(f, ""); break;
                case "sex": u.put(f, SEX); break;
                case "bdate": u.put(f, BDATE); break;
                case "about": u.put(f, ABOUT); break;
                case "photo_100": u.put(f, photoUrl(PHOTO_IDS.size() - 1, 100, 100)); break;
                case "photo_200": u.put(f, photoUrl(PHOTO_IDS.size() - 1, 200, 200)); break;
                default:
            }
        }
        return u;
    }

    private Map<String, Object> friends(String fields) {
        List<String> asked = split(fields);
        List<Object> items = new ArrayList<>();
        for (Object[] f : FRIENDS) {
            if (asked.isEmpty()) {
                items.add(f[0]);
                continue;
            }
            Map<String, Object> u = obj("id", f[0], "first_name", f[1], "last_name", f[2]);
            if (asked.contains("sex")) u.put("sex", f[3]);
            if (asked.contains("photo_100")) u.put("photo_100", standIn.photoUrl(HOST, "vk-friend-" + f[0], 100, 100));
            if (asked.contains("photo_200")) u.put("photo_200", standIn.photoUrl(HOST, "vk-friend-" + f[0], 200, 200));
            u.put("online", 0);
            items.add(u);
        }
        return obj("count", FRIENDS.length, "items", items);
    }

    private Map<String, Object> groups(boolean extended) {
        List<Object> items = new ArrayList<>();
        for (Object[] g : GROUPS) {
            if (!extended) {
                items.add(g[0]);
                continue;
            }
            String name = "vk-group-" + g[0];
            items.add(obj("id", g[0], "name", g[1], "screen_name", g[2], "is_closed", 0, "type", g[3],
                    "photo_50", standIn.photoUrl(HOST, name, 50, 50), "photo_100", standIn.photoUrl(HOST, name, 100, 100),
                    "photo_200", standIn.photoUrl(HOST, name, 200, 200)));
        }
        return obj("count", GROUPS.length, "items", items);
    }

    /** photos.getProfile and photos.get of the profile album: rev, count, offset, photo_sizes. */
    private Map<String, Object> photos(SocialStandIn.Call call) {
        boolean sizes = "1".equals(call.param("photo_sizes"));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < PHOTO_IDS.size(); i++) order.add(i);
        if ("1".equals(call.param("rev"))) Collections.reverse(order);
        int offset = number(call.param("offset"), 0);
        int count = number(call.param("count"), 50);
        List<Object> items = new ArrayList<>();
        for (int k = offset; k < order.size() && items.size() < count; k++) items.add(photo(order.get(k), sizes));
        return obj("count", PHOTO_IDS.size(), "items", items);
    }

    private Map<String, Object> photo(int i, boolean withSizes) {
        Map<String, Object> p = obj("id", Long.parseLong(PHOTO_IDS.get(i)), "album_id", Integer.parseInt(PROFILE_ALBUM_ID),
                "owner_id", Long.parseLong(USER_ID));
        if (withSizes) {
            p.put("sizes", sizes(i));
        } else {
            for (Object[] s : SIZES) p.put("photo_" + s[1], photoUrl(i, (Integer) s[1], (Integer) s[1]));
            p.put("width", 604);
            p.put("height", 604);
        }
        p.put("text", "");
        p.put("date", PHOTO_DATES[i]);
        return p;
    }

    private List<Object> sizes(int i) {
        List<Object> out = new ArrayList<>();
        for (Object[] s : SIZES) {
            int side = (Integer) s[1];
            out.add(obj("src", photoUrl(i, side, side), "width", side, "height", side, "type", s[0]));
        }
        return out;
    }

    private Map<String, Object> albums(SocialStandIn.Call call) {
        List<Object> items = new ArrayList<>();
        if ("1".equals(call.param("need_system"))) {
            int cover = PHOTO_IDS.size() - 1;
            Map<String, Object> a = obj("id", Integer.parseInt(PROFILE_ALBUM_ID), "thumb_id", Long.parseLong(PHOTO_IDS.get(cover)),
                    "owner_id", Long.parseLong(USER_ID),
                    "title", "ru".equals(call.param("lang")) ? "Фотографии со страницы" : "Profile pictures",
                    "description", "", "size", PHOTO_IDS.size());
            if ("1".equals(call.param("need_covers"))) {
                a.put("thumb_src", photoUrl(cover, 130, 130));
                if ("1".equals(call.param("photo_sizes"))) a.put("sizes", sizes(cover));
            }
            items.add(a);
        }
        return obj("count", items.size(), "items", items);
    }

    private String photoUrl(int photo, int width, int height) {
        return standIn.photoUrl(HOST, "vk-" + PHOTO_IDS.get(photo), width, height);
    }

    private static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void error(SocialStandIn.Call call, String method, int code, String message) throws IOException {
        List<Object> params = new ArrayList<>();
        params.add(obj("key", "oauth", "value", "1"));
        params.add(obj("key", "method", "value", method));
        for (Map.Entry<String, String> e : call.params.entrySet()) {
            if (!e.getKey().equals("access_token")) params.add(obj("key", e.getKey(), "value", e.getValue()));
        }
        call.sendJson(200, obj("error", obj("error_code", code, "error_msg", message, "request_params", params)));
    }
}
