/*
 * Checks e-mail address text and supplies the input filters for e-mail and single-line fields.
 * Each filter is one shared static instance that the getters wrap in a new array.
 */
package com.misario.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks e-mail addresses and supplies the input filters of e-mail and single-line fields.
 */
public class EmailValidator {

    /**
     * Turns every line break typed or pasted into a space.
     */
    public static final InputFilter SingleLineFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only the inserted range is scanned; null keeps the input unchanged.
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (c == '\n' || c == '\r') {
                    // "a\nb" becomes "a b"; any spans of the source are lost.
                    return source.subSequence(start, end).toString().replace('\n', ' ').replace('\r', ' ');
                }
            }
            return null;
        }
    };

    /**
     * Drops every whitespace character, line breaks included, since an address holds none.
     */
    private static final InputFilter EmailFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // While no whitespace is seen the builder stays null, so null is returned and the
            // input is kept as typed.
            StringBuilder builder = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isWhitespace(c)) {
                    if (builder == null) {
                        // Copies the characters before the first whitespace; later ones are
                        // appended, so "a b" gives "ab".
                        builder = new StringBuilder(source.subSequence(start, i));
                    }
                } else if (builder != null) {
                    builder.append(c);
                }
            }
            return builder;
        }
    };

    public static boolean checkEmail(CharSequence email) {
        // Null or empty text fails before the pattern must match the whole text.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static InputFilter[] getEmailFilter() {
        return new InputFilter[]{EmailFilter};
    }

    public static InputFilter[] getSingleLineFilter() {
        return new InputFilter[]{SingleLineFilter};
    }
}
