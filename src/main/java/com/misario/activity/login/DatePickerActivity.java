/*
 * Hosts DatePickerFragment through BaseFragmentActivity under the fragment's own tag, so a
 * recreated screen keeps the fragment it already has. finish(String) returns the given text in
 * EXTRA_DATE with RESULT_OK.
 */
package com.misario.activity.login;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.misario.activity.BaseFragmentActivity;
import com.misario.fragments.login.DatePickerFragment;

/**
 * Asks for a date with DatePickerFragment and returns it, as dd.MM.yyyy, in EXTRA_DATE.
 */
public class DatePickerActivity extends BaseFragmentActivity {

    public static final String EXTRA_DATE = "date";

    @Override
    public String getFragmentTag() {
        return DatePickerFragment.TAG;
    }

    @Override
    public Fragment createFragment() {
        return new DatePickerFragment();
    }

    /**
     * Overloads finish; the plain finish() still closes the screen without setting this result.
     */
    public void finish(String date) {
        Intent data = new Intent();
        data.putExtra(EXTRA_DATE, date);
        setResult(RESULT_OK, data);
        finishWithTransitions();
    }
}
