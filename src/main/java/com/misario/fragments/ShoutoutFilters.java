/*
 * Lets the user edit the shoutout filters (age range, distance limit and target gender), starting
 * from the cached MeSettings, and sends the changes through a loader. updateFromCurrent fills the
 * bars and radio group from the settings. If none are cached yet, it shows a wait dialog and sets
 * isWaiting until onSettingsUpdate delivers them. Each finished drag or gender change calls
 * verifySaveButton, which compares the widgets with the settings through isChanged and slides the
 * apply button in or out. Apply starts UPDATE_LOADER_ID; on success the new values are stored and
 * ShoutoutProvider reloads, and onLoadFinished then closes the screen or shows the error.
 */
package com.misario.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.misario.Log;
import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.Analytics;
import com.misario.core.ErrorKeys;
import com.misario.core.ShoutoutProvider;
import com.misario.core.model.MeSettings;
import com.misario.redesign.MainActivity;
import com.misario.view.CheckedTextViewRadioGroup;
import com.misario.view.RangeBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.atomic.AtomicBoolean;

import maestro.fastline.data.json.JsonBuilder;
import maestro.fastline.data.sql.FastlineSql;

import maestro123.easyapp.ProgressDialogFragment;
import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;

public class ShoutoutFilters extends BaseFragment implements Amr.OnSettingsUpdateListener, LoaderManager.LoaderCallbacks<Object> {

    public static final String TAG = ShoutoutFilters.class.getSimpleName();

    /**
     * Shared by the wait dialog and the request progress dialog, so either dismiss call closes
     * whichever one is open.
     */
    private static final String PREPARE_DIALOG_TAG = "prepareDialog";
    private static final String SAVED_IS_WAITING = "isWaiting";
    private static final int UPDATE_LOADER_ID = 0;

    private RangeBar barAgeRange;
    private RangeBar barDistance;
    private TextView txtDistance;
    private TextView txtAgeRange;
    private TextView txtTargetGender;
    private CheckedTextViewRadioGroup radioGroupGender;

    private View mSpaceStub;
    private FloatingActionButton btnApply;

    /**
     * True while settings are missing and the wait dialog is up; only then does onSettingsUpdate
     * refill the widgets. It is saved only when true, because a missing bundle key reads back as
     * false.
     */
    private boolean isWaiting;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.Screen("Shoutout Filters", savedInstanceState);

        if (savedInstanceState != null) {
            isWaiting = savedInstanceState.getBoolean(SAVED_IS_WAITING);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shoutout_filters, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        barAgeRange = view.findViewById(R.id.age_range_bar);
        barDistance = view.findViewById(R.id.distance_range_bar);
        txtDistance = view.findViewById(R.id.distance_txt);
        txtAgeRange = view.findViewById(R.id.age_range_txt);
        txtTargetGender = view.findViewById(R.id.gender_txt);
        radioGroupGender = view.findViewById(R.id.gender_radio_group);

        mSpaceStub = view.findViewById(R.id.space_stub);
        btnApply = view.findViewById(R.id.fab);

        // The back button closes through performClose, the same path a successful save takes.
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClose();
            }
        });

        barAgeRange.setMinRange(4);
        // The distance text follows the thumb live, but the change check and the button animation
        // run only once a drag finishes.
        barDistance.setOnRangeChangeListener(new RangeBar.SimpleOnRangeChangeListener() {
            @Override
            public void onRangeChange(RangeBar rangeBar, int left, int right, boolean isInside) {
                super.onRangeChange(rangeBar, left, right, isInside);
                updateDistanceText();
            }

            @Override
            public void onRangeChangeFinish(RangeBar rangeBar, int left, int right, boolean isInside) {
                super.onRangeChangeFinish(rangeBar, left, right, isInside);
                verifySaveButton();
            }
        });
        barAgeRange.setOnRangeChangeListener(new RangeBar.SimpleOnRangeChangeListener() {
            @Override
            public void onRangeChange(RangeBar rangeBar, int left, int right, boolean isInside) {
                super.onRangeChange(rangeBar, left, right, isInside);
                updateAgeRangeText();
            }

            @Override
            public void onRangeChangeFinish(RangeBar rangeBar, int left, int right, boolean isInside) {
                super.onRangeChangeFinish(rangeBar, left, right, isInside);
                verifySaveButton();
            }
        });
        radioGroupGender.setOnCheckedChangeListener(new CheckedTextViewRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedTextViewRadioGroup group, int checkedId) {
                updateGenderText();
                verifySaveButton();
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the update request; onCreateLoader builds it for this id from the widget
                // values read at that moment.
                toggleLoader(UPDATE_LOADER_ID, ShoutoutFilters.this);
            }
        });

        // Before settings are loaded isChanged reports false, so this hides an apply button that
        // is showing.
        verifySaveButton();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the widgets once the views exist, or shows the wait dialog if settings are not
        // cached yet.
        updateFromCurrent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks again on resume, as onStart does, so the apply button matches the current
        // settings.
        verifySaveButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        verifySaveButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isWaiting) {
            outState.putBoolean(SAVED_IS_WAITING, isWaiting);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The up arrow closes the screen only when it is shown as a dialog; otherwise the base
        // handling applies.
        if (item.getItemId() == android.R.id.home && getDialog() != null) {
            dismissAllowingStateLoss();
            return true;
        } else {
            return super.onMenuItemClick(item);
        }
    }

    private void updateFromCurrent() {
        Amr.get().ifHaveSettings(new Amr.IfSettingsExistsCallback() {
            @Override
            public void exists(MeSettings settings) {

                // The age bar spans 16 to 50 and stored values are clamped into it: an ageFrom of
                // 14 becomes 16, and an ageTo of 100 becomes 50, which updateAgeRangeText shows as
                // "50+".
                barAgeRange.init(16, 50, Math.max(16, settings.getShoutoutAgeFrom()), Math.max(2, Math.min(50, settings.getShoutoutAgeTo())));
                // The distance bar spans 2 to 50 and the stored limit is clamped into that span,
                // so 80 shows as 50 and 0 as 2.
                barDistance.setProgress(2, 50);
                barDistance.setLeftRange(Math.max(2, Math.min(50, settings.getShoutoutDistanceLimit())));

                // The server codes F, M and B each check their radio button; any other value
                // leaves the group as it is.
                switch (settings.getShoutoutTargetGender()) {
                    case "F":
                        radioGroupGender.check(R.id.radio_female);
                        break;
                    case "M":
                        radioGroupGender.check(R.id.radio_male);
                        break;
                    case "B":
                        radioGroupGender.check(R.id.radio_both);
                        break;
                }

                updateGenderText();
                updateDistanceText();
                updateAgeRangeText();

                // Closes the wait dialog if it was opened while settings were missing.
                ProgressDialogFragment.dismiss(getChildFragmentManager(), PREPARE_DIALOG_TAG);
                verifySaveButton();

                ShoutoutFilters.this.isWaiting = false;
            }

            @Override
            public void notExists() {
                // With the flag set, the next onSettingsUpdate calls back into this method to fill
                // the widgets.
                ShoutoutFilters.this.isWaiting = true;
                ProgressDialogFragment.show(getChildFragmentManager(), R.string.please_wait_plain_text, PREPARE_DIALOG_TAG);
            }
        });
    }

    private void updateDistanceText() {
        int distance = barDistance.getLeftRange();
        // The distance shown never goes below 2: a reading of 1 displays as 2 followed by the
        // lowercased km_data text.
        if (distance < 2) {
            distance = 2;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(distance).append(" ").append(getString(R.string.km_data).toLowerCase());
        txtDistance.setText(builder);
    }

    private void updateAgeRangeText() {
        int left = barAgeRange.getLeftRange();
        int right = barAgeRange.getRightRange();
        // A right thumb at 50 means no upper limit, so 20 and 50 display as "20 - 50+". This
        // matches the 100 sent to the server for any ageTo of 50 or more.
        if (right >= 50) {
            txtAgeRange.setText(String.format("%d - %d+", left, 50));
        } else {
            txtAgeRange.setText(String.format("%d - %d", left, right));
        }
    }

    private void updateGenderText() {
        // Unknown ids leave the text unchanged.
        switch (radioGroupGender.getCheckedRadioButtonId()) {
            case R.id.radio_both:
                txtTargetGender.setText(R.string.both_only);
                break;
            case R.id.radio_male:
                txtTargetGender.setText(R.string.men_only);
                break;
            case R.id.radio_female:
                txtTargetGender.setText(R.string.women_only);
                break;
        }
    }

    @Override
    public void onSettingsUpdate(MeSettings settings) {
        // Reacts only while waiting, so later settings broadcasts do not overwrite edits the user
        // has made.
        if (isWaiting) {
            updateFromCurrent();
        }
    }

    @Override
    public void onSettingsUpdateFail(ApiError error) {
        ErrorKeys.showError(getContext(), error);
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.shoutout_filters);
    }

    @Override
    public boolean isUpNavigated() {
        return true;
    }

    /**
     * Compares the widgets with the stored settings using the same clamps updateFromCurrent
     * applied, so freshly loaded settings count as unchanged. The AtomicBoolean gives the
     * anonymous callback something it can write, since it cannot assign a local variable. When
     * notExists is taken the result stays false.
     */
    private boolean isChanged() {
        final AtomicBoolean changed = new AtomicBoolean(false);
        Amr.get().ifHaveSettings(new Amr.IfSettingsExistsCallback() {
            @Override
            public void exists(MeSettings settings) {
                changed.set(Math.max(2, Math.min(50, settings.getShoutoutDistanceLimit())) != barDistance.getLeftRange()
                        || !getTargetGender().equals(settings.getShoutoutTargetGender())
                        || Math.max(16, settings.getShoutoutAgeFrom()) != barAgeRange.getLeftRange()
                        || Math.min(50, settings.getShoutoutAgeTo()) != barAgeRange.getRightRange());
            }

            @Override
            public void notExists() {

            }
        });
        return changed.get();
    }

    /**
     * default sits just above radio_both and falls through to it, so no selection or an unknown id
     * yields "B".
     */
    private String getTargetGender() {
        switch (radioGroupGender.getCheckedRadioButtonId()) {
            default:
            case R.id.radio_both:
                return "B";
            case R.id.radio_female:
                return "F";
            case R.id.radio_male:
                return "M";
        }
    }

    /**
     * Acts only when visibility must flip: the button is shown when isChanged is true and hidden
     * otherwise. A 200 ms animator grows or shrinks the space stub between 0 and the button height
     * plus its bottom margin. For example, a 56 px button with a 16 px margin puts the stub at 36
     * px halfway through.
     */
    private void verifySaveButton() {
        final boolean change = isChanged();
        Log.e(TAG, "haveChanges: " + change);
        if (!change && btnApply.isShown()) {
            btnApply.hide();
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams params = mSpaceStub.getLayoutParams();
                    ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) btnApply.getLayoutParams());
                    params.height = (int) ((btnApply.getHeight() + marginParams.bottomMargin) * (1f - animation.getAnimatedFraction()));
                    mSpaceStub.requestLayout();
                }
            });
            animator.start();
        } else if (change && !btnApply.isShown()) {
            btnApply.show();
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams params = mSpaceStub.getLayoutParams();
                    ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) btnApply.getLayoutParams());
                    params.height = (int) ((btnApply.getHeight() + marginParams.bottomMargin) * (animation.getAnimatedFraction()));
                    mSpaceStub.requestLayout();
                }
            });
            animator.start();
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Uses the same tag as the wait dialog, so the dismiss in onLoadFinished closes it.
        ProgressDialogFragment.show(getChildFragmentManager(), R.string.please_wait_plain_text, PREPARE_DIALOG_TAG);
        switch (id) {
            case UPDATE_LOADER_ID:
                final String USER_SHOUTOUT_AGE_FROM_FIELD = "shoutout_age_from";
                final String USER_SHOUTOUT_AGE_TO_FIELD = "shoutout_age_to";
                final String USER_SHOUTOUT_DISTANCE_LIMIT_FILED = "shoutout_distance_limit";
                final String USER_SHOUTOUT_TARGET_GENDER_FIELD = "shoutout_target_gender";
                // The values are read once into finals, so the success listener stores exactly
                // what was sent even if the bars move while the request runs.
                final int ageFrom = barAgeRange.getLeftRange();
                final int ageTo = barAgeRange.getRightRange();
                final int distanceLimit = barDistance.getProgress();
                final String targetGender = getTargetGender();
                ApiRequest.SimpleRequestEventListener listener = new ApiRequest.SimpleRequestEventListener() {
                    @Override
                    public void onRequestFinishSuccessful(ApiRequest task, Object object) {
                        super.onRequestFinishSuccessful(task, object);
                        // The cached settings take the sent values (ageTo as read from the bar,
                        // not the 100 sent), are written through FastlineSql and broadcast, and
                        // the shoutout list then reloads.
                        Amr.get().ifHaveSettings(new Amr.IfSettingsExistsCallback() {
                            @Override
                            public void exists(MeSettings settings) {
                                settings.setShoutoutAgeFrom(ageFrom);
                                settings.setShoutoutAgeTo(ageTo);
                                settings.setShoutoutDistanceLimit(distanceLimit);
                                settings.setShoutoutTargetGender(targetGender);
                                FastlineSql.get().insertOrUpdate(settings);
                                Amr.get().notifySettingsUpdate(null);
                            }

                            @Override
                            public void notExists() {
                            }
                        });
                        ShoutoutProvider.get().reload();
                    }
                };
                // An ageTo of 50 or more is sent as 100, so bar values 18 and 50 send 18 and 100.
                return AmrApi.MeEdit(JsonBuilder
                        .Create()
                        .Value(USER_SHOUTOUT_AGE_FROM_FIELD, ageFrom)
                        .Value(USER_SHOUTOUT_AGE_TO_FIELD, ageTo >= 50 ? 100 : ageTo)
                        .Value(USER_SHOUTOUT_DISTANCE_LIMIT_FILED, distanceLimit)
                        .Value(USER_SHOUTOUT_TARGET_GENDER_FIELD, targetGender)
                        .build())
                        .setListener(listener)
                        .loader(getContext());
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // An ApiError result is shown and the screen stays open; any other result closes it. The
        // loader is destroyed afterwards so this finished result is not delivered again.
        ProgressDialogFragment.dismiss(getChildFragmentManager(), PREPARE_DIALOG_TAG);
        if (data instanceof ApiError) {
            ErrorKeys.showError(getContext(), (ApiError) data);
        } else {
            performClose();
        }
        getLoaderManager().destroyLoader(loader.getId());
    }

    private void performClose() {
        // Posted to the view's queue so closing happens after the current callback returns. It
        // dismisses the screen when it is shown as a dialog and also goes back when it is hosted
        // in MainActivity.
        getView().post(() -> {
            if (getDialog() != null) {
                dismissAllowingStateLoss();
            }
            if (getActivity() instanceof MainActivity) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
}
