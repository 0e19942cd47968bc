package com.misario.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout that treats its checkable children, such as CheckedTextViews, as radio buttons:
 * tapping one checks it and unchecks the others. Children are told apart by their ids.
 */
public class CheckedTextViewRadioGroup extends LinearLayout {

    private int mCheckedId = View.NO_ID;
    private OnCheckedChangeListener mListener;

    private final OnClickListener mChildClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            check(v.getId());
        }
    };

    public CheckedTextViewRadioGroup(Context context) {
        super(context);
    }

    public CheckedTextViewRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof Checkable) {
            child.setOnClickListener(mChildClickListener);
            // A child inflated as checked becomes the checked one.
            if (((Checkable) child).isChecked()) {
                mCheckedId = child.getId();
            }
        }
        super.addView(child, index, params);
    }

    /**
     * Checks the child with this id and unchecks the previous one; the listener hears only real
     * changes.
     */
    public void check(int id) {
        if (id == mCheckedId) {
            return;
        }
        setCheckedStateForView(mCheckedId, false);
        setCheckedStateForView(id, true);
        mCheckedId = id;
        if (mListener != null) {
            mListener.onCheckedChanged(this, id);
        }
    }

    /**
     * View.NO_ID while nothing is checked.
     */
    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    private void setCheckedStateForView(int id, boolean checked) {
        final View view = id != View.NO_ID ? findViewById(id) : null;
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckedTextViewRadioGroup group, int checkedId);
    }
}
