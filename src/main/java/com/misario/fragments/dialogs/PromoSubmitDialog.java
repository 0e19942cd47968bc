/*
 * Shows a dialog with an optional notification text and an OK button that closes it. display puts
 * the notification, credit count, plan id and period into the arguments and shows the dialog under
 * TAG right away, with no check for an existing instance. Of these arguments, onViewCreated reads
 * only the notification here.
 */
package com.misario.fragments.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.misario.R;

public class PromoSubmitDialog extends BalloonDialog {

    public static final String TAG = PromoSubmitDialog.class.getSimpleName();

    private Button btnOk;
    private TextView txtContent;

    public static PromoSubmitDialog display(FragmentManager fragmentManager,
                                            String notification,
                                            int creditsCount,
                                            int subscriptionPlan,
                                            String subscriptionPeriod) {
        PromoSubmitDialog dialog = new PromoSubmitDialog();
        // The bundle is sized for the four keys written below.
        Bundle args = new Bundle(4);
        args.putInt("credits", creditsCount);
        args.putString("notification", notification);
        args.putInt("subscription_plan_id", subscriptionPlan);
        args.putString("subscription_period", subscriptionPeriod);
        dialog.setArguments(args);
        // show commits the fragment transaction, and the dialog is returned so the caller can keep
        // a reference to it.
        dialog.show(fragmentManager, TAG);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_promo_submit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnOk = (Button) view.findViewById(R.id.btn_ok);
        txtContent = (TextView) view.findViewById(R.id.content);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        String notification = getArguments().getString("notification");

        // TextUtils.isEmpty is true for both null and a zero-length string, so a missing
        // notification hides the content view instead of showing a blank line.
        if (!TextUtils.isEmpty(notification)) {
            txtContent.setText(notification);
        } else {
            txtContent.setVisibility(View.GONE);
        }
    }
}
