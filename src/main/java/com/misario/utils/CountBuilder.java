/*
 * Picks plural-form string resources and builds count, distance and countdown text.
 * unreadMessageOf and creditsOf choose between three forms when the default locale language is
 * Ukrainian, Russian or Belarusian, and between two forms otherwise. CountHolder picks one of
 * three resources by count, and holders exist for weeks, days, hours and photos. The distance
 * methods read the measure unit from the current user's settings through Amr, fall back to
 * kilometres, and convert to miles by dividing by 1.6. getTickTime splits a number of seconds into
 * days, hours, minutes and seconds for a timer label.
 */
package com.misario.utils;

import android.content.Context;
import android.text.TextUtils;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.model.MeProfile;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CountBuilder {

    private static final CountHolder WEEKS_HOLDER = new CountHolder(R.string.week_string_1, R.string.week_string_2, R.string.week_string_3);
    private static final CountHolder DAYS_HOLDER =
            new CountHolder(R.string.day_string_1, R.string.day_string_2, R.string.day_string_3);
    private static final CountHolder HOURS_HOLDER = new CountHolder(R.string.hour_string_1, R.string.hour_string_2, R.string.hour_string_3);

    public static final CountHolder PHOTOS_HOLDER =
            new CountHolder(R.string.photo_string_1, R.string.photo_string_2, R.string.photo_string_3);

    public static final String MEASURE_KM = "KM";
    public static final String MEASURE_MILE = "MI";

    public static int unreadMessageOf(int count) {
        String currentLanguage = Locale.getDefault().getLanguage().toLowerCase();
        // LANGUAGE_RU is itself an alternation, so the pattern is en|uk|ru|be. Any other language
        // is treated as English; for example, de becomes en.
        if (!currentLanguage.matches(LANGUAGE_EN + "|" + LANGUAGE_RU)) {
            currentLanguage = LANGUAGE_EN;
        }

        boolean isRussian = false;
        if (currentLanguage.matches(LANGUAGE_RU)) {
            isRussian = true;
        }

        // These languages get three forms: 1 gives single, 2 to 4 give much, and every other count
        // gives much_much. For example, 3 gives much while 0, 7 and 22 give much_much.
        if (isRussian) {
            if (count == 1) {
                return R.string.message_count_single;
            } else if (count >= 2 && count <= 4) {
                return R.string.message_count_much;
            } else {
                return R.string.message_count_much_much;
            }
        } else {
            // Other languages get two forms: only exactly 1 is singular, so 0 and negatives take
            // the plural.
            if (count == 1) {
                return R.string.message_count_single;
            } else {
                return R.string.message_count_much_much;
            }
        }
    }

    public static String creditsOf(Context context, int count) {
        int resource = creditsOf(count);
        // Formats the count, a space and the resolved word; for example, 5 is followed by the
        // credit_much_much string.
        return String.format("%d %s", count, context.getString(resource));
    }

    /**
     * Uses the same language and count rules as unreadMessageOf, with the credit resources.
     */
    public static int creditsOf(int count) {
        String currentLanguage = Locale.getDefault().getLanguage().toLowerCase();
        if (!currentLanguage.matches(LANGUAGE_EN + "|" + LANGUAGE_RU)) {
            currentLanguage = LANGUAGE_EN;
        }

        boolean isRussian = false;
        if (currentLanguage.matches(LANGUAGE_RU)) {
            isRussian = true;
        }

        if (isRussian) {
            if (count == 1) {
                return R.string.credit_single;
            } else if (count >= 2 && count <= 4) {
                return R.string.credit_much;
            } else {
                return R.string.credit_much_much;
            }
        } else {
            if (count == 1) {
                return R.string.credit_single;
            } else {
                return R.string.credit_much_much;
            }
        }
    }

    public static String distanceFrom(int distance, boolean showHowFar) {
        MeProfile me = Amr.get().getCurrentUser();
        // Falls back to MEASURE_KM when there is no current user, no settings, or an empty
        // measure.
        if (me != null && me.getSettings() != null && !TextUtils.isEmpty(me.getSettings().getDistanceMeasure())) {
            return distanceFrom(me.getSettings().getDistanceMeasure(), distance, showHowFar);
        } else {
            return distanceFrom(MEASURE_KM, distance, showHowFar);
        }
    }

    public static String distanceFrom(String measure, int distance, boolean showHowFar) {
        // A distance of -1 gives an empty string.
        if (distance == -1) {
            return "";
        }
        Context context = Amr.get().getContext();
        if (MEASURE_MILE.equalsIgnoreCase(measure)) {
            //convert to mile
            //1 mile = 1.6 km
            int mile = (int) (distance / 1.6f);
            // The mile value is truncated to an integer. For example, 3 km gives 1.875, which
            // becomes 1 and so takes the less-than text, and 8 km gives 5 miles. This branch
            // returns before showHowFar is read.
            if (mile <= 1) {
                return context.getString(R.string.less_than_distance_in_miles);
            } else if (PrettyFormat.inRange(mile, 10, 20)
                    || PrettyFormat.inRange(mile, 5, 9)) {
                // Counts that PrettyFormat.inRange places in 10–20 or 5–9 take the much_much word
                // and the rest take much. For example, 12 uses mile_much_much, while 3 and 25 use
                // mile_much.
                return mile + " " + context.getString(R.string.mile_much_much) + " " + context.getString(R.string.away_plain_text);
            } else {
                return mile + " " + context.getString(R.string.mile_much) + " " + context.getString(R.string.away_plain_text);
            }
        }

        // The distance is taken as kilometres. Any value up to 1, zero included, gives the
        // less-than text, and showHowFar only chooses its full or short form.
        if (distance <= 1) {
            return context.getString(showHowFar ? R.string.less_than_distance_in_kms_full : R.string.less_than_distance_in_kms);
        } else if (PrettyFormat.inRange(distance, 10, 20)
                || PrettyFormat.inRange(distance, 5, 9)) {
            return distance + " " + context.getString(R.string.km_much_much) + " " + context.getString(R.string.away_plain_text);
        } else {
            return distance + " " + context.getString(R.string.km_much) + " " + context.getString(R.string.away_plain_text);
        }
    }

    public static String distance(int distance) {
        MeProfile me = Amr.get().getCurrentUser();
        // Uses the same user-setting lookup and KM fallback as distanceFrom.
        if (me != null && me.getSettings() != null && !TextUtils.isEmpty(me.getSettings().getDistanceMeasure())) {
            return distance(me.getSettings().getDistanceMeasure(), distance);
        } else {
            return distance(MEASURE_KM, distance);
        }
    }

    public static String distance(String measure, int distance) {
        String result = "";
        if (distance == -1) {
            return "";
        }
        Context context = Amr.get().getContext();
        if (MEASURE_MILE.equalsIgnoreCase(measure)) {
            //convert to mile
            //1 mile = 1.6 km
            int mile = (int) (distance / 1.6f);
            // Unlike distanceFrom, 0 and 1 are printed as numbers. 1 takes the singular word, and
            // 0 takes the same word as counts in the 5–9 and 10–20 ranges; for example, 2 km gives
            // "2 " followed by km_much.
            if (mile == 1) {
                result = mile + " " + context.getString(R.string.mile_single);
            } else if (mile == 0 || PrettyFormat.inRange(mile, 10, 20)
                    || PrettyFormat.inRange(mile, 5, 9)) {
                result = mile + " " + context.getString(R.string.mile_much_much);
            } else {
                result = mile + " " + context.getString(R.string.mile_much);
            }
        } else {
            if (distance == 1) {
                result = distance + " " + context.getString(R.string.km_single);
            } else if (distance == 0 || PrettyFormat.inRange(distance, 10, 20)
                    || PrettyFormat.inRange(distance, 5, 9)) {
                result = distance + " " + context.getString(R.string.km_much_much);
            } else {
                result = distance + " " + context.getString(R.string.km_much);
            }
        }

        return result;
    }

    public static String getTickTime(Context context, long totalTime) {
        // totalTime is in seconds, and each smaller unit is what remains after subtracting the
        // larger ones. For example, 90061 gives 1 day, 1 hour, 1 minute and 1 second.
        long days = TimeUnit.SECONDS.toDays(totalTime);
        final long hours = TimeUnit.SECONDS.toHours(totalTime) - TimeUnit.DAYS.toHours(days);
        final long minutes = TimeUnit.SECONDS.toMinutes(totalTime) - TimeUnit.DAYS.toMinutes(days) -
                TimeUnit.HOURS.toMinutes(hours);
        final long seconds = TimeUnit.SECONDS.toSeconds(totalTime) - TimeUnit.DAYS.toSeconds(days) -
                TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

        long hoursToShow = hours;

        // Exactly one day, 86400 seconds, is shown as 24:00:00 instead of a day label.
        if (days == 1 && hoursToShow == 0 && minutes == 0 && seconds == 0) {
            hoursToShow = 24;
            days = 0;
        }

        // Less than a day shows a zero-padded clock; for example, 3725 seconds gives 01:02:05.
        if (days == 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hoursToShow, minutes, seconds);
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(DAYS_HOLDER.getFormattedString(context, days));
            // With days, at most one smaller unit is appended: hours when non-zero, otherwise
            // minutes when non-zero. Seconds never appear; for example, 2 days and 5 minutes give
            // the day label, then " 5 " and the minute abbreviation.
            if (hoursToShow > 0) {
                stringBuilder.append(" ")
                        .append(HOURS_HOLDER.getFormattedString(context, hoursToShow));
            } else if (minutes > 0) {
                stringBuilder.append(" ")
                        .append(String.valueOf(minutes))
                        .append(" ")
                        .append(context.getString(R.string.minute_3_chars));

            }
            return stringBuilder.toString();
        }
    }

    /**
     * These constants are matched as regular expressions against the lower-cased locale language,
     * so LANGUAGE_RU covers three languages.
     */
    private static final String LANGUAGE_EN = "en";
    private static final String LANGUAGE_RU = "uk|ru|be";

    /**
     * Holds three string resources for one word's forms. The first is for a count of 1, the third
     * for 0 and for counts PrettyFormat.inRange places in 5–9 or 10–20, and the second for
     * everything else.
     */
    public static class CountHolder {
        private int firstResource;
        private int secondResource;
        private int thirdResource;

        public CountHolder(int firstResource, int secondResource, int thirdResource) {
            this.firstResource = firstResource;
            this.secondResource = secondResource;
            this.thirdResource = thirdResource;
        }

        public String getString(Context context, long count) {
            return context.getString(getResource(count));
        }

        public String getFormattedString(Context context, long count) {
            return count + " " + getString(context, count);
        }

        /**
         * For example, 1 gives first, 3 gives second, 12 gives third, 21 gives second and 0 gives
         * third. Negative counts fall to the second.
         */
        public int getResource(long count) {
            if (count == 1) {
                return firstResource;
            } else if (count == 0 || PrettyFormat.inRange(count, 10L, 20L) || PrettyFormat.inRange(count, 5L, 9L)) {
                return thirdResource;
            } else {
                return secondResource;
            }
        }
    }
}
