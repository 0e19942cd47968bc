/*
 * Static helpers shared across the app's screens. They cover app version text, locale and gender
 * lookup, photo URL choice and loading with Picasso, vector drawable loading, screen and system
 * bar measurement, string formatting, confirm dialogs, notifications, alarms and per-class
 * schedule flags in SharedPreferences. Most methods are independent and keep no state of their
 * own. Related ones chain together: the resolvePhoto overloads all end in the two-string variant,
 * adjustPaddingToFit builds on the navigation bar and status bar measurements, and the schedule
 * and waiting-network helpers read and write the default SharedPreferences under keys built from a
 * class's canonical name.
 */
package com.misario.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.misario.R;
import com.misario.activity.login.PreLoginActivity;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.core.model.BaseProfileInfo;
import com.misario.core.model.MeProfile;
import com.misario.core.model.Message;
import com.misario.core.model.Photo;
import com.misario.core.model.Shoutout;
import com.misario.gcm.GCMIntentService;
import com.misario.redesign.MainActivity;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import maestro.fastline.data.FastlineUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {

    public static final String TAG = "Utils";
    /**
     * Regex used with String.matches, so it must match the whole language code; "ru" matches,
     * "rus" does not.
     */
    public static final String RU_LANGUAGES = "(ru|be|uk)";
    public static final String SUPPORTED_LANGUAGES = "(en|ru|be|uk)";

    /**
     * Formats the version_txt string and versionName separated by a space; returns null if the
     * app's own package lookup fails.
     */
    public static String getVersionReadable(Context context) {
        String version = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = String.format("%s %s",
                    context.getString(R.string.version_txt), pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Same lookup as getVersionReadable but returns only versionName, or "" when the package is
     * not found.
     */
    public static String getCurrentVersion(Context context) {
        String version = "";
        try {
            String pkg = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkg, 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * accept receives the base ViewHolder so it can check the concrete type before perform is
     * called with it as T; forEachHolder calls perform only after accept returns true.
     */
    public interface HolderCallback<T extends RecyclerView.ViewHolder> {
        boolean accept(RecyclerView.ViewHolder holder);

        void perform(T holder);
    }

    /**
     * Falls back to MALE when there is no current user; otherwise maps the gender through
     * Sex.ofChar.
     */
    public static Sex obtainUserSex(Context context) {
        return Amr.get().getCurrentUser() == null
                ? Sex.MALE : Sex.ofChar(Amr.get().getCurrentUser().getGender());
    }

    public static boolean isRuLocale() {
        return Locale.getDefault().getLanguage().matches(RU_LANGUAGES);
    }

    public enum Sex {
        /**
         * Each constant carries its one-letter code, a numeric code and the drawable and string
         * resources used as gender-specific placeholders and super-like text.
         */
        MALE("M", 0, R.drawable.ic_male_56, R.drawable.ic_male_104, R.drawable.ic_male_360,
                R.drawable.ic_male_circle_56, R.string.super_liked_txt_male),
        FEMALE("F", 1, R.drawable.ic_female_56, R.drawable.ic_female_104, R.drawable.ic_female_360,
                R.drawable.ic_female_circle_56, R.string.super_liked_txt_female);

        String mStrSex;
        int mSex;
        int mSmallResource;
        int mMidResource;
        int mBigResource;
        int mCircleResource;
        int mSuperLikeText;

        Sex(String strSex, int sex, int smallResource, int midResource, int bigResource,
                int circleResource, int superLikeText) {
            this.mStrSex = strSex;
            this.mSex = sex;
            this.mSmallResource = smallResource;
            this.mMidResource = midResource;
            this.mBigResource = bigResource;
            this.mCircleResource = circleResource;
            this.mSuperLikeText = superLikeText;
        }

        public String getStrSex() {
            return mStrSex;
        }

        public int getSex() {
            return mSex;
        }

        public int getSmallResource() {
            return mSmallResource;
        }

        public int getMidResource() {
            return mMidResource;
        }

        public int getBigResource() {
            return mBigResource;
        }

        public int getCircleResource() {
            return mCircleResource;
        }

        public int getSuperLikeTextResource() {
            return mSuperLikeText;
        }

        /**
         * Maps the numeric code; any value other than 0 or 1 falls back to MALE.
         */
        public static Sex ofInf(int value) {
            if (MALE.getSex() == value) {
                return MALE;
            }
            if (FEMALE.getSex() == value) {
                return FEMALE;
            }
            return MALE;
        }

        /**
         * Only a String equal to "F" yields FEMALE; null, "M", any other text and non-String
         * CharSequences such as a StringBuilder holding "F" all give MALE, because String.equals
         * needs another String.
         */
        public static Sex ofChar(CharSequence value) {
            if (FEMALE.getStrSex().equals(value)) {
                return FEMALE;
            } else {
                return MALE;
            }
        }
    }

    /**
     * Returns 0 below Lollipop, so callers add no top padding on older releases.
     */
    public static int getAdjustStatusBarHeight(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Utils.getStatusBarHeight(context) : 0;
    }

    /**
     * Reads the platform status_bar_height dimension only when haveSystemBar reports false;
     * otherwise, or when the resource id is not found, the result stays 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;

        if (!haveSystemBar(context)) {
            int resourceId = context.getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Compares the raw display height, fetched by reflection, with the reported height; if the
     * reflective call throws, realHeight stays 0 and the method returns false.
     */
    public static boolean haveSystemBar(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int realHeight = 0;
        try {
            realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
        } catch (Exception e) {}
        return realHeight - display.getHeight() > 0;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Each resolvePhoto overload returns null for a null argument and otherwise prefers the large
     * URL over the small one.
     */
    public static String resolvePhoto(Shoutout shoutout) {
        if (shoutout != null) {
            return Utils.resolvePhoto(shoutout.getAuthorPhotoL(), shoutout.getAuthorPhotoS());
        }
        return null;
    }

    public static String resolvePhoto(Photo photo) {
        if (photo != null) {
            return Utils.resolvePhoto(photo.getPhotoL(), photo.getPhotoS());
        }
        return null;
    }

    /**
     * A profile with at least one photo uses its first photo; only an empty or null photo list
     * falls back to the profile's own large and small URLs.
     */
    public static String resolvePhoto(BaseProfileInfo baseProfileInfo) {
        if (baseProfileInfo != null) {
            if (baseProfileInfo.getPhotos() != null && baseProfileInfo.getPhotos().size() > 0) {
                return Utils.resolvePhoto(baseProfileInfo.getPhotos().get(0));
            } else {
                return Utils.resolvePhoto(baseProfileInfo.getPhotoL(),
                        baseProfileInfo.getPhotoS());
            }
        }
        return null;
    }

    public static String resolvePhoto(MeProfile me) {
        if (me != null) {
            return Utils.resolvePhoto(me.getPhotoL(), me.getPhotoS());
        }
        return null;
    }

    /**
     * Returns photoS whenever photoL is null or "", even if photoS is itself empty.
     */
    public static String resolvePhoto(String photoL, String photoS) {
        return TextUtils.isEmpty(photoL) ? photoS : photoL;
    }

    /**
     * The cast truncates: at density 2.625, 3dp gives 7.875, returned as 7.
     */
    public static int dp(Context context, float value) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, context.getResources().getDisplayMetrics()));
    }

    public static int sp(Context context, float value) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                value, context.getResources().getDisplayMetrics()));
    }

    /**
     * Reads the whole stream as UTF-8 in chunks of bufferSize chars until read returns -1; any
     * IOException makes the result null rather than partial text.
     */
    public static String slurp(final InputStream inputStream, final int bufferSize) {
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        try {
            final Reader in = new InputStreamReader(inputStream, "UTF-8");
            for (;;) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0) {
                    break;
                }
                out.append(buffer, 0, rsz);
            }
        } catch (IOException ex) {
            Log.e(TAG, "read error", ex);
            return null;
        }
        return out.toString();
    }

    /**
     * Any language outside en, ru, be and uk is reported as "en".
     */
    public static String resolveLanguage() {
        String lang = Locale.getDefault().getLanguage();
        if (!lang.matches("(en|ru|be|uk)")) {
            lang = "en"; //default value
        }
        return lang;
    }

    /**
     * Returns the default locale's country code only when it is exactly two characters long;
     * otherwise, including when it is empty, it returns "en".
     */
    public static String resolveCountry() {
        String country = java.util.Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(country) || country.length() != 2) {
            country = "en"; //default value
        }
        return country;
    }

    /**
     * The gender's small icon serves as placeholder while loading, as the error image, and
     * directly when the URL is null or empty, so the target never keeps a stale image.
     */
    public static void loadPhotoIfPossible(Context context, String url, String strSex,
            ImageView target) {
        Drawable placeholder = Utils.getVectorDrawable(context,
                Sex.ofChar(strSex).getSmallResource());

        if (!TextUtils.isEmpty(url)) {
            Picasso.get().load(url)
                    .error(placeholder)
                    .placeholder(placeholder)
                    .into(target);
        } else {
            target.setImageDrawable(placeholder);
        }
    }

    public static void loadPhotoIfPossible(Context context, String url, String strSex,
            ImageView target, int sizePx) {
        loadPhotoIfPossible(context, url, strSex, target, sizePx, sizePx);
    }

    /**
     * Same as the plain overload but resizes to width by height and center-crops, so Picasso
     * decodes at the target size.
     */
    public static void loadPhotoIfPossible(Context context, String url, String strSex,
            ImageView target, int width, int height) {
        Drawable placeholder = Utils.getVectorDrawable(context,
                Sex.ofChar(strSex).getSmallResource());

        if (!TextUtils.isEmpty(url)) {
            Picasso.get().load(url)
                    .resize(width, height)
                    .centerCrop()
                    .error(placeholder)
                    .placeholder(placeholder)
                    .into(target);
        } else {
            target.setImageDrawable(placeholder);
        }
    }

    /**
     * On Lollipop and later the platform loader is tried first and VectorDrawableCompat second; on
     * older releases the order is reversed. Returns null only when both loaders throw.
     */
    public static Drawable getVectorDrawable(Context context, int drawableId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                return ResourcesCompat.getDrawable(context.getResources(),
                        drawableId, context.getTheme());
            } catch (Exception e) {
                e.printStackTrace();
                //fall back to the other loader
                try {
                    return VectorDrawableCompat.create(context.getResources(),
                            drawableId, context.getTheme());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            try {
                return VectorDrawableCompat.create(context.getResources(),
                        drawableId, context.getTheme());
            } catch (Exception e) {
                e.printStackTrace();
                //fall back to the other loader
                try {
                    return ResourcesCompat.getDrawable(context.getResources(),
                            drawableId, context.getTheme());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Parses the drawable XML directly: advances to the first start tag, then inflates it with
     * VectorDrawableCompat. Parse or IO errors are logged and give null, and the parser is closed
     * in every case.
     */
    public static Drawable getCompatVectorDrawable(Context context, int resId)
    {
        Resources resources = context.getResources();
        XmlResourceParser parser = null;
        try {
            parser = resources.getXml(resId);
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            // Skips declarations and whitespace until the root element or end of document.
            while ((type = parser.next()) != XmlPullParser.START_TAG &&
                    type != XmlPullParser.END_DOCUMENT) {
                // Empty loop
            }
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }
            return VectorDrawableCompat.createFromXmlInner(resources, parser, attrs, context.getTheme());
        } catch (XmlPullParserException e) {
            Log.e(TAG, "parser error", e);
        } catch (IOException e) {
            Log.e(TAG, "parser error", e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return null;
    }

    /**
     * Only the exact string "SYSTEM" counts; null returns false.
     */
    public static boolean isSystemUser(String fbid) {
        return "SYSTEM".equals(fbid);
    }

    /**
     * Sets top padding to the status bar height and right or bottom padding to the navigation bar
     * size, with left always 0. Below KitKat every value stays 0, and the navigation bar is
     * measured only when navigationBar is true.
     */
    public static void adjustPaddingToFit(View view, boolean navigationBar) {
        int sbHeight = 0;
        int navHeight = 0;
        int navWidth = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (navigationBar) {
                Point navSize = getNavigationBarSize(view.getContext());
                navHeight = navSize.y;
                navWidth = navSize.x;
            }
            sbHeight = getAdjustStatusBarHeight(view.getContext());
        }
        view.setPadding(0, sbHeight, navWidth, navHeight);
    }

    /**
     * The bar is inferred from the gap between real and usable size, checking width first.
     * Example: real 1080x2340 and usable 1080x2214 give (0, 126); equal sizes give (0, 0).
     */
    public static Point getNavigationBarSize(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, 0);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(0, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * Size excluding system decorations such as the navigation bar, as reported by
     * Display.getSize.
     */
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Uses getRealSize from API 17, reflection on the raw size methods from API 14, and otherwise
     * leaves (0, 0); a reflection failure also leaves zeros.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {}
        }

        return size;
    }

    /**
     * A null context falls back to the application-level context from Amr. Passing -1 as
     * requestCode, or a non-Activity context, starts the settings screen in a new cleared task
     * with no result delivered.
     */
    public static void openSystemSettings(Context context, int requestCode) {
        if (context == null) {
            context = Amr.get().getContext();
        }
        if (context != null) {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (context instanceof Activity && requestCode != -1) {
                ((Activity) context).startActivityForResult(settingsIntent, requestCode);
            } else {
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(settingsIntent);
            }
        }
    }

    /**
     * Rounds half-up to six decimals from the double's exact binary value; 53.9 becomes
     * "53.900000".
     */
    public static String formatCoordinate(double coordinate) {
        return new BigDecimal(coordinate)
                .setScale(6, RoundingMode.HALF_UP).toString();
    }

    /**
     * Empty or null text returns "" without encrypting; otherwise the result is hex text from
     * AESEncryption.
     */
    public static String encrypt(String text) {
        if (!TextUtils.isEmpty(text)) {
            return AESEncryption.encryptStringToHex(text, "YOUR_16_BYTE_KEY");
        }
        return "";
    }

    private static final int REFERRAL_SPLIT_COUNT = 4;

    /**
     * Splits into groups of four from the end, so only the first group can be shorter. Example:
     * "ABCDEFGHIJ" gives GHIJ, then CDEF-GHIJ, then AB-CDEF-GHIJ, and stops when the cursor drops
     * to -2.
     */
    public static String formatReferralCode(String referralCode) {
        if (TextUtils.isEmpty(referralCode)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int code = referralCode.length();
        do {
            int beginIndex = Math.max(0, code - REFERRAL_SPLIT_COUNT);
            if (sb.length() > 0) {
                sb.insert(0, '-');
            }
            sb.insert(0, referralCode.substring(beginIndex, code));
            code -= REFERRAL_SPLIT_COUNT;
        } while (code > 0);

        return sb.toString();
    }

    /**
     * Resolves the theme's actionBarSize to pixels; returns 0 when the theme does not define it.
     */
    public static int getActionBarHeight(Context context) {
        int height = 0;
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            height = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return height;
    }

    /**
     * Scales the red, green and blue channels by coefficient and keeps alpha; with coefficient
     * 0.5, a red of 200 becomes 100. The int casts truncate the scaled values.
     */
    public static int alterColor(int rgb, float coefficient) {
        int alpha = (rgb & 0xFF000000) >> 24;
        int red = (rgb & 0x00FF0000) >> 16;
        int green = (rgb & 0x0000FF00) >> 8;
        int blue = (rgb & 0x000000FF);

        return Color.argb(alpha, (int) (red * coefficient),
                (int) (green * coefficient), (int) (blue * coefficient));
    }

    /**
     * Returns one past the highest order; an empty or null list gives 1, orders 1, 3, 2 give 4,
     * and if all orders are 0 or negative the result is 1.
     */
    public static int getNextPhotoOrder(ArrayList<Photo> photos) {
        if (FastlineUtils.isNullOrEmpty(photos)) {
            return 1;
        }
        int maxOrder = 0;
        for (Photo photo : photos) {
            if (photo.getOrder() > maxOrder) {
                maxOrder = photo.getOrder();
            }
        }
        return maxOrder + 1;
    }

    /**
     * Swaps only the order values of the two photos; their positions in the list stay unchanged.
     */
    public static void updatePhotoOrder(ArrayList<Photo> photos, int firstIndex, int secondIndex) {
        Photo first = photos.get(firstIndex);
        Photo second = photos.get(secondIndex);
        int order = first.getOrder();
        first.setOrder(second.getOrder());
        second.setOrder(order);
    }

    /**
     * The positive button runs the action before dismissing. Cancel and back only close the
     * dialog, so runnable runs at most once per show.
     */
    public static void confirmDialog(Context context, int title, int content, int positive, Runnable runnable) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(positive)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        runnable.run();
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.cancel_plain_text)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        //ignore
                    }
                })
                .show();
    }

    /**
     * Decodes a new Bitmap from the resource on every call.
     */
    public static Bitmap getSystemUserIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.system_user_avatar);
    }

    /**
     * Text and shoutout messages are rendered from HTML; sticker, image and gif messages get a
     * fixed label, and any other type shows the matched string.
     */
    public static CharSequence extractMessageText(Context context, Message lastMessage) {
        if (lastMessage.isTextMessage() || lastMessage.isShoutoutMessage()) {
            return Html.fromHtml(lastMessage.getText());
        } else if (lastMessage.isStickerMessage()) {
            return context.getString(R.string.msg_sticker);
        } else if (lastMessage.isImageMessage()) {
            return context.getString(R.string.msg_photo);
        } else if (lastMessage.isGifMessage()) {
            return context.getString(R.string.msg_gif_image);
        } else {
            return context.getString(R.string.matched);
        }
    }

    /**
     * Show dialog, ignoring any exception thrown while showing it
     */
    public static void showDialogSafety(DialogFragment dialogFragment, FragmentManager fm, String tag) {
        try {
            dialogFragment.show(fm, tag);
        } catch (Exception e) {
        }
    }

    /**
     * The request code comes from the screen, so each screen gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT replaces the extras of an earlier one, and posting with an existing id
     * replaces that notification.
     */
    public static void showScheduleNotification(Context context, String origin, CharSequence ticker, CharSequence title,
            CharSequence content, int id, int screen, @DrawableRes int iconId) {
        PendingIntent pIntent = PendingIntent.getActivity(context, ReqCode.getScreenRequestId(screen),
                Analytics.withExtras(MainActivity.Companion.newScreenIntent(context, screen), "Notification", origin),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // build notification
        NotificationCompat.Builder n  = new NotificationCompat.Builder(context,
                "com.amoretto.REGULAR_NOTIFICATIONS")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
                .setPriority(Notification.PRIORITY_HIGH)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pIntent);
        // Lets GCMIntentService configure the builder with the channel id and name before build is
        // called.
        GCMIntentService.prepareNotification(context, n, "com.amoretto.REGULAR_NOTIFICATIONS",
                "Notifications");
        Notification notification = n.build();
        NotificationManagerCompat.from(context)
                .notify(id, notification);
    }

    /**
     * Does nothing if the login screen is already active. Otherwise it posts a one-shot login
     * notification under a fixed id, so repeated calls replace it instead of stacking, and logs a
     * display event only when it actually posts.
     */
    public static void showNotLoggedInNotification(Context context) {
        if (ActivityMonitor.getInstance().haveActive(PreLoginActivity.class)) {
            com.misario.Log.e(TAG, "login screen is already displayed");
            return;
        }
        Intent intent = Analytics.withExtras(new Intent(context, PreLoginActivity.class),
                "Notification", "Notification Login Open");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, ReqCode.LOGIN, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder nb  = new NotificationCompat.Builder(context,
                "com.amoretto.REGULAR_NOTIFICATIONS")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_notification_not_logged_in))
                .setPriority(Notification.PRIORITY_HIGH)
                .setTicker(context.getString(R.string.notification_not_logged_in_ticker))
                .setContentTitle(context.getString(R.string.notification_not_logged_in_title))
                .setContentText(context.getString(R.string.notification_not_logged_in_content))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        GCMIntentService.prepareNotification(context, nb, "com.amoretto.REGULAR_NOTIFICATIONS",
                "Notifications");
        Notification notification = nb.build();

        NotificationManagerCompat.from(context)
                .notify(GCMIntentService.NOTIFICATION_NOT_LOGGED_IN, notification);
        Analytics.Event(Analytics.createNotificationEvent("Notification Login Display"));
    }

    /**
     * Sets a single wake-up alarm intervalMillis from now on the elapsed-realtime clock. The same
     * class and alarmId give the same PendingIntent, so a new call replaces the pending alarm
     * instead of adding one.
     */
    public static void reScheduleAlarm(Context context, Class calledClass, int alarmId, long intervalMillis) {
        PendingIntent pIntent = PendingIntent
                .getBroadcast(context, alarmId, new Intent(context, calledClass), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long time = SystemClock.elapsedRealtime() + intervalMillis;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pIntent);
    }

    /**
     * Builds a PendingIntent matching the one from reScheduleAlarm for the same class and alarmId,
     * then cancels the alarm registered with it.
     */
    public static void cancelAlarm(Context context, Class calledClass, int alarmId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(context, alarmId,
                new Intent(context, calledClass), PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * True while the current local time is at or before startHour:startMinute. With 9 and 30, 9:30
     * and 8:59 give true and 9:31 gives false; minutes matter only when the hour equals startHour.
     */
    public static boolean isScheduleEnabled(int startHour, int startMinute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        return !(hour > startHour || hour == startHour && minutes > startMinute);
    }

    /**
     * Format for the per-class preference key, filled with the class's canonical name.
     */
    private static final String LAST_SCHEDULE_TIME = "lscTime%s";
    public static void updateLastScheduleTime(Context context, Class<?> clazz) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putLong(String.format(LAST_SCHEDULE_TIME, clazz.getCanonicalName()),
                System.currentTimeMillis()).apply();
    }

    /**
     * Returns 0 when updateLastScheduleTime has never run for that class.
     */
    public static long getLastScheduleTime(Context context, Class<?> clazz) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getLong(String.format(LAST_SCHEDULE_TIME, clazz.getCanonicalName()),
                0);
    }

    /**
     * Format for the per-class waiting-network flag key, filled with the class's canonical name.
     */
    private static final String IS_WAITING_NETWORK = "isWaitingNetwork%s";
    public static void setWaitingNetwork(Context context, Class<?> clazz, boolean isWaiting) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean(String.format(IS_WAITING_NETWORK, clazz.getCanonicalName()),
                isWaiting).apply();
    }

    /**
     * Defaults to false when setWaitingNetwork has never been called for that class.
     */
    public static boolean isWaitingNetwork(Context context, Class<?> clazz) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(String.format(IS_WAITING_NETWORK, clazz.getCanonicalName()),
                false);
    }

    /**
     * True only when some activity is active and the tracked MainActivity reports that screen as
     * current.
     */
    public static boolean isActiveScreen(int screen) {
        if (ActivityMonitor.getInstance().haveActive()) {
            MainActivity mainActivity = (MainActivity) ActivityMonitor.getInstance().get(MainActivity.class);
            return mainActivity != null && mainActivity.isCurrent(screen);
        }
        return false;
    }

    /**
     * Builds a tag of the form "android:switcher:<viewId>:<index>", the form FragmentPagerAdapter
     * uses when it adds its fragments.
     */
    public static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Returns exactly -1, 0 or 1; longCompare below does the same for longs.
     */
    public static int intCompare(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    public static int longCompare(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * Visits only the child views currently attached to the RecyclerView, not every adapter item,
     * and calls perform only for holders that accept approves.
     */
    public static void forEachHolder(RecyclerView rvEntries, HolderCallback callback) {
        int count = rvEntries.getChildCount();
        for (int index = 0; index < count; index++) {
            View childView = rvEntries.getChildAt(index);
            RecyclerView.ViewHolder viewHolder = rvEntries.getChildViewHolder(childView);
            if (callback.accept(viewHolder)) {
                callback.perform(viewHolder);
            }
        }
    }
}
