/*
 * Shows a dialog that confirms spending credits on a limit reset, with its texts taken from a
 * parcelable ResetTextHolder passed in the arguments. display() adds the dialog under a tag, and
 * onCreate reads the holder back. onStart renders the current state and attaches to Amr for stats
 * callbacks, and onStop detaches. verifyState shows a progress bar until stats exist, then shows
 * the credit count and picks the normal or the not-enough texts. The OK button then either reports
 * the confirmation to a parent fragment or activity listener, or opens the credits purchase sheet,
 * and a stats error dismisses the dialog.
 */
package com.misario.fragments.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.model.MeProfile;
import com.misario.core.model.MeStats;
import com.misario.fragments.PurchaseCreditsSheet;
import com.misario.utils.CountBuilder;
import com.misario.view.AnimHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import maestro123.easyapp.network.ApiError;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;

public class LimitsResetDialog extends DialogFragment implements Amr.OnProfileStatsUpdateListener {

    public static final String TAG = LimitsResetDialog.class.getSimpleName();
    /**
     * This is the argument key under which display() stores the ResetTextHolder and onCreate reads
     * it back.
     */
    public static final String ARG_RESET_REPLACE_HOLDER = "replaceHolder";

    private View mContentParent;
    private ProgressBar mProgress;
    private TextView txtTitle, txtContent, txtCurrentCredits;
    private Button btnOk;

    /**
     * This is read in onCreate, so it is already set when onStart first calls verifyState, which
     * dereferences it without a null check.
     */
    private ResetTextHolder mResetHolder;

    /**
     * This stays null until stats have been seen, and while it is null, clicks on OK do nothing.
     * verifyState replaces it on every call: false when credits are exactly zero, true for any
     * other count.
     */
    private AtomicBoolean isEnoughCredits;

    /**
     * Nothing happens when a fragment with this tag is already present, so repeated calls with the
     * same tag don't stack a second dialog.
     */
    public static void display(FragmentManager manager, String tag, ResetTextHolder holder) {
        if (manager.findFragmentByTag(tag) == null) {
            final Bundle args = new Bundle(1);
            args.putParcelable(ARG_RESET_REPLACE_HOLDER, holder);

            LimitsResetDialog dialog = new LimitsResetDialog();
            dialog.setArguments(args);
            dialog.show(manager, tag);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResetHolder = getArguments().getParcelable(ARG_RESET_REPLACE_HOLDER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the title bar and clears the window background, so only the inflated layout's own
        // background is visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_limit_reset, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentParent = view.findViewById(R.id.content_parent);
        txtTitle = (TextView) view.findViewById(R.id.title);
        txtContent = (TextView) view.findViewById(R.id.content);
        txtCurrentCredits = (TextView) view.findViewById(R.id.txt_current_credits);
        btnOk = (Button) view.findViewById(R.id.btn_ok);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null flag means stats haven't been shown yet, so the click is ignored rather
                // than guessing whether credits suffice.
                if (isEnoughCredits != null) {
                    if (isEnoughCredits.get()) {
                        OnResetConfirmListener listener = null;
                        // The parent fragment wins over the activity. If neither implements the
                        // listener, the dialog still dismisses without reporting. The tag passed
                        // back lets one host tell several reset dialogs apart.
                        if (getParentFragment() instanceof OnResetConfirmListener) {
                            listener = (OnResetConfirmListener) getParentFragment();
                        } else if (getActivity() instanceof OnResetConfirmListener) {
                            listener = (OnResetConfirmListener) getActivity();
                        }
                        if (listener != null) {
                            listener.onResetConfirm(getTag());
                        }
                        dismissAllowingStateLoss();
                    } else {
                        // With zero credits, this dialog stays open and the purchase sheet opens
                        // as its child.
                        new PurchaseCreditsSheet().show(getChildFragmentManager(), PurchaseCreditsSheet.TAG);
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // verifyState runs before attaching, so cached stats show at once; later changes come
        // through onProfileStatsUpdate until onStop detaches.
        verifyState();
        Amr.get().attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Amr.get().detach(this);
    }

    @Override
    public void onProfileStatsUpdate(MeProfile profile, MeStats stats) {
        verifyState();
    }

    @Override
    public void onProfileStatsUpdateError(ApiError error) {
        // Any stats loading error closes the dialog, and no message is shown here.
        dismissAllowingStateLoss();
    }

    /**
     * Renders the UI from the stats Amr already holds. With no stats it shows the progress bar and
     * clears the flag, and when stats arrive the onProfileStatsUpdate callback runs it again.
     */
    private void verifyState() {
        Amr.get().ifHaveStats(new Amr.IfProfileStatsExists() {
            @Override
            public void exists(MeStats stats) {
                final int currentCredits = stats.getCredits();
                final Typeface bold = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Bold.ttf");
                final SpannableStringBuilder ssb = new SpannableStringBuilder();

                ssb.append(getString(R.string.you_have)).append(" ");
                // This records where the credit count starts, so both spans below cover only the
                // count and not the prefix text before it.
                int start = ssb.length();

                ssb.append(CountBuilder.creditsOf(getContext(), currentCredits));

                // The count is drawn 1.2857143 times the surrounding text size and in bold
                // OpenSans. SPAN_EXCLUSIVE_EXCLUSIVE keeps the spans from growing if text is later
                // inserted at their edges.
                ssb.setSpan(new RelativeSizeSpan(1.2857143f), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new CalligraphyTypefaceSpan(bold), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                txtCurrentCredits.setText(ssb);

                // Only a count of exactly zero selects the not-enough texts and the
                // get-more-credits button. For example, 0 credits gives notEnoughTitle and a false
                // flag, while 5 credits gives the normal title and a true flag.
                if (currentCredits == 0) {
                    txtTitle.setText(mResetHolder.notEnoughTitle);
                    txtContent.setText(mResetHolder.notEnoughDescription);
                    btnOk.setText(R.string.get_more_credits);
                    isEnoughCredits = new AtomicBoolean(false);
                } else {
                    txtTitle.setText(mResetHolder.title);
                    txtContent.setText(mResetHolder.description);
                    btnOk.setText(R.string.reset_out_of_dialog_confirm);
                    isEnoughCredits = new AtomicBoolean(true);
                }

                AnimHelper.doAlpha(mProgress, false);
                AnimHelper.doAlpha(mContentParent, true);
            }

            @Override
            public void notExists() {
                // Clearing the flag here makes OK inert again while stats are missing.
                isEnoughCredits = null;
                AnimHelper.doAlpha(mProgress, true);
                AnimHelper.doAlpha(mContentParent, false);
            }
        });
    }

    public interface OnResetConfirmListener {

        void onResetConfirm(String tag);
    }

    /**
     * Holds four string resource ids: a title and a description for when credits are available,
     * and a matching pair for zero credits. The three constants are the ready-made sets for likes,
     * super likes and shoutouts.
     */
    public static class ResetTextHolder implements Parcelable {

        public static final ResetTextHolder OutOfLikes = new ResetTextHolder(R.string.reset_out_of_likes_title, R.string.reset_out_of_likes_not_enough_title, R.string.reset_out_of_likes_description, R.string.reset_out_of_likes_not_enough_description);
        public static final ResetTextHolder OutOfSuperLikes = new ResetTextHolder(R.string.reset_out_of_super_likes_title, R.string.reset_out_of_super_likes_not_enough_title, R.string.reset_out_of_super_likes_description, R.string.reset_out_of_super_likes_not_enough_description);
        public static final ResetTextHolder OutOfShoutout = new ResetTextHolder(R.string.reset_out_of_shoutout_title, R.string.reset_out_of_shoutout_not_enough_title, R.string.reset_out_of_shoutout_description, R.string.reset_out_of_shoutout_not_enough_description);

        private int title, notEnoughTitle, description, notEnoughDescription;

        public ResetTextHolder(int title, int notEnoughTitle, int description, int notEnoughDescription) {
            this.title = title;
            this.notEnoughTitle = notEnoughTitle;
            this.description = description;
            this.notEnoughDescription = notEnoughDescription;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.title);
            dest.writeInt(this.notEnoughTitle);
            dest.writeInt(this.description);
            dest.writeInt(this.notEnoughDescription);
        }

        protected ResetTextHolder(Parcel in) {
            this.title = in.readInt();
            this.notEnoughTitle = in.readInt();
            this.description = in.readInt();
            this.notEnoughDescription = in.readInt();
        }

        /**
         * The Parcelable machinery needs CREATOR to rebuild the holder from the dialog's saved
         * arguments.
         */
        public static final Parcelable.Creator<ResetTextHolder> CREATOR = new Parcelable.Creator<ResetTextHolder>() {
            @Override
            public ResetTextHolder createFromParcel(Parcel source) {
                return new ResetTextHolder(source);
            }

            @Override
            public ResetTextHolder[] newArray(int size) {
                return new ResetTextHolder[size];
            }
        };
    }
}
