/*
 * Shows and edits the current user's discovery and notification settings, then sends the edits to
 * the server. prepareView fills the widgets from the cached MeSettings and wires their listeners.
 * Each widget change calls verifySaveButton, which compares the widgets with that cached object
 * through isChanged and shows or hides the save button. Saving builds a JSON patch and runs it
 * through the update loader; only on success are the values written back into MeSettings, the
 * local database and the notification alarms. Account deletion and logout run through two more
 * loaders, and all three share onCreateLoader and onLoadFinished, which branch on the loader id.
 */
package com.misario.fragments;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.AmorettoApplication;
import com.misario.Log;
import com.misario.R;
import com.misario.activity.BaseActivity;
import com.misario.billing.BillingManager;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.Analytics;
import com.misario.core.ErrorKeys;
import com.misario.core.model.MeSettings;
import com.misario.fb.FBManager;
import com.misario.redesign.MainActivity;
import com.misario.utils.DialogUtils;
import com.misario.utils.ReqCode;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;
import com.misario.view.CheckedTextViewRadioGroup;
import com.misario.view.RangeBar;
import com.misario.view.inner.InnerBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import maestro.fastline.data.json.JsonBuilder;
import maestro.fastline.data.sql.FastlineSql;

import maestro123.easyapp.ProgressDialogFragment;
import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Acts as its own click, switch and loader callback listener, and as a purchase-restore listener
 * only between onStart and onStop.
 */
public class SettingsFragment extends BaseNavigateFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
		LoaderManager.LoaderCallbacks<Object>, BillingManager.OnPurchaseRestoreListener {

	public static final String TAG = "SettingsFragment";

	/**
	 * Bundle key under which saveSettings passes the built JSON patch to onCreateLoader for the
	 * update loader.
	 */
	private static final String PATCH_JSON = "patchJson";

	/**
	 * Child fragment manager tags for the progress dialogs; onLoadFinished dismisses each dialog
	 * by the same tag that onCreateLoader showed it with.
	 */
	private static final String DELETE_PROGRESS_DIALOG = "deleteProgressDialog";
	private static final String UPDATE_PROGRESS_DIALOG = "updateProgressDialog";
	private static final String LOGOUT_PROGRESS_DIALOG = "logoutProgressDialog";

	/**
	 * Loader ids that onCreateLoader and onLoadFinished branch on, so each must stay distinct.
	 */
	private static final int DELETE_LOADER = 0;
	private static final int UPDATE_LOADER = 1;
	private static final int LOGOUT_LOADER = 2;

	/**
	 * Request code matched in onRequestPermissionsResult to reopen the contact dialog.
	 */
	private static final int REQ_WRITE_PERMISSION = 0;

	@BindView(R.id.show_me_txt)
	TextView showTxt;
	@BindView(R.id.age_seekbar)
	RangeBar ageSeekBar;
	@BindView(R.id.age_range_txt)
	TextView ageTxt;
	@BindView(R.id.search_distance_seekbar)
	RangeBar searchDistanceSeekBar;
	@BindView(R.id.search_distance_txt)
	TextView searchDistanceTxt;
	@BindView(R.id.gender_radio_group)
	CheckedTextViewRadioGroup genderRadioGroup;
	@BindView(R.id.distance_mi)
	AppCompatCheckedTextView distanceMi;
	@BindView(R.id.distance_km)
	AppCompatCheckedTextView distanceKm;
	@BindView(R.id.version)
	TextView version;
	@BindView(R.id.sound_checkbox)
	SwitchCompat sound;
	@BindView(R.id.vibrate_checkbox)
	SwitchCompat vibrate;
	@BindView(R.id.super_like_push_checkbox)
	SwitchCompat superLikePush;
	@BindView(R.id.check_box_unlimited_distance)
	SwitchCompat unlimitedDistance;
	@BindView(R.id.new_people_push_checkbox)
	SwitchCompat newPeoplePush;
	@BindView(R.id.new_shoutout_push_checkbox)
	SwitchCompat newShoutoutPush;
	@BindView(R.id.fab)
	FloatingActionButton mFloatButton;
	@BindView(R.id.space_stub)
	Space mSpaceStub;
	@BindView(R.id.contacts_us_btn)
	View contactsUsBtn;
	@BindView(R.id.delete_account_btn)
	View deleteAccountBtn;
	@BindView(R.id.logout_btn)
	View logoutBtn;
	@BindView(R.id.distance_txt)
	TextView distanceTxt;
	@BindView(R.id.restore_purchase_progress)
	MaterialProgressBar restorePurchaseProgress;

	/**
	 * Success callback for the update request; saveSettings must assign it before starting the
	 * loader, because onCreateLoader hands it to the request.
	 */
	private ApiRequest.OnRequestEventListener mUpdateFinishListener;
	/**
	 * Computed before a save, from the widgets against the still unchanged settings, because after
	 * a successful save the settings match the widgets and the comparison could no longer be made.
	 */
	private boolean hasRadarDependentChangesBeforeUpdate = false;

	/**
	 * Makes the mile and km items behave as a pair: clicking the checked one does nothing, while
	 * clicking the other checks it, unchecks its partner and converts the current distance.
	 */
	private final View.OnClickListener mCheckedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof AppCompatCheckedTextView) {
				AppCompatCheckedTextView textView = (AppCompatCheckedTextView) v;
				final int id = textView.getId();
				// The unit is already selected, so returning here keeps the distance from being
				// converted a second time.
				if (textView.isChecked()) {
					return;
				}
				textView.setChecked(!textView.isChecked());
				switch (id) {
					case R.id.distance_mi:
						distanceKm.setChecked(!textView.isChecked());
						distanceTxt.setText(getString(R.string.miles_in_data).toLowerCase());
						// Example: a left range of 80 km becomes (int) (80 / 1.6) = 50, and the
						// bar is then set up for miles with that value.
						prepareDistanceBar((int) (searchDistanceSeekBar.getLeftRange() / 1.6f));
						setSearchDistanceTextView(searchDistanceSeekBar.getLeftRange());
						break;
					case R.id.distance_km:
						distanceMi.setChecked(!textView.isChecked());
						distanceTxt.setText(getString(R.string.km_data).toLowerCase());
						// Example: a left range of 50 miles becomes (int) (50 * 1.6) = 80, and the
						// bar is then set up for km with that value.
						prepareDistanceBar((int) (searchDistanceSeekBar.getLeftRange() * 1.6f));
						setSearchDistanceTextView(searchDistanceSeekBar.getLeftRange());
						break;
				}
				verifySaveButton();
			}
		}
	};


	/**
	 * True when any widget differs from the cached settings or from the new-people and
	 * new-shoutout flags held by Amr; it drives the save button and decides whether saving is
	 * needed or the screen just goes back.
	 */
	private boolean isChanged() {
		final MeSettings settings = Amr.get().getCurrentUser().getSettings();
		// The age bar tops out at 50, so the stored upper age is clamped before the comparison; a
		// stored 100 and a bar at 50 count as equal.
		return settings.getAgeFrom() != ageSeekBar.getLeftRange()
				|| Math.min(settings.getAgeTo(), 50) != ageSeekBar.getRightRange()
				|| !getGender().equals(settings.getTargetGender())
				|| settings.getDistanceLimit() != searchDistanceSeekBar.getLeftRange()
				|| !getDistanceMeasure().equals(settings.getDistanceMeasure())
				|| settings.isVibrateOnNotification() != vibrate.isChecked()
				|| settings.isSoundOnNotification() != sound.isChecked()
				|| settings.isAcceptSuperLikePush() != superLikePush.isChecked()
				|| settings.isDistanceUnlimited() != unlimitedDistance.isChecked()
				|| Amr.get().isNotifyAboutNewPeople() != newPeoplePush.isChecked()
				|| Amr.get().isNotifyAboutNewShoutouts() != newShoutoutPush.isChecked();
	}

	/**
	 * Same comparison as isChanged, limited to age, gender, distance, unit and unlimited distance;
	 * the notification switches are left out.
	 */
	private boolean hasRadarDependentChanges() {
		final MeSettings settings = Amr.get().getCurrentUser().getSettings();
		return settings.getAgeFrom() != ageSeekBar.getLeftRange()
				|| Math.min(settings.getAgeTo(), 50) != ageSeekBar.getRightRange()
				|| !getGender().equals(settings.getTargetGender())
				|| settings.getDistanceLimit() != searchDistanceSeekBar.getLeftRange()
				|| !getDistanceMeasure().equals(settings.getDistanceMeasure())
				|| settings.isDistanceUnlimited() != unlimitedDistance.isChecked();
	}

	/**
	 * Maps the checked radio item to a gender code; anything other than female or male, including
	 * no selection, yields "B".
	 */
	private String getGender() {
		switch (genderRadioGroup.getCheckedRadioButtonId()) {
			case R.id.radio_female:
				return "F";
			case R.id.radio_male:
				return "M";
			default:
				return "B";
		}
	}

	/**
	 * Only the km item decides the result, so if neither item is checked the unit is "MI".
	 */
	private String getDistanceMeasure() {
		return distanceKm.isChecked() ? "KM" : "MI";
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.Screen("Settings", savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.settings_fragment_view, container, false);
		// Views must be bound before prepareView, which reads every bound field.
		ButterKnife.bind(this, rootView);
		prepareView(rootView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered here and removed in onStop, so restore callbacks arrive only while the
		// fragment is started.
		BillingManager.getInstance().addPurchaseRestoreListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		BillingManager.getInstance().removePurchaseRestoreListener(this);
	}

	/**
	 * Fills every widget from the cached settings before attaching listeners, so the initial
	 * setChecked and check calls reach no listener. It ends with verifySaveButton, so the save
	 * button starts in the state that matches.
	 */
	public void prepareView(View view) {

		version.setText(Utils.getVersionReadable(getContext()));

		final MeSettings settings = Amr.get().getCurrentUser().getSettings();

		// A code other than M, F or B leaves no item checked; getGender then reports "B", so
		// isChanged sees a difference from the start.
		switch (settings.getTargetGender()) {
			case "M":
				genderRadioGroup.check(R.id.radio_male);
				break;
			case "F":
				genderRadioGroup.check(R.id.radio_female);
				break;
			case "B":
				genderRadioGroup.check(R.id.radio_both);
				break;
		}

		updateGenderText();
		// This text is set again further down, after the unit items are checked and the distance
		// bar is prepared.
		setSearchDistanceTextView(settings.getDistanceLimit());

		if ("KM".equals(settings.getDistanceMeasure())) {
			distanceKm.setChecked(true);
			distanceTxt.setText(getString(R.string.km_data).toLowerCase());
		} else {
			distanceMi.setChecked(true);
			distanceTxt.setText(getString(R.string.miles_in_data).toLowerCase());
		}

		sound.setChecked(settings.isSoundOnNotification());
		vibrate.setChecked(settings.isVibrateOnNotification());
		superLikePush.setChecked(settings.isAcceptSuperLikePush());
		unlimitedDistance.setChecked(settings.isDistanceUnlimited());
		newPeoplePush.setChecked(Amr.get().isNotifyAboutNewPeople());
		newShoutoutPush.setChecked(Amr.get().isNotifyAboutNewShoutouts());

		logoutBtn.setOnClickListener(this);
		mFloatButton.setOnClickListener(this);
		contactsUsBtn.setOnClickListener(this);
		sound.setOnCheckedChangeListener(this);
		vibrate.setOnCheckedChangeListener(this);
		superLikePush.setOnCheckedChangeListener(this);
		newPeoplePush.setOnCheckedChangeListener(this);
		newShoutoutPush.setOnCheckedChangeListener(this);
		unlimitedDistance.setOnCheckedChangeListener(this);
		genderRadioGroup.setOnCheckedChangeListener(new CheckedTextViewRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CheckedTextViewRadioGroup group, int checkedId) {
				updateGenderText();
				verifySaveButton();
			}
		});
		distanceKm.setOnClickListener(mCheckedClickListener);
		distanceMi.setOnClickListener(mCheckedClickListener);

		// Age bar spans 16 to 50 and starts at the stored range; a stored upper age above 50 is
		// shown at 50.
		ageSeekBar.init(16, 50, settings.getAgeFrom(), Math.min(50, settings.getAgeTo()));
		ageSeekBar.setMinRange(4);
		ageSeekBar.setOnRangeChangeListener(new RangeBar.SimpleOnRangeChangeListener() {
			@Override
			public void onRangeChange(RangeBar seekBar, int minValue, int maxValue, boolean fromUser) {
				Log.e(TAG, "min: " + minValue + ", max: " + maxValue);
				applyAgeText(minValue, maxValue);
			}

			@Override
			public void onRangeChangeFinish(RangeBar seekBar, int minValue, int maxValue, boolean fromUser) {
				Log.e(TAG, "onRangeChangeFinish");
				verifySaveButton();
			}
		});
		applyAgeText();

		// Called after the unit items are checked, because prepareDistanceBar picks its bounds
		// from the km item.
		prepareDistanceBar(settings.getDistanceLimit());
		searchDistanceSeekBar.setOnRangeChangeListener(new RangeBar.SimpleOnRangeChangeListener() {
			@Override
			public void onRangeChange(RangeBar seekBar, int minValue, int maxValue, boolean fromUser) {
				setSearchDistanceTextView(maxValue);
			}

			@Override
			public void onRangeChangeFinish(RangeBar seekBar, int minValue, int maxValue, boolean fromUser) {
				setSearchDistanceTextView(maxValue);
				verifySaveButton();
			}
		});
		setSearchDistanceTextView(searchDistanceSeekBar.getLeftRange());

		deleteAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion starts only after the user confirms in this dialog.
				Utils.confirmDialog(getActivity(), R.string.delete_account_plain_text, R.string.are_you_shure_you_want_to_delete_your_account_plain_text, R.string.delete_account_plain_text, new Runnable() {
					@Override
					public void run() {
						deleteAccount();
					}
				});
			}
		});
		view.findViewById(R.id.logo_parent).setOnClickListener(this);
		view.findViewById(R.id.restore_purchase_btn).setOnClickListener(this);
		// Shows the spinner right away if a restore is already running when the view is built.
		restorePurchaseProgress.setVisibility(BillingManager.getInstance().isRestoringPurchases() ? View.VISIBLE : View.GONE);
		verifySaveButton();
	}

	/**
	 * Passes 2 and 160 to setProgress for km, or 2 and 100 for miles (160 km is roughly 100 miles,
	 * matching the 1.6 factor), puts the left thumb at the given value and disables the bar while
	 * the unlimited switch is on.
	 */
	private void prepareDistanceBar(int defaultValue) {
		if (distanceKm.isChecked()) {
			searchDistanceSeekBar.setProgress(2, 160);
			searchDistanceSeekBar.setLeftRange(defaultValue);
		} else {
			searchDistanceSeekBar.setProgress(2, 100);
			searchDistanceSeekBar.setLeftRange(defaultValue);
		}
		searchDistanceSeekBar.setEnabled(!unlimitedDistance.isChecked());
	}

	private void applyAgeText() {
		applyAgeText(ageSeekBar.getLeftRange(), ageSeekBar.getRightRange());
	}

	/**
	 * The top value 50 is shown as "50+" for no upper limit; for example 18 and 50 display as "18
	 * - 50+", and 18 and 35 as "18 - 35".
	 */
	private void applyAgeText(int min, int max) {
		if (max >= 50) {
			ageTxt.setText(String.format("%d - %d+", min, 50));
		} else {
			ageTxt.setText(String.format("%d - %d", min, max));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.contacts_us_btn:
				// The contact dialog needs storage write permission; it opens here when permission
				// is already granted, otherwise from onRequestPermissionsResult once it is
				// granted.
				if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE_PERMISSION);
				} else {
					DialogUtils.showContactsUsMainDialog(getActivity());
				}
				break;
			case R.id.logo_parent:
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dating-site.example/"));
				// resolveActivity guards startActivity, which would throw
				// ActivityNotFoundException if no app can handle the intent.
				if (browserIntent.resolveActivity(getContext().getPackageManager()) != null) {
					startActivity(browserIntent);
				} else {
					Toast.makeText(getContext(), "Browser not found", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.fab:
				saveSettingsIfNeeded();
				break;
			case R.id.logout_btn:
				showLogoutConfirmationDialog();
				break;
			case R.id.restore_purchase_btn:
				// Progress shows through onPurchaseRestoreStart and onPurchaseRestoreFinish, which
				// arrive while this fragment is registered.
				BillingManager.getInstance().restorePurchases();
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQ_WRITE_PERMISSION) {
			// Also checks for an activity, since the result can arrive after the fragment is
			// detached.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && getActivity() != null) {
				DialogUtils.showContactsUsMainDialog(getActivity());
			} else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				new InnerBuilder(getActivity()).title(R.string.storage_access_denied_title)
						.message(R.string.storage_access_denied_message).immediately()
						.confirmText(R.string.settings_plain_text)
						.onConfirmClick(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Utils.openSystemSettings(v.getContext(), ReqCode.SETTINGS_PERMISSION);
							}
						}).dismissText(R.string.cancel_plain_text).show();
			}
		}
	}

	/**
	 * Blank while distance is unlimited; otherwise any value under 2 is shown as 2, the same floor
	 * saveSettings sends.
	 */
	private void setSearchDistanceTextView(int max) {
		if (unlimitedDistance.isChecked()) {
			searchDistanceTxt.setText("");
		} else {
			final StringBuilder builder = new StringBuilder();
			max = max < 2 ? 2 : max;
			if (distanceKm.isChecked()) {
				builder.append(max).append(" " + getString(R.string.km_data).toLowerCase());
			} else {
				builder.append(max);
				if (max == 1) {
					builder.append(" " + getString(R.string.mile_data).toLowerCase());
				} else {
					builder.append(" " + getString(R.string.miles_data).toLowerCase());
				}
			}
			searchDistanceTxt.setText(builder);
		}
	}

	/**
	 * Reads every widget into locals once, so the success callback writes back exactly the values
	 * that were sent, even if the widgets change while the request runs.
	 */
	private void saveSettings() {

		final int ageFrom = ageSeekBar.getLeftRange();
		final int ageTo = ageSeekBar.getRightRange();
		final String gender = getGender();
		final boolean bNotificationSound = sound.isChecked();
		final boolean bNotificationVibrate = vibrate.isChecked();
		final boolean bNotificationSuperLikePush = superLikePush.isChecked();
		final boolean bUnlimitedDistance = unlimitedDistance.isChecked();

		// Switch values go to the server as the strings "1" and "0".
		final String soundValue = bNotificationSound ? "1" : "0";
		final String vibrateValue = bNotificationVibrate ? "1" : "0";
		final String superLikeValue = bNotificationSuperLikePush ? "1" : "0";
		final String unlimitedValue = !bUnlimitedDistance ? "0" : "1";
		// Same floor of 2 that the distance label shows.
		final int distance = Math.max(2, searchDistanceSeekBar.getLeftRange());
		final String distanceMeasure = distanceKm.isChecked() ? "KM" : "MI";
		// These two flags are not part of the patch; they are applied locally, and only on
		// success.
		final boolean bNotifyAboutNewPeople = newPeoplePush.isChecked();
		final boolean bNotifyAboutNewShoutout = newShoutoutPush.isChecked();

		// The top of the age bar (50) is sent as 100, i.e. no upper age limit
		final JsonBuilder builder = JsonBuilder.Create().Value("target_gender", gender).Value("age_from", ageFrom)
				.Value("age_to", ageTo >= 50 ? 100 : ageTo).Value("distance_measure", distanceMeasure)
				.Value("distance_limit", distance).Value("device_vibration", vibrateValue)
				.Value("device_sound", soundValue).Value("push_superlike_new", superLikeValue)
				.Value("distance_unlimited", unlimitedValue);

		// The patch travels to onCreateLoader in the loader args bundle.
		Bundle bundle = new Bundle(1);
		bundle.putString(PATCH_JSON, builder.build());
		mUpdateFinishListener = new ApiRequest.SimpleRequestEventListener() {
			@Override
			public void onRequestFinishSuccessful(ApiRequest request, Object result) {
				super.onRequestFinishSuccessful(request, result);

				// The cached radar users are dropped here and requested again at the end, after
				// the new settings are stored.
				Amr.get().dropRadarUsers();

				final MeSettings settings = Amr.get().getCurrentUser().getSettings();
				settings.setAgeFrom(ageFrom);
				// Stores the bar value, such as 50, rather than the 100 that was sent; isChanged
				// clamps either one to 50, so they compare equal.
				settings.setAgeTo(ageTo);
				settings.setTargetGender(gender);
				settings.setDistanceMeasure(distanceMeasure);
				settings.setDistanceLimit(distance);
				settings.setDistanceUnlimited(bUnlimitedDistance);
				settings.setSoundOnNotification(bNotificationSound);
				settings.setVibrateOnNotification(bNotificationVibrate);
				settings.setAcceptSuperLikePush(bNotificationSuperLikePush);

				AmorettoApplication application = (AmorettoApplication) getContext().getApplicationContext();
				// An alarm starts or stops only when its flag actually flips, so an alarm that is
				// already running is not restarted.
				if (bNotifyAboutNewPeople != Amr.get().isNotifyAboutNewPeople()) {
					Amr.get().setNotifyAboutNewPeople(bNotifyAboutNewPeople);
					if (bNotifyAboutNewPeople) {
						application.startRadarAlarm();
					} else {
						application.stopRadarAlarm();
					}
				}

				if (bNotifyAboutNewShoutout != Amr.get().isNotifyAboutNewShoutouts()) {
					Amr.get().setNotifyAboutNewShoutouts(bNotifyAboutNewShoutout);
					if (bNotifyAboutNewShoutout) {
						application.startShoutoutAlarm();
					} else {
						application.stopShoutoutAlarm();
					}
				}

				// Persists the updated settings object locally, after all of its fields are set.
				FastlineSql.get().insertOrUpdate(settings);
				Amr.get().requestRadarUsers();
			}
		};
		// mUpdateFinishListener must already be set here, because onCreateLoader reads it while
		// creating the update request.
		toggleLoader(UPDATE_LOADER, bundle, this);
	}

	public void saveSettingsIfNeeded() {
		// With no changes, the save button just navigates back without a request.
		if (isChanged()) {
			hasRadarDependentChangesBeforeUpdate = hasRadarDependentChanges();
			saveSettings();
		} else {
			getActivity().onBackPressed();
		}
	}

	private void showLogoutConfirmationDialog() {
		Utils.confirmDialog(getContext(), R.string.logout_plain_text, R.string.are_you_sure_you_want_to_logout_plain_text, R.string.logout_plain_text, new Runnable() {
			@Override
			public void run() {
				// FBManager.INSTANCE.logout runs before the logout loader starts, so it happens
				// whatever the server request returns.
				FBManager.INSTANCE.logout();
				toggleLoader(LOGOUT_LOADER, null, SettingsFragment.this);
			}
		});
	}

	private void deleteAccount() {
		// Uses initLoader, which reuses an existing loader with this id; onLoadFinished destroys
		// each loader after it runs, so a later delete starts fresh.
		if (isActive()) {
			getLoaderManager().initLoader(DELETE_LOADER, null, this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the unlimited switch needs extra work, enabling or disabling the bar and blanking
		// or restoring the label; every switch then re-evaluates the save button.
		switch (buttonView.getId()) {
			case R.id.check_box_unlimited_distance:
				searchDistanceSeekBar.setEnabled(!unlimitedDistance.isChecked());
				setSearchDistanceTextView(searchDistanceSeekBar.getLeftRange());
				break;
		}
		verifySaveButton();
	}

	private void updateGenderText() {
		switch (genderRadioGroup.getCheckedRadioButtonId()) {
			case R.id.radio_both:
				showTxt.setText(R.string.both_only);
				break;
			case R.id.radio_female:
				showTxt.setText(R.string.women_only);
				break;
			case R.id.radio_male:
				showTxt.setText(R.string.men_only);
				break;
		}
	}

	/**
	 * Shows the save button only while isChanged is true. It animates a spacer between 0 and the
	 * button height plus its bottom margin over 200 ms; for example, a 56 px button with a 16 px
	 * margin gives a 72 px spacer.
	 */
	private void verifySaveButton() {
		boolean haveChanges = isChanged();
		Log.e(TAG, "haveChanges: " + haveChanges);
		// The isShown checks keep an animation from starting when the button already matches the
		// change state.
		if (!haveChanges && mFloatButton.isShown()) {
			mFloatButton.hide();
			ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
			animator.setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					ViewGroup.LayoutParams params = mSpaceStub.getLayoutParams();
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mFloatButton.getLayoutParams();
					// The hide path shrinks the spacer from full height to 0 as the fraction runs
					// from 0 to 1; the show path below does the reverse.
					params.height = (int) ((mFloatButton.getHeight() + layoutParams.bottomMargin) * (1.0f - animation.getAnimatedFraction()));
					mSpaceStub.requestLayout();
				}
			});
			animator.start();
		} else if (haveChanges && !mFloatButton.isShown()) {
			mFloatButton.show();
			ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
			animator.setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					ViewGroup.LayoutParams params = mSpaceStub.getLayoutParams();
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mFloatButton.getLayoutParams();
					params.height = (int) ((mFloatButton.getHeight() + layoutParams.bottomMargin) * animation.getAnimatedFraction());
					mSpaceStub.requestLayout();
				}
			});
			animator.start();
		}
	}

	@Override
	public String getToolbarTitle() {
		return getString(R.string.navigation_settings);
	}

	@androidx.annotation.NonNull
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		// Each branch shows a progress dialog under its own tag before returning the request
		// loader; onLoadFinished dismisses that dialog by the same tag.
		if (id == DELETE_LOADER) {
			ProgressDialogFragment.showIfAllow(ProgressDialogFragment.create(R.string.please_wait_plain_text),
					getChildFragmentManager(), DELETE_PROGRESS_DIALOG);
			return AmrApi.MeDelete().loader(getContext());
		} else if (id == UPDATE_LOADER) {
			ProgressDialogFragment.showIfAllow(ProgressDialogFragment.create(R.string.please_wait_plain_text),
					getChildFragmentManager(), UPDATE_PROGRESS_DIALOG);
			final String json = args.getString(PATCH_JSON);
			return AmrApi.MeEdit(json).setTag(json).loader(getContext(), mUpdateFinishListener);
		} else if (id == LOGOUT_LOADER) {
			ProgressDialogFragment.showIfAllow(ProgressDialogFragment.create(R.string.please_wait_plain_text),
					getChildFragmentManager(), LOGOUT_PROGRESS_DIALOG);
			return AmrApi.Logout().loader(getContext());
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(@androidx.annotation.NonNull Loader<Object> loader, Object result) {
		if (loader.getId() == DELETE_LOADER) {
			// On error the message is shown and the user stays signed in; on success the
			// application object logs out through the hosting activity.
			if (result instanceof ApiError) {
				ErrorKeys.showError(loader.getContext(), (ApiError) result);
			} else {
				((AmorettoApplication) getContext().getApplicationContext()).logout((BaseActivity) getActivity());
			}
			ProgressDialogFragment.dismiss(getChildFragmentManager(), DELETE_PROGRESS_DIALOG);
		} else if (loader.getId() == UPDATE_LOADER) {
			// The update branch dismisses its dialog before reacting to the result, while delete
			// and logout dismiss theirs afterward.
			ProgressDialogFragment.dismiss(getChildFragmentManager(), UPDATE_PROGRESS_DIALOG);
			if (result instanceof ApiError) {
				ErrorKeys.showError(loader.getContext(), (ApiError) result);
			} else {
				// Back navigation is posted to the view's message queue rather than run inside the
				// loader callback; after going back, a change to the people filters also calls
				// navigateTo(0) on the main activity.
				getView().post(new Runnable() {
					@Override
					public void run() {
						getActivity().onBackPressed();
						if (hasRadarDependentChangesBeforeUpdate && getActivity() instanceof MainActivity) {
							((MainActivity) getActivity()).navigateTo(0);
						}
					}
				});
			}
		} else if (loader.getId() == LOGOUT_LOADER) {
			if (result instanceof ApiError) {
				ErrorKeys.showError(loader.getContext(), (ApiError) result);
			} else {
				((AmorettoApplication) getContext().getApplicationContext()).logout((BaseActivity) getActivity());
			}
			ProgressDialogFragment.dismiss(getChildFragmentManager(), LOGOUT_PROGRESS_DIALOG);
		}
		// Every finished loader is destroyed, so the next request with the same id creates a new
		// loader instead of returning the old result.
		getLoaderManager().destroyLoader(loader.getId());
	}

	@Override
	public void onLoaderReset(@androidx.annotation.NonNull Loader<Object> loader) {

	}

	@Override
	public void onPurchaseRestoreStart() {
		// Fades the restore spinner in; onPurchaseRestoreFinish fades it out again.
		AnimHelper.doAlpha(restorePurchaseProgress, true);
	}

	@Override
	public void onPurchaseRestoreFinish() {
		AnimHelper.doAlpha(restorePurchaseProgress, false);
		// The toast is shown on every finish callback, with no check of what the restore returned.
		Toast.makeText(getContext(), R.string.purchase_was_restored, Toast.LENGTH_SHORT).show();
	}

	@Override
	public int getNavigationId() {
		return 3;
	}

	@Override
	public boolean isUpNavigated() {
		return true;
	}
}
