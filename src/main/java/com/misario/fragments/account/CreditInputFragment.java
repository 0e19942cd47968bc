/*
 * Abstract base for screens where the user types a value to gain credits for a PointsVariant.
 * onCreate reads the variant passed by AccountFragment.openFragment; onViewCreated wires the edit
 * field, the clear and action buttons, and fills the header from subclass hooks. Each text change
 * runs verifyActionButton, which enables the action only for non-blank input, and the IME send key
 * clicks the action while it is enabled. The keyboard is shown 200 ms after resume, and a pending
 * show is cancelled on pause.
 */
package com.misario.fragments.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.misario.R;
import com.misario.fragments.BaseFragment;
import com.misario.redesign.utils.ExtensionsKt;
import com.misario.view.AnimHelper;
import com.misario.view.ModernButton;

public abstract class CreditInputFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object> {

    private PointsVariant mVariant;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must hold the variant; getToolbarTitle dereferences it, so a fragment created
        // without it fails there.
        mVariant = (PointsVariant) getArguments().getSerializable(AccountFragment.ARG_POINTS_VARIANT);
    }

    @Override
    public boolean isUpNavigated() {
        return true;
    }

    @Override
    public String getToolbarTitle() {
        return getString(mVariant.getTitle());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_credit_input, container, false);
    }

    private TextView txtError;
    private TextView txtCreditCount;
    private TextView txtDescription;
    private View btnClear;
    private EditText mEdit;
    private ModernButton btnAction;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtError = view.findViewById(R.id.txt_error);
        txtCreditCount = view.findViewById(R.id.txt_credit_count);
        txtDescription = view.findViewById(R.id.txt_description);
        btnClear = view.findViewById(R.id.btn_clear);
        mEdit = view.findViewById(R.id.edit);
        btnAction = view.findViewById(R.id.action_button);

        // getFilters is called once each time the view is created, and its filters apply to
        // everything typed or set.
        mEdit.setFilters(getFilters());
        mEdit.addTextChangedListener(mEditWatcher);
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // Any other action, or send while the button is disabled, returns false, so the
                // default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (btnAction.isEnabled()) {
                        btnAction.performClick();
                        consumed = true;
                    }
                }
                return consumed;
            }
        });

        txtDescription.setText(getDescription());
        // A positive increase shows the highlighted count; zero or a negative value hides the
        // whole header row.
        if (getCreditIncrease() > 0) {
            txtCreditCount.setText(CreditsUtils.obtainHighlightedText(getContext(), R.string.credits_get_header_stub, getCreditIncrease()));
        } else {
            view.findViewById(R.id.credit_input_header_parent).setVisibility(View.GONE);
        }

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which disables the action and hides this
                // button again.
                mEdit.setText(null);
            }
        });

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClick(v);
            }
        });

    }

    private final Runnable mShowKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            ExtensionsKt.showKeyboard(mEdit);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The show is posted on the view, so onPause can remove it; leaving within 200 ms then
            // does not raise the keyboard over the next screen.
            getView().postDelayed(mShowKeyboardRunnable, 200);
        }
        verifyActionButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            getView().removeCallbacks(mShowKeyboardRunnable);
        }
        ExtensionsKt.hideKeyboard(mEdit);
    }

    protected EditText getEdit() {
        return mEdit;
    }

    protected String getCurrentText() {
        return mEdit.getText().toString();
    }

    protected void setActionButtonState(ModernButton.State state) {
        btnAction.setState(state);
    }

    private final TextWatcher mEditWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            verifyActionButton();
        }
    };

    /**
     * Left empty: subclasses that start loaders get no reset handling here.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    private void verifyActionButton() {
        // Whitespace does not count: "  " trims to 0, which disables the action and hides the
        // clear button, while " 5 " trims to 1, which enables both.
        boolean isActive = TextUtils.getTrimmedLength(getCurrentText()) > 0;
        btnAction.setEnabled(isActive);
        AnimHelper.doAlpha(btnClear, View.INVISIBLE, isActive);
    }

    protected abstract InputFilter[] getFilters();

    protected abstract String getDescription();

    protected abstract int getCreditIncrease();

    protected abstract void onActionButtonClick(View clicked);
}
