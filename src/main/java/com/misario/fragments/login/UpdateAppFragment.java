/*
 * Tells the user that an app update is available or required, in one of two styles chosen by a
 * boolean argument. The create factories store the flag in the fragment arguments, and onCreate
 * copies it into isLarge. The title, description and layout getters then branch on isLarge. A tap
 * on the action button opens the app's store page. The remind-later and skip-version buttons close
 * an UpdateAppActivity host, and skip-version first records the current version as skipped.
 */
package com.misario.fragments.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.misario.R;
import com.misario.activity.UpdateAppActivity;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.fragments.BaseInfoFragment;
import com.misario.utils.Utils;

public class UpdateAppFragment extends BaseInfoFragment {

	public static final String TAG = UpdateAppFragment.class.getSimpleName();

	public static final String ARG_LARGE_STYLE = "large";

	/**
	 * Nullable because the chosen layout may lack this button; the binding then leaves the field
	 * null and attaches no listener.
	 */
	@BindView(R.id.remind_later)
	@Nullable
	Button btnRemindLater;

	@BindView(R.id.skip_version)
	@Nullable
	Button btnSkipVersion;

	private boolean isLarge = false;

	/**
	 * For example, create(true) yields arguments {large=true}, so the fragment uses the large
	 * layout and the "new version available" texts.
	 */
	public static UpdateAppFragment create(boolean largeStyle) {
		UpdateAppFragment fragment = new UpdateAppFragment();
		Bundle bundle = new Bundle(1);
		bundle.putBoolean(ARG_LARGE_STYLE, largeStyle);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static UpdateAppFragment create(Intent intent) {
		// An intent without the extra falls back to false, the default style.
		return create(intent.getBooleanExtra(UpdateAppFragment.ARG_LARGE_STYLE, false));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments at all, isLarge is false.
		isLarge = getArguments() != null && getArguments().getBoolean(ARG_LARGE_STYLE);
		if (!isLarge) {
			// Only the default style logs the screen to analytics.
			Analytics.Screen("App Update Required", savedInstanceState);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (btnRemindLater != null) {
			btnRemindLater.setText(R.string.remind_me_later_plain_text);
		}
		if (btnSkipVersion != null) {
			btnSkipVersion.setText(R.string.skip_this_version_plain_text);
		}
	}

	@Override
	public CharSequence getTitle() {
		return isLarge ? getString(R.string.new_version_of_amoretto_app_plain_text) : getString(R.string.you_must_update_now_plain_text);
	}

	@Override
	public CharSequence getDescription() {
		return isLarge ? getString(R.string.new_version_of_amoretto_app_is_available_plain_text) : getString(R.string.this_version_of_amoretto_app_has_expired_plain_text);
	}

	@Override
	public CharSequence getActionText() {
		return getString(R.string.update_now_plain_text);
	}

	@Override
	public int getLayoutId() {
		return isLarge ? R.layout.large_update_fragment_view : super.getLayoutId();
	}

	@OnClick({R.id.remind_later, R.id.skip_version})
	@Optional
	@Override
	protected void onActionClick(View v) {
		switch (v.getId()) {
			case R.id.btn_action:
				String appPackageName = getContext().getPackageName();
				try {
					// Tries the market: scheme first; if no activity handles it, the same package
					// id opens on the store's web page instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}
				break;
			case R.id.remind_later:
				performFinish();
				break;
			case R.id.skip_version:
				// The current version is saved as skipped before the screen closes.
				Amr.get().setSkipVersion(Utils.getCurrentVersion(getContext()));
				performFinish();
				break;
		}
	}

	private void performFinish() {
		// On any other host activity, remind-later and skip-version do nothing visible.
		if (getActivity() instanceof UpdateAppActivity) {
			((UpdateAppActivity) getActivity()).finishWithTransitions();
		}
	}

	@Override
	public int getImage() {
		return R.drawable.ic_logo_120;
	}

}
