/*
 * Collects a promo code as credit input, accepting only letters, digits and hyphens, and submits
 * it with the hyphens removed through a loader. A click on the action button starts the loader.
 * onCreateLoader hides the keyboard, shows a busy button and builds the request. onLoadFinished
 * resets the button, then either shows the error or closes the screen after a short delay.
 */
package com.misario.fragments.account;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;

import androidx.loader.content.Loader;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.AmrApi;
import com.misario.core.ErrorKeys;
import com.misario.redesign.MainActivity;
import com.misario.redesign.utils.ExtensionsKt;
import com.misario.view.ModernButton;

import maestro123.easyapp.network.ApiError;

public class PromoSubmitFragment extends CreditInputFragment {

    public static final String TAG = "PromoSubmitFragment";

    public static final int PROMO_LOADER_ID = 0;

    @Override
    protected String getDescription() {
        return getString(R.string.promo_input_description);
    }

    @Override
    protected InputFilter[] getFilters() {
        return new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int destStart, int destEnd) {
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (!Character.isWhitespace(c) && Character.isLetterOrDigit(c) || c == '-') continue;
                    return "";
                }
                return null;
            }
        }};
    }

    @Override
    protected void onActionButtonClick(View v) {
        toggleLoader(PROMO_LOADER_ID, this);
    }

    @Override
    protected String getCurrentText() {
        // Hyphens are accepted while typing but stripped here, so "AB-12" is sent as "AB12".
        return super.getCurrentText().replaceAll("-", "");
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        if (id == PROMO_LOADER_ID) {
            ExtensionsKt.hideKeyboard(getEdit());
            setActionButtonState(ModernButton.State.Loading);
            return AmrApi.Promo(getCurrentText()).loader(getContext(), Amr.get().PromoResultListener);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (loader.getId() == PROMO_LOADER_ID) {
            setActionButtonState(ModernButton.State.Idle);
            if (data instanceof ApiError) {
                // Tapping the error view brings the keyboard back so the user can correct the
                // code.
                ErrorKeys.showError(getContext(), (ApiError) data, view -> ExtensionsKt.showKeyboard(getEdit()), false);
            } else {
                // After a success the screen closes 200 ms later, but only if the fragment is
                // still active inside a MainActivity, since it may have been left during the
                // delay.
                Amr.get().postDelayed(() -> {
                    if (getActivity() instanceof MainActivity && isActive()) {
                        getActivity().onBackPressed();
                    }
                }, 200L);
            }
        }
        // Runs for every finished loader, so a later click cannot get this finished result back
        // and must build a new request with the current text.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    protected int getCreditIncrease() {
        return -1;
    }

}
