/*
 * Shows a date picker for the user's birth date and hands the chosen date back when the floating
 * button is tapped. The latest date the picker allows is today moved back MIN_AGE years.
 * onViewCreated seeds the picker and sets its bounds. onActionClick reads the picker, formats the
 * date as day.month.year and gives it to the first receiver that matches: a DatePickerActivity
 * host, a parent fragment that implements OnDateSelectListener, or an activity that implements
 * that listener.
 */
package com.misario.fragments.login;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.misario.R;
import com.misario.activity.login.DatePickerActivity;
import com.misario.fragments.BaseInfoFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends BaseInfoFragment {

    public static final String TAG = "DatePickerFragment";

    /**
     * One static formatter is shared by every instance; it gives strings such as 05.03.2001.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Number of years taken off today to get the latest birth date the picker allows.
     */
    private static final int MIN_AGE = 13;

    @BindView(R.id.date_picker)
    DatePicker mPicker;
    @BindView(R.id.fab)
    FloatingActionButton fab;

    @Override
    public int getLayoutId() {
        return R.layout.date_picker_fragment_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Calendar calendar = Calendar.getInstance();

        // Date.getYear counts years since 1900, so maxBirthYear is also counted from 1900; for
        // example, in 2024 getYear gives 124 and maxBirthYear is 111.
        Date currentDate = calendar.getTime();
        // Latest allowed birth year: today minus MIN_AGE years
        int maxBirthYear = currentDate.getYear() - MIN_AGE;
        int currentMonth = currentDate.getMonth();
        int currentDayOfMonth = currentDate.getDate();

        // DatePicker.init expects a full year, so 1900 is added back (111 becomes 2011); months
        // are 0-based in both Date and DatePicker, and no change listener is registered.
        mPicker.init(maxBirthYear + 1900, currentMonth, currentDayOfMonth, null);

        // Moves currentDate itself back MIN_AGE years, keeping the same month and day, so it can
        // serve as the upper bound below.
        currentDate.setYear(maxBirthYear);

        // The Calendar minimums go into the Date(int, int, int) constructor, which treats its
        // first argument as a count of years after 1900.
        mPicker.setMinDate(new Date(calendar.getActualMinimum(Calendar.YEAR), calendar.getActualMinimum(Calendar.MONTH), calendar.getActualMinimum(Calendar.DAY_OF_MONTH)).getTime());
        // The upper bound is today minus MIN_AGE years at the current time of day, so a later day
        // cannot be picked.
        mPicker.setMaxDate(currentDate.getTime());

        fab.show();
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.unable_get_birth_date);
    }

    @Override
    public CharSequence getDescription() {
        return getString(R.string.select_your_date_of_birth_plain_text);
    }

    @Override
    public int getImage() {
        return R.drawable.ic_ballons_birthday;
    }

    @Override
    @Optional
    @OnClick(R.id.fab)
    protected void onActionClick(View v) {
        super.onActionClick(v);
        // Turns the picker's full year back into a count from 1900 for the Date constructor; for
        // example, 2011 becomes 111, and the month stays 0-based.
        Date date = new Date(mPicker.getYear() - 1900, mPicker.getMonth(), mPicker.getDayOfMonth());
        String formattedDate = FORMATTER.format(date);
        // Receivers are checked in this order and only the first match gets the date; if none
        // matches, the selection is silently dropped.
        if (getActivity() instanceof DatePickerActivity) {
            ((DatePickerActivity) getActivity()).finish(formattedDate);
        } else if (getParentFragment() instanceof OnDateSelectListener) {
            ((OnDateSelectListener) getParentFragment()).onDateSelect(date, formattedDate);
        } else if (getActivity() instanceof OnDateSelectListener) {
            ((OnDateSelectListener) getActivity()).onDateSelect(date, formattedDate);
        }
    }

    /**
     * Callback for hosts that are not a DatePickerActivity; it receives both the Date and its
     * dd.MM.yyyy string.
     */
    public interface OnDateSelectListener {
        void onDateSelect(Date selectedDate, String formattedDate);
    }
}
