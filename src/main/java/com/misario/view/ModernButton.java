/*
 * Compound button that shows a title and an icon while idle and a progress bar while loading. init
 * reads the title, icon, icon tint, progress color and starting state from attributes, falling
 * back to the theme's primary color. onFinishInflate then finds the children by the ids title,
 * icon and progressBar and applies everything. Any child may be absent, and each apply method
 * skips the ones that are null. Setters called before inflation finishes only store values, and
 * they take effect when onFinishInflate applies them.
 */
package com.misario.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.misario.Log;
import com.misario.R;
import com.misario.utils.Utils;

public class ModernButton extends LinearLayout {

    public static final String TAG = "ModernButton";
    private TextView mTitle;
    private ImageView mIcon;
    private ProgressBar mProgress;
    private String mTitleStr;
    private Drawable mIconDrawable;
    private ColorStateList mIconTintList;
    private int mProgressColor;
    private State mState = State.Idle;

    public ModernButton(Context context) {
        super(context);
        init(null);
    }

    public ModernButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ModernButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Every attribute is optional, and without an attribute set only the theme color fallback
     * runs.
     */
    void init(AttributeSet attrs) {
        boolean isProgressColorFound = false;

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ModernButton);
            mTitleStr = typedArray.getString(R.styleable.ModernButton_mb_title);
            if (typedArray.hasValue(R.styleable.ModernButton_mb_icon))
                mIconDrawable = Utils.getVectorDrawable(getContext(), typedArray.getResourceId(R.styleable.ModernButton_mb_icon, -1));
            if (typedArray.hasValue(R.styleable.ModernButton_mb_progressColor)) {
                // The -1 default is never used, because hasValue was checked first.
                mProgressColor = typedArray.getColor(R.styleable.ModernButton_mb_progressColor, -1);
                isProgressColorFound = true;
            }

            mIconTintList = typedArray.getColorStateList(R.styleable.ModernButton_mb_iconTint);
            // The integer is used as an enum ordinal, so 0 is Idle and 1 is Loading, and any other
            // value throws ArrayIndexOutOfBoundsException.
            mState = State.values()[typedArray.getInt(R.styleable.ModernButton_mb_state, 0)];
            typedArray.recycle();
        }

        // Fall back to the theme's primary color for the progress bar
        if (!isProgressColorFound) {
            TypedValue colorAttrValue = new TypedValue();
            // resolveRefs is true, so data holds the final value after following references.
            getContext().getTheme().resolveAttribute(R.attr.colorPrimary, colorAttrValue, true);
            mProgressColor = colorAttrValue.data;
        }
    }

    @Override
    protected void onFinishInflate() {
        mTitle = findViewById(R.id.title);
        mIcon = findViewById(R.id.icon);
        mProgress = findViewById(R.id.progressBar);
        if (mProgress != null && mProgress.getProgressDrawable() != null) {
            // SRC_IN paints the progress drawable's shape in the single progress color.
            mProgress.getProgressDrawable().setColorFilter(mProgressColor, PorterDuff.Mode.SRC_IN);
        }
        applyTitle();
        applyIcon();
        applyState();
        super.onFinishInflate();
    }

    public void setState(State state) {
        // Setting the same state again does nothing, so visibility is not reapplied.
        if (mState != state) {
            this.mState = state;
            applyState();
        }
    }

    public State getState() {
        return mState;
    }

    private void applyTitle() {
        if (mTitle != null) {
            // Both null and empty titles hide the title view.
            if (TextUtils.isEmpty(mTitleStr))
                mTitle.setVisibility(View.GONE);
            else {
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(mTitleStr);
            }
        }
    }

    private void applyIcon() {
        if (mIcon != null) {
            if (mIconDrawable == null) {
                mIcon.setVisibility(View.GONE);
            } else {
                Log.e(TAG, "mIconTintList: " + mIconTintList);
                // A TintView receives the tint list itself. Any other ImageView gets the tint set
                // directly on the drawable through DrawableCompat.
                if (mIconTintList != null) {
                    if (mIcon instanceof TintView) {
                        ((TintView) mIcon).setTintList(mIconTintList);
                    } else DrawableCompat.setTintList(mIconDrawable, mIconTintList);
                }

                mIcon.setImageDrawable(mIconDrawable);
                mIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setTitle(String title) {
        mTitleStr = title;
        applyTitle();
    }

    public void setTitle(int id) {
        // An unknown resource id throws Resources.NotFoundException.
        setTitle(getResources().getString(id));
    }

    private void applyState() {
        switch (mState) {
            case Idle: {
                // Reapplies icon and title, so each comes back only if it has content.
                applyIcon();
                applyTitle();
                if (mProgress != null)
                    mProgress.setVisibility(View.GONE);
                break;
            }

            case Loading: {
                // Like Idle, this branch skips title and icon children that do not exist.
                if (mTitle != null)
                    mTitle.setVisibility(View.GONE);
                if (mIcon != null)
                    mIcon.setVisibility(View.GONE);
                if (mProgress != null)
                    mProgress.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public enum State {
        Idle, Loading
    }
}
