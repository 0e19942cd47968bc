/*
 * Builds a simple info screen of image, title, two descriptions and an action button, filled from
 * abstract and overridable content hooks. onCreateView inflates the layout and binds it with
 * ButterKnife; after BaseFragment sets up the toolbar, initialize fills each view. Every view is
 * optional, and a text view whose content is null or empty is hidden. The instance survives
 * configuration changes, while its views are unbound in onDestroyView and rebound on the next
 * onCreateView.
 */
package com.misario.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.misario.R;

public abstract class BaseInfoFragment extends BaseFragment {

    @BindView(R.id.image)
    @Nullable
    ImageView mImage;

    @BindView(R.id.title)
    @Nullable
    TextView mTitle;

    @BindView(R.id.description_primary)
    @Nullable
    TextView mPrimaryDescription;

    @BindView(R.id.description_secondary)
    @Nullable
    TextView mSecondaryDescription;

    @BindView(R.id.btn_action)
    @Nullable
    Button btnAction;

    private Unbinder mViewUnbinder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the retained instance outlives its views, the view references are cleared in
        // onDestroyView rather than kept.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
        // The unbinder is stored so that onDestroyView can release the views bound here.
        mViewUnbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mViewUnbinder != null) {
            mViewUnbinder.unbind();
            mViewUnbinder = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, so the toolbar is already configured before the content is applied.
        initialize();
    }

    public CharSequence getSecondaryDescription() {
        return null;
    }

    public CharSequence getActionText() {
        return null;
    }

    /**
     * Each apply step reads its getter again, so updateDescriptions or updateActionButton can be
     * called later to refresh just those views.
     */
    protected void initialize() {
        applyTitle(mTitle);
        if (shouldApplyImage()) {
            applyImage(mImage);
        } else if (mImage != null) {
            mImage.setVisibility(View.GONE);
        }
        updateActionButton();
        updateDescriptions();
    }

    protected void updateDescriptions() {
        applyPrimaryDescription(mPrimaryDescription);
        applySecondaryDescription(mSecondaryDescription);
    }

    protected void updateActionButton() {
        applyAction(btnAction);
    }

    protected void applyTitle(TextView textView) {
        verifyView(textView, getTitle());
    }

    protected void applyPrimaryDescription(TextView textView) {
        verifyView(textView, getDescription());
    }

    protected void applySecondaryDescription(TextView textView) {
        verifyView(textView, getSecondaryDescription());
    }

    protected void applyAction(Button textView) {
        verifyView(textView, getActionText());
    }

    @SuppressWarnings("ConstantConditions")
    protected void applyImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        // Also checked here, so a direct call hides the image on small screens too, not just a
        // call through initialize.
        if (getResources().getBoolean(R.bool.isSmallScreen)) {
            imageView.setVisibility(View.GONE);
            return;
        }

        final int resourceId = getImage();
        // A non-positive id leaves whatever image the layout already set.
        if (resourceId > 0) {
            imageView.setImageResource(resourceId);
        }
    }

    public int getLayoutId() {
        return R.layout.info_fragment_view;
    }

    /**
     * Returns whether the view ends up shown, and a null view returns false without any change.
     * For example, content "" hides the view, while "Hi" sets the text and makes the view visible.
     */
    private boolean verifyView(TextView textView, CharSequence content) {
        if (textView == null) {
            return false;
        }

        if (TextUtils.isEmpty(content)) {
            textView.setVisibility(View.GONE);
            return false;
        } else {
            textView.setText(content);
            textView.setVisibility(View.VISIBLE);
            return true;
        }

    }

    private boolean shouldApplyImage() {
        return !getResources().getBoolean(R.bool.isSmallScreen);
    }

    @OnClick(R.id.btn_action)
    @Optional
    protected void onActionClick(View view) {

    }

    public abstract CharSequence getTitle();

    public abstract int getImage();

    public abstract CharSequence getDescription();

}
