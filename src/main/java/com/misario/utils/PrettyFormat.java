/*
 * Turns timestamps into display text: clock or date labels for messages, "time ago" phrases,
 * expiry countdowns and plural-aware subscription lengths. Most methods take Unix seconds and
 * multiply by 1000 before comparing with System.currentTimeMillis. A relative phrase is built in
 * two steps: aLotFormat reduces the elapsed time to a unit and a count, and a PrettyHolder chosen
 * per call by getHolder maps that count to a string resource id in the right plural form. Every
 * string is resolved through Amr.get().getContext(), so that context has to exist before any
 * resource-based formatter runs. The expiry helpers all compute time left the same way: the
 * lifetime in seconds, converted to milliseconds, minus the milliseconds elapsed since creation.
 */
package com.misario.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.misario.R;
import com.misario.core.Amr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;

public class PrettyFormat {

	public static final long SECONDS_IN_MINUTE = 60;
	public static final long MINUTES_IN_HOUR = 60;
	public static final long HOURS_IN_DAY = 24;
	public static final long DAYS_IN_WEEK = 7;
	public static final long MILLISECONDS_IN_SECOND = 1000;
	/**
	 * Four weeks, or 28 days, which is 2,419,200,000 ms; thirteen of these, 364 days, serve as a
	 * year in the methods below.
	 */
	private static final long MONTH_IN_MILLIS = 4 * DAYS_IN_WEEK * HOURS_IN_DAY * 1000 * MINUTES_IN_HOUR * SECONDS_IN_MINUTE;
	private static final String SPACE = " ";
	/**
	 * Both holders keep no state of their own, so one shared instance of each serves every call.
	 */
	private static final PrettyHolder RuHolder = new RuPrettyHolder();
	private static final PrettyHolder DefaultHolder = new EnPrettyHolder();

	/**
	 * Built once with the locale in effect when the class loads, so a later change of the default
	 * locale doesn't reach this formatter.
	 */
	private static final SimpleDateFormat headerFormat = new SimpleDateFormat("dd MMMM, yyyy", Locale.getDefault());

	public static String simpleFormat() {
		return null;
	}

	//parse string to date
	public static final Date parseDate(String dateStr, String srcFormat) {
		// The pattern uses the default locale, so any month or day names in srcFormat are matched
		// in that language.
		SimpleDateFormat format = new SimpleDateFormat(srcFormat);
		Date date;
		try {
			date = format.parse(dateStr);
			long timeInMillis = date.getTime();
			// Adds the default zone's raw offset, which excludes daylight saving; in a +3 hour
			// zone that is 10,800,000 ms.
			timeInMillis += TimeZone.getDefault().getRawOffset();
			return new Date(timeInMillis);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A parse failure gives the current time, never null.
		return new Date();
	}

	// xx.yy.zzzz to yyyy-mm-dd
	public static String formatDate(final String crudeDate) {
		// Parsing uses the default locale and output uses Locale.US; if parsing fails, the initial
		// empty newDate is returned.
		SimpleDateFormat actualFormat = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat expectedFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		Date date;
		String newDate = "";
		try {
			date = actualFormat.parse(crudeDate);
			newDate = expectedFormat.format(date);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return newDate;
	}

	public static String formatDate(Date date, String pattern) {
		// The pattern is applied with Locale.US, as the date goes to the server.
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * mesgDate is in Unix seconds. The checks run from narrowest to widest: today gives HH:mm,
	 * under 7 days gives the short weekday, under 364 days gives day and short month, and anything
	 * older gives the system's short date. A time from 20 hours ago that falls on yesterday
	 * therefore shows a weekday. A future time not on today makes diff negative and also takes the
	 * weekday branch.
	 */
	public static String formatMessageDate(final long mesgDate) {
		long diff = (System.currentTimeMillis() - (mesgDate * 1000));
		java.text.DateFormat formatter = null;
		Date date = new Date(mesgDate * 1000);
		if (DateUtils.isToday(mesgDate * 1000)) {
			formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
		} else if (diff < MINUTES_IN_HOUR * SECONDS_IN_MINUTE * HOURS_IN_DAY * DAYS_IN_WEEK * MILLISECONDS_IN_SECOND) {
			formatter = new SimpleDateFormat("EEE", Locale.getDefault());
		} else if (diff < MONTH_IN_MILLIS * 13) {
			formatter = new SimpleDateFormat("dd MMM", Locale.getDefault());
		} else {
			// This format follows the user's date settings as read from the app context.
			formatter = DateFormat.getDateFormat(Amr.get().getContext());
		}
		return formatter.format(date);
	}

	/**
	 * mesgDate is in Unix seconds; today and yesterday come from string resources, and any other
	 * day is formatted with headerFormat.
	 */
	public static String formatMessagesHeaderDate(final long mesgDate) {
		final String result;
		if (DateUtils.isToday(mesgDate * 1000)) {
			result = Amr.get().getContext().getString(R.string.today);
		} else if (isYesterday(mesgDate * 1000)) {
			result = Amr.get().getContext().getString(R.string.yesterday);
		} else {
			result = headerFormat.format(new Date(mesgDate * 1000));
		}
		return result;
	}

	/**
	 * Compares the calendar day of when with the calendar day of now minus 24 hours in the default
	 * time zone, so the hour within when doesn't matter.
	 */
	public static boolean isYesterday(long when) {
		Time time = new Time();
		time.set(when);

		final int thenYear = time.year;
		final int thenMonth = time.month;
		final int thenMonthDay = time.monthDay;

		time.set(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
		return (thenYear == time.year)
		  && (thenMonth == time.month)
		  && (thenMonthDay == time.monthDay);
	}

	/**
	 * Sets hour, minute and second to zero in the default zone; Calendar.set with six fields
	 * leaves MILLISECOND unchanged, so the result keeps the input's milliseconds.
	 */
	private static long getStartOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int days = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.set(year, month, days, 0, 0, 0);

		return calendar.getTime().getTime();
	}

	// will make string like 'a minute ago' or '18 hours ago'
	//seconds -> shoutout_created
	public static String aLotFormat(long shoutoutsDate) {
		// shoutoutsDate is in Unix seconds. count stays -1 for the fixed phrases (future time,
		// under two minutes, one to two hours), and those are returned without a number.
		shoutoutsDate *= MILLISECONDS_IN_SECOND;
		long diff = (System.currentTimeMillis() - shoutoutsDate);

		PrettyHolder temp = getHolder();
		int format;
		int count = -1;
		if (shoutoutsDate > System.currentTimeMillis()) {
			format = temp.rightNow();
		} else if (diff < SECONDS_IN_MINUTE * 2 * MILLISECONDS_IN_SECOND) { //2 minutes
			format = temp.minuteAgo();
		} else if (diff < MINUTES_IN_HOUR * SECONDS_IN_MINUTE * MILLISECONDS_IN_SECOND) { //1 hour
			// Only 2 to 59 minutes reach here; a 45-minute diff gives count 45.
			long minutes = diff / (SECONDS_IN_MINUTE * MILLISECONDS_IN_SECOND);
			count = (int) minutes;
			format = temp.minuteResource(count);
		} else if (diff < MINUTES_IN_HOUR * SECONDS_IN_MINUTE * 2 * MILLISECONDS_IN_SECOND) { //2 hours
			format = temp.hourAgo();
		} else if (diff < MINUTES_IN_HOUR * SECONDS_IN_MINUTE * HOURS_IN_DAY * MILLISECONDS_IN_SECOND) { //1 day
			long hours = diff / (MINUTES_IN_HOUR * SECONDS_IN_MINUTE * MILLISECONDS_IN_SECOND);
			count = (int) hours;
			format = temp.hourResource(count);
		} else if (diff < MINUTES_IN_HOUR * SECONDS_IN_MINUTE * HOURS_IN_DAY * DAYS_IN_WEEK * MILLISECONDS_IN_SECOND) { //1 week
			// Counts run from 1 to 6 here, because diff is at least 24 hours and under 7 days.
			long days = diff / (MINUTES_IN_HOUR * SECONDS_IN_MINUTE * HOURS_IN_DAY * MILLISECONDS_IN_SECOND);
			count = (int) days;
			format = temp.dayResource(count);
		} else if (diff < MONTH_IN_MILLIS) {
			// Counts run from 1 to 3, because the upper bound is 28 days.
			long weeks = diff / (MINUTES_IN_HOUR * SECONDS_IN_MINUTE * HOURS_IN_DAY * DAYS_IN_WEEK * MILLISECONDS_IN_SECOND);
			count = (int) weeks;
			format = temp.weekResource(count);
		} else if (diff < (MONTH_IN_MILLIS * 13)) {
			// Months are 28-day blocks from 1 to 12; 100 days gives 3.
			long months = diff / (MONTH_IN_MILLIS);
			count = (int) months;
			format = temp.monthResource(count);
		} else {
			// Years are 364-day blocks, so 400 days gives 1 and 800 days gives 2.
			long years = diff / (MONTH_IN_MILLIS * 13);
			count = (int) years;
			format = temp.yearResource(count);
		}

		if (count != -1) {
			// The count is joined to the resolved string with no separator, so any space has to
			// come from the resource itself.
			return count + Amr.get().getContext().getString(format);
		} else {
			return Amr.get().getContext().getString(format);
		}
	}

	//seconds
	public static String shoutoutAdapterExpireTime(final long created, final long expiryTime) {
		// created is Unix seconds and expiryTime is a lifetime in seconds. restDurationMS is the
		// time left, and restDuration equals the time already lived (the lifetime minus the time
		// left). Under a minute left, including after expiry, the text shows one minute. From 1 to
		// 30 minutes left, it shows those minutes. Otherwise the lived time is shown as hours and
		// minutes followed by the ago string. Example: a 2-hour lifetime created 50 minutes ago
		// leaves 70 minutes, so the text shows 50 minutes, then ago.
		final long livedFor = System.currentTimeMillis() - created * MILLISECONDS_IN_SECOND;
		final long restDurationMS = (expiryTime * MILLISECONDS_IN_SECOND) - livedFor;
		final long restDuration = (expiryTime * MILLISECONDS_IN_SECOND) - restDurationMS;
		final Context context = Amr.get().getContext();
		String result = "";
		if (restDurationMS < MILLISECONDS_IN_SECOND * SECONDS_IN_MINUTE) {
			result = Amr.get().getContext().getString(R.string.expires_in_pattern, 1, context.getString(R.string.minutes_format_small));
		} else if (restDurationMS < MINUTES_IN_HOUR * SECONDS_IN_MINUTE * MILLISECONDS_IN_SECOND
		  && restDurationMS / (MILLISECONDS_IN_SECOND * SECONDS_IN_MINUTE) <= 30) {
			long minutes = restDurationMS / (MILLISECONDS_IN_SECOND * SECONDS_IN_MINUTE);
			result = Amr.get().getContext().getString(R.string.expires_in_pattern, minutes, context.getString(R.string.minutes_format_small));
		} else {
			long totalHours = restDuration / (MILLISECONDS_IN_SECOND * MINUTES_IN_HOUR * SECONDS_IN_MINUTE);
			long minutes = restDuration - totalHours * (MILLISECONDS_IN_SECOND * MINUTES_IN_HOUR * SECONDS_IN_MINUTE);
			long totalMinutes = minutes / (MILLISECONDS_IN_SECOND * SECONDS_IN_MINUTE);

			// Ensures at least one minute is shown when less than a minute has been lived.
			if (totalHours == 0 && totalMinutes <= 0) {
				totalMinutes = 1;
			}

			if (totalHours > 0) {
				result += totalHours + context.getString(R.string.hours_format_small) + " ";
			}

			if (totalMinutes > 0) {
				result += totalMinutes + context.getString(R.string.minutes_format_small) + " ";
			}

			result += context.getString(R.string.ago);
		}
		return result;
	}

	/**
	 * Times are in seconds as above. Under a minute left, also after expiry, the text shows 1
	 * minute; under an hour it shows whole minutes; under a day it shows hours and minutes, so 3 h
	 * 25 min gives 3, the hours suffix, a space, 25 and the minutes suffix; a day or more shows
	 * whole days, so 47 hours gives 1.
	 */
	public static CharSequence profileShoutoutExpireTime(long created, long expiryTime) {
		Context context = Amr.get().getContext();
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		String string = context.getString(R.string.expires_in) + " ";
		stringBuilder.append(string);
		// start marks where the value begins, so the bold span covers the value and not the
		// expires_in label.
		int start = stringBuilder.length();
		final long livedFor = System.currentTimeMillis() - created * MILLISECONDS_IN_SECOND;
		final long restDurationMS = (expiryTime * MILLISECONDS_IN_SECOND) - livedFor;

		if (restDurationMS < MILLISECONDS_IN_SECOND * SECONDS_IN_MINUTE) {
			stringBuilder.append("1").append(context.getString(R.string.minutes_format_small));
		} else if (restDurationMS < MINUTES_IN_HOUR * SECONDS_IN_MINUTE * MILLISECONDS_IN_SECOND) {
			stringBuilder.append(String.valueOf(restDurationMS / (MILLISECONDS_IN_SECOND * SECONDS_IN_MINUTE))).append(context.getString(R.string.minutes_format_small));
		} else if (restDurationMS < HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE * MILLISECONDS_IN_SECOND) {
			long totalHours = restDurationMS / (MILLISECONDS_IN_SECOND * MINUTES_IN_HOUR * SECONDS_IN_MINUTE);
			long minutes = restDurationMS - totalHours * (MILLISECONDS_IN_SECOND * MINUTES_IN_HOUR * SECONDS_IN_MINUTE);
			long totalMinutes = minutes / (MILLISECONDS_IN_SECOND * SECONDS_IN_MINUTE);

			stringBuilder.append(String.valueOf(totalHours)).append(context.getString(R.string.hours_format_small)).append(" ")
			  .append(String.valueOf(totalMinutes)).append(context.getString(R.string.minutes_format_small));
		} else {
			long totalDays = restDurationMS / (HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE * MILLISECONDS_IN_SECOND);
			stringBuilder.append(String.valueOf(totalDays)).append(context.getString(R.string.days_format_small));
		}

		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text that a caller appends later outside the bold span.
		stringBuilder.setSpan(new CalligraphyTypefaceSpan(Amr.TypefaceHolder.get("fonts/OpenSans-Bold.ttf")), start, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return stringBuilder;
	}

	public static String formatSubscriptionTime(String value) {
		// value looks like "3d", "1m" or "12y". The number before the first d/m/y picks a plural
		// form from its last digit (its last two for 10-20), and units are tested in that order. A
		// count below 2 returns the word alone, an unknown unit returns "", and a non-numeric
		// prefix throws NumberFormatException.
		int day = 0;
		int stringId = 0;
		if (value.contains("d")) {
			day = Integer.valueOf(value.substring(0, value.indexOf("d")));
			// 11 and 111 both reduce to 11 and take form 3; 21 reduces to 1 and takes form 1; 23
			// reduces to 3 and takes form 2.
			int index = getDateOffsetPosition(inRange(day % 100, 10, 20) ? day % 100 : day % 10);

			if (index == 3) {
				stringId = R.string.day_string_3;
			} else if (index == 1) {
				stringId = R.string.day_string_1;
			} else if (index == 2) {
				stringId = R.string.day_string_2;
			}
		} else if (value.contains("m")) {
			int month = Integer.valueOf(value.substring(0, value.indexOf("m")));
			day = month;
			int index = getDateOffsetPosition(inRange(month % 100, 10, 20) ? month % 100 : month % 10);

			if (index == 3) {
				stringId = R.string.month_string_3;
			} else if (index == 1) {
				stringId = R.string.month_string_1;
			} else if (index == 2) {
				stringId = R.string.month_string_2;
			}
		} else if (value.contains("y")) {
			int year = Integer.valueOf(value.substring(0, value.indexOf("y")));
			day = year;
			int index = getDateOffsetPosition(inRange(year % 100, 10, 20) ? year % 100 : year % 10);
			if (index == 3) {
				stringId = R.string.year_string_3;
			} else if (index == 1) {
				stringId = R.string.year_string_1;
			} else if (index == 2) {
				stringId = R.string.year_string_2;
			}
		}
		if (stringId > 0) {
			if (day < 2) {
				return Amr.get().getContext().getString(stringId);
			}
			return String.format("%d %s", day, Amr.get().getContext().getString(stringId));
		} else {
			return "";
		}
	}

	/**
	 * Maps a reduced count to a plural form: 1 for a remainder of 1, 2 for 2 to 4, and 3 for 0 or
	 * 5 to 20. Anything else, such as a negative count, gives 0, which leaves stringId at 0 and
	 * the result empty.
	 */
	private static int getDateOffsetPosition(int remainder) {
		int mode = 0;
		if (remainder == 0 || inRange(remainder, 10, 20) || inRange(remainder, 5, 9)) {
			mode = 3;
		} else if (remainder == 1) {
			mode = 1;
		} else if (inRange(remainder, 2, 4)) {
			mode = 2;
		}
		return mode;
	}

	/**
	 * An item that has already expired has negative time left and so also counts as critical.
	 */
	public static boolean isCriticalExpire(final long created, final long expiryTime) {
		final long livedFor = System.currentTimeMillis() - created * PrettyFormat.MILLISECONDS_IN_SECOND;
		final long restDurationMS = (expiryTime * PrettyFormat.MILLISECONDS_IN_SECOND) - livedFor;
		// 30 minutes or less left
		return restDurationMS <= 1800000L;
	}

	/**
	 * Milliseconds left before expiry; the value turns negative once expiry has passed.
	 */
	public static long getExpireIn(final long created, final long expiryTime) {
		final long livedFor = System.currentTimeMillis() - created * PrettyFormat.MILLISECONDS_IN_SECOND;
		final long restDurationMS = (expiryTime * PrettyFormat.MILLISECONDS_IN_SECOND) - livedFor;
		return restDurationMS;
	}

	/**
	 * True at the exact expiry millisecond as well as at any time after it.
	 */
	public static boolean isExpired(final long created, final long expiryTime) {
		final long livedFor = System.currentTimeMillis() - created * PrettyFormat.MILLISECONDS_IN_SECOND;
		final long restDurationMS = (expiryTime * PrettyFormat.MILLISECONDS_IN_SECOND) - livedFor;
		return restDurationMS <= 0;
	}

	/**
	 * Milliseconds from serverDate, given in Unix seconds, to the device clock; the value is
	 * negative when serverDate lies ahead of the device clock.
	 */
	public static long getServerDiff(long serverDate) {
		final long livedFor = System.currentTimeMillis() - serverDate * PrettyFormat.MILLISECONDS_IN_SECOND;
		return livedFor;
	}

	/**
	 * The locale is checked on every call, so a locale change takes effect on the next formatted
	 * string.
	 */
	public static PrettyHolder getHolder() {

		if (Utils.isRuLocale()) {
			return RuHolder;
		}
		return DefaultHolder;
	}

	/**
	 * Both ends are inclusive, so inRange(10, 10, 20) is true.
	 */
	public static boolean inRange(long value, long min, long max) {
		return value >= min && value <= max;
	}

	/**
	 * Maps a count to the string resource id of a relative-time phrase. Subclasses supply the
	 * plural rules; the fixed phrases are shared here.
	 */
	public static abstract class PrettyHolder {
		private String mLangPattern;

		public abstract int dayResource(int value);

		/**
		 * Inclusive at both ends, like the outer inRange, but for int values.
		 */
		protected boolean inRange(int value, int bottom, int upper) {
			return value >= bottom && value <= upper;
		}

		public int rightNow() {
			return R.string.just_now_plain_text;
		}

		public int minuteAgo() {
			return R.string.a_minute_ago_plain_text;
		}

		public int hourAgo() {
			return R.string.an_hour_ago_plain_text;
		}

		public abstract int minuteResource(int value);

		public abstract int hourResource(int value);

		public abstract int weekResource(int value);

		public int yesterday() {
			return R.string.yesterday_plain_text;
		}

		public int yearAgo() {
			return R.string.year_ago_plain_text;
		}

		public abstract int monthResource(int value);

		public abstract int yearResource(int value);
	}

	/**
	 * English rules: a count of 1 or less picks the singular resource, and any larger count picks
	 * the plural.
	 */
	private static class EnPrettyHolder extends PrettyHolder {

		@Override
		public int minuteResource(int value) {
			int result;

			if (value <= 1) {
				result = R.string.a_minute_ago_plain_text;
			} else {
				result = R.string.minutes_ago_plain_text;
			}

			return result;
		}

		@Override
		public int hourResource(int value) {
			int result;

			if (value <= 1) {
				result = R.string.an_hour_ago_plain_text;
			} else {
				result = R.string.hours_ago_plain_text;
			}

			return result;
		}

		@Override
		public int weekResource(int value) {
			int result;

			if (value <= 1) {
				result = R.string.one_week_ago_plain_text;
			} else {
				result = R.string.weeks_ago_plain_text;
			}

			return result;
		}

		@Override
		public int monthResource(int value) {
			int result;

			if (value <= 1) {
				result = R.string.one_month_ago_plain_text;
			} else {
				result = R.string.months_ago_plain_text;
			}

			return result;
		}

		@Override
		public int yearResource(int value) {
			int result;

			if (value <= 1) {
				result = R.string.year_ago_plain_text;
			} else {
				result = R.string.years_ago_plain_text;
			}

			return result;
		}

		@Override
		public int dayResource(int value) {
			// The plural is the default, and only a count of 1 or less switches to the singular.
			int result = R.string.days_ago_plain_text;

			if (value <= 1) {
				result = R.string.a_day_ago;
			}
			return result;
		}
	}

	/**
	 * Counts from 10 to 20 always use the "_2" form. minuteResource and hourResource pick by last
	 * digit (23 gives minutes_1); the other methods test the whole value for 2-4.
	 */
	private static class RuPrettyHolder extends PrettyHolder {

		@Override
		public int minuteResource(int value) {
			int result;

			final int lastDigit = value % 10;
			// Values from 10 to 20 skip the last-digit rules, so 11 to 14 don't take the 2 to 4
			// form.
			if ((value > 20) || (value < 10)) {
				if (inRange(lastDigit, 2, 4)) {
					result = R.string.minutes_1_ago_plain_text;
				} else if (lastDigit == 1) {
					result = R.string.a_minute_ago_plain_text;
				} else {
					result = R.string.minutes_2_ago_plain_text;
				}
			} else {
				result = R.string.minutes_2_ago_plain_text;
			}

			return result;
		}

		@Override
		public int hourResource(int value) {
			int result;

			final int lastDigit = value % 10;
			if ((value > 20) || (value < 10)) {
				if (inRange(lastDigit, 2, 4)) {
					// 22 hours gives hours_ago_1_plain_text, and 21 hours falls to
					// hours_ago_plain_text.
					result = R.string.hours_ago_1_plain_text;
				} else if (lastDigit == 1) {
					result = R.string.hours_ago_plain_text;
				} else {
					result = R.string.hours_ago_2_plain_text;
				}
			} else {
				result = R.string.hours_ago_2_plain_text;
			}

			return result;
		}

		@Override
		public int weekResource(int value) {
			int result;

			final int lastDigit = value % 10;
			if ((value > 20) || (value < 10)) {
				// The 2 to 4 branch and the default both give weeks_ago_plain_text, so only a last
				// digit of 1 outside 10 to 20 picks the one-week phrase.
				if (inRange(value, 2, 4)) {
					result = R.string.weeks_ago_plain_text;
				} else if (lastDigit == 1) {
					result = R.string.one_week_ago_plain_text;
				} else {
					result = R.string.weeks_ago_plain_text;
				}
			} else {
				result = R.string.weeks_ago_plain_text;
			}

			return result;
		}

		@Override
		public int monthResource(int value) {
			int result;

			final int lastDigit = value % 10;
			if ((value > 20) || (value < 10)) {
				// With the whole-value test, 22 and 33 fall to months_ago_2_plain_text, while 21
				// and 31 pick months_ago_plain_text.
				if (inRange(value, 2, 4)) {
					result = R.string.months_ago_1_plain_text;
				} else if (lastDigit == 1) {
					result = R.string.months_ago_plain_text;
				} else {
					result = R.string.months_ago_2_plain_text;
				}
			} else {
				result = R.string.months_ago_2_plain_text;
			}

			return result;
		}

		@Override
		public int yearResource(int value) {
			int result;

			final int lastDigit = value % 10;
			if ((value > 20) || (value < 10)) {
				if (inRange(value, 2, 4)) {
					result = R.string.years_ago_1_plain_text;
				} else if (lastDigit == 1) {
					result = R.string.year_ago_plain_text;
				} else {
					result = R.string.years_ago_2_plain_text;
				}
			} else {
				result = R.string.years_ago_2_plain_text;
			}

			return result;
		}

		@Override
		public int dayResource(int value) {
			int result;

			final int lastDigit = value % 10;
			if ((value > 20) || (value < 10)) {
				// aLotFormat passes only 1 to 6 here: 1 gives days_ago_plain_text, and 2 to 4 give
				// days_ago_1_plain_text.
				if (inRange(value, 2, 4)) {
					result = R.string.days_ago_1_plain_text;
				} else if (lastDigit == 1) {
					result = R.string.days_ago_plain_text;
				} else {
					result = R.string.days_ago_2_plain_text;
				}
			} else {
				result = R.string.days_ago_2_plain_text;
			}

			return result;
		}
	}
}
