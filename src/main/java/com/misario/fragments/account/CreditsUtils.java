/*
 * Builds a styled string from a string resource holding one %s placeholder. The placeholder
 * becomes a value followed by the credits word that CountBuilder picks for the points count, and
 * that inserted part is set in bold Open Sans and the orange accent color.
 */
package com.misario.fragments.account;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.StringRes;

import com.misario.R;
import com.misario.utils.CountBuilder;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;

public class CreditsUtils {

	public static SpannableStringBuilder obtainHighlightedText(Context context, @StringRes int stringId, int points) {
		// Uses the number itself as the displayed value.
		return obtainHighlightedText(context, stringId, String.valueOf(points), points);
	}

	public static SpannableStringBuilder obtainHighlightedText(Context context, @StringRes int stringId, String value, int points) {
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
		String text = context.getString(stringId);
		String bullet = String.format("%s " + context.getString(CountBuilder.creditsOf(points)), value);
		int length = bullet.length();
		// The span start is found in the unformatted text, so it only lines up after formatting if
		// nothing before the first %s changes length. For "Earn %s now" and a nine-character
		// bullet, start is 5 and end is 14.
		int start = text.indexOf("%s");
		int end = start + length;

		text = String.format(text, bullet);
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);
		CalligraphyTypefaceSpan bulletTypeSpan = new CalligraphyTypefaceSpan(typeface);
		spannable.setSpan(bulletTypeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orangeAccentColor)),
				start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}

}
