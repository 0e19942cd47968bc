/*
 * Base class for countdown dialogs: subclasses supply the reset action, the time left read from
 * stats, and an isValid check. onStart attaches to Amr and runs updateTimer. When isValid() is
 * true, updateTimer requests stats the first time and dismisses after an update has arrived.
 * Otherwise it computes the seconds remaining, shows them, and schedules itself again through
 * uiHandler one second later. onStop detaches and cancels pending ticks. A stats update marks a
 * request as answered and reruns updateTimer, and a stats error shows the error and dismisses.
 */
package com.misario.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.ErrorKeys;
import com.misario.core.model.MeProfile;
import com.misario.core.model.MeStats;
import com.misario.utils.CountBuilder;
import com.misario.view.AnimHelper;

import java.util.concurrent.atomic.AtomicLong;

import maestro123.easyapp.network.ApiError;

public abstract class NewOutOfDialog extends DialogFragment implements Amr.OnProfileStatsUpdateListener {

    private static final int MSG_UPDATE = 0;

    public static final String TAG = NewOutOfDialog.class.getSimpleName();

    private TextView txtTimer;
    private ProgressBar mProgress;
    private View btnReset;
    /**
     * This becomes true once any stats update has arrived. After that, a true isValid() dismisses
     * the dialog instead of requesting stats again.
     */
    private boolean isRequestedOnce = false;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnReset = view.findViewById(R.id.btn_reset);
        txtTimer = (TextView) view.findViewById(R.id.txt_time_left);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);

        // The reset button is optional in subclass layouts, so a layout without btn_reset simply
        // has no reset.
        if (btnReset != null) {
            btnReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When getResetAction() returns null, the click does nothing and the dialog
                    // stays open. Otherwise the parent fragment is preferred over the activity as
                    // the listener.
                    Amr.PointsAction action = getResetAction();
                    if (action != null) {
                        OnResetButtonClickListener listener = null;
                        if (getParentFragment() instanceof OnResetButtonClickListener) {
                            listener = (OnResetButtonClickListener) getParentFragment();
                        } else if (getActivity() instanceof OnResetButtonClickListener) {
                            listener = (OnResetButtonClickListener) getActivity();
                        }
                        if (listener != null) {
                            listener.onResetButtonClick(action);
                        }
                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaching before updateTimer makes sure the answer to any stats request made inside it
        // reaches this dialog.
        Amr.get().attach(this);
        updateTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        Amr.get().detach(this);
        // Removing queued ticks stops updateTimer from running after the dialog is stopped;
        // onStart restarts the cycle.
        uiHandler.removeMessages(MSG_UPDATE);
    }

    private void updateTimer() {
        Context context = getContext();
        // A tick or callback that lands after the fragment has detached finds no context and stops
        // here.
        if (context == null) {
            return;
        }
        if (isValid()) {
            if (!isRequestedOnce) {
                if (mProgress != null) {
                    AnimHelper.doAlpha(txtTimer, View.INVISIBLE, false);
                    AnimHelper.doAlpha(mProgress, View.INVISIBLE, true);
                }
                Amr.get().requestProfileStats();
            } else {
                dismissAllowingStateLoss();
            }
            return;
        }

        // These act as holders written by the callback. They stay 0 when there are no stats, which
        // forces the refresh branch below.
        final AtomicLong timeLeft = new AtomicLong();
        final AtomicLong receiveTime = new AtomicLong();

        Amr.get().ifHaveStats(new Amr.IfProfileStatsExists() {
            @Override
            public void exists(MeStats stats) {
                timeLeft.set(NewOutOfDialog.this.getTime(stats));
                receiveTime.set(stats.getCurrentPoints().getReceivedTime());
            }

            @Override
            public void notExists() {

            }

        });
        // The remaining seconds are the receive time converted from milliseconds, plus timeLeft,
        // minus the current time in seconds. For example, a receive time of 1000000000 ms, a
        // timeLeft of 3600 and a current time of 1000600 s give 1000000 + 3600 - 1000600 = 3000.
        long remain = (receiveTime.get() / 1000L) + timeLeft.get() - System.currentTimeMillis() / 1000;

        // Any value of 1 or less counts as missing or expired: the timer shows zeros, the progress
        // bar takes its place and fresh stats are requested. No tick is scheduled, so the next
        // pass comes from onProfileStatsUpdate.
        if (timeLeft.get() <= 1 || receiveTime.get() <= 1 || remain <= 1) {
            txtTimer.setText("00:00:00");
            if (mProgress != null) {
                AnimHelper.doAlpha(txtTimer, View.INVISIBLE, false);
                AnimHelper.doAlpha(mProgress, View.INVISIBLE, true);
            }
            Amr.get().requestProfileStats();
            return;
        }

        // The fade runs only when the timer was hidden, so ordinary ticks don't restart the
        // animation.
        if (txtTimer.getVisibility() != View.VISIBLE) {
            AnimHelper.doAlpha(txtTimer, View.INVISIBLE, true);
            AnimHelper.doAlpha(mProgress, View.INVISIBLE, false);
        }

        txtTimer.setText(CountBuilder.getTickTime(context, remain));

        // Each pass schedules exactly one next tick, so ticks continue until onStop or a branch
        // above returns early.
        uiHandler.sendEmptyMessageDelayed(MSG_UPDATE, 1000);
    }

    @Override
    public void onProfileStatsUpdate(MeProfile currentProfile, MeStats stats) {
        if (mProgress != null) {
            AnimHelper.doAlpha(txtTimer, true);
            AnimHelper.doAlpha(mProgress, false);
        }
        // This must be set before updateTimer, so that a true isValid() now dismisses rather than
        // requesting stats in a loop.
        isRequestedOnce = true;
        updateTimer();
    }

    @Override
    public void onProfileStatsUpdateError(ApiError error) {
        ErrorKeys.showError(getContext(), error);
        dismissAllowingStateLoss();
    }

    protected abstract Amr.PointsAction getResetAction();

    protected abstract long getTime(MeStats meStats);

    protected abstract boolean isValid();

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, and
     * that is where updateTimer runs for each tick.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE:
                    updateTimer();
                    break;
            }
        }
    };

    public interface OnResetButtonClickListener {

        void onResetButtonClick(Amr.PointsAction action);
    }
}
