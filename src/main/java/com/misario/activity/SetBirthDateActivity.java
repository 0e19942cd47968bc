/*
 * Asks for a birth date with DatePickerFragment, sends it to the server through Amr as a birthday
 * patch, and shows a progress overlay while the request runs. Amr reports back through the
 * OnBirthdayPatchListener callbacks, which hide the overlay and either finish with RESULT_OK or
 * show the error. Attaching in onCreate and detaching in onDestroy limits those callbacks to this
 * activity's lifetime.
 */
package com.misario.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.core.ErrorKeys;
import com.misario.fragments.login.DatePickerFragment;
import com.misario.view.AnimHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import maestro123.easyapp.network.ApiError;

public class SetBirthDateActivity extends BaseFragmentActivity implements DatePickerFragment.OnDateSelectListener,
        Amr.OnBirthdayPatchListener {

    public static final String TAG = SetBirthDateActivity.class.getSimpleName();

    @BindView(R.id.progress_frame) View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds mProgress from the layout; it must run before onDateSelect or the patch callbacks
        // use the overlay.
        ButterKnife.bind(this, this);
        Amr.get().attach(this);
        Analytics.Screen("Set Birthday", savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Amr.get().detach(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragment_with_progress_frame;
    }

    @Override
    public String getFragmentTag() {
        return DatePickerFragment.TAG;
    }

    @Override
    public Fragment createFragment() {
        return new DatePickerFragment();
    }

    @Override
    public void onDateSelect(Date date, String tag) {
        // Locale.US keeps the digits ASCII whatever the device locale, e.g. 5 March 1990 becomes
        // "1990-03-05".
        final String birthdayString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        Amr.get().patchBirthday(birthdayString);
        AnimHelper.doAlpha(mProgress, true);
    }

    @Override
    public void onBirthdayPatchFinish() {
        AnimHelper.doAlpha(mProgress, false);
        // After a successful patch the profile is fetched again before returning RESULT_OK.
        Amr.get().requestProfile();
        setResult(RESULT_OK);
        finishWithTransitions();
    }

    @Override
    public void onBirthdayPatchError(ApiError error) {
        AnimHelper.doAlpha(mProgress, false);
        // A birthday that is already set on the server counts as success, so the screen closes
        // with RESULT_OK instead of showing an error.
        if (error.isReason("err_birthday_already_set")) {
            setResult(RESULT_OK);
            finishWithTransitions();
        } else {
            ErrorKeys.showError(this, error);
        }
    }
}
