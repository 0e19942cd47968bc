/*
 * Shows a non-cancelable, untitled dialog with a progress layout and optional title and message
 * text. Factories store either literal strings or resource ids in the argument bundle, and
 * onViewCreated reads them back, preferring the literal string and hiding whichever text view gets
 * nothing. The static show helpers avoid stacking duplicates by reusing any fragment already
 * registered under the same tag, and dismiss removes it by that tag.
 */
package maestro123.easyapp;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE_RESOURCE = "messageResource";
    private static final String ARG_TITLE_RESOURCE = "titleResource";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogFragment create(int messageRes) {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle(1);
        args.putInt(ARG_MESSAGE_RESOURCE, messageRes);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Pass -1 for either id to leave it out; the matching text view is then hidden.
     */
    public static ProgressDialogFragment create(int titleRes, int messageRes) {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        if (titleRes != -1) {
            args.putInt(ARG_TITLE_RESOURCE, titleRes);
        }
        if (messageRes != -1) {
            args.putInt(ARG_MESSAGE_RESOURCE, messageRes);
        }
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Both keys are always stored, even for null strings, so both views stay visible and a null
     * shows as empty text.
     */
    public static ProgressDialogFragment create(String title, String message) {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle(2);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public static ProgressDialogFragment show(FragmentManager fragmentManager, int messageRes, String tag) {
        ProgressDialogFragment fragment = create(messageRes);
        return showIfAllow(fragment, fragmentManager, tag);
    }

    /**
     * If a fragment already sits under the tag, it is returned and the new one is never shown, so
     * one tag gives at most one dialog. If show throws, the exception is swallowed and null is
     * returned, so callers must handle null.
     */
    public static ProgressDialogFragment showIfAllow(ProgressDialogFragment fragment, FragmentManager fragmentManager, String tag) {
        Fragment foundFragment = fragmentManager.findFragmentByTag(tag);
        if (foundFragment == null) {
            try {
                fragment.show(fragmentManager, tag);
                return fragment;
            } catch (Exception e) {
            }
        } else {
            return (ProgressDialogFragment) foundFragment;
        }
        return null;
    }

    public static void dismiss(FragmentManager fragmentManager, String tag) {
        // Assumes any fragment under the tag is a DialogFragment; dismissAllowingStateLoss lets
        // this run even after the host has saved its state.
        DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blocks back-press and outside-touch dismissal, so the dialog closes only when dismissed
        // in code.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window's own title bar since the layout supplies its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog_progress layout is expected to contain views with these framework ids.
        TextView title = view.findViewById(android.R.id.title);
        TextView message = view.findViewById(android.R.id.message);

        if (!setTitle(title)) {
            title.setVisibility(View.GONE);
        }

        if (!setMessage(message)) {
            message.setVisibility(View.GONE);
        }
    }

    /**
     * A literal title takes precedence over a title resource; returns false when neither is
     * present so the caller hides the view.
     */
    private boolean setTitle(TextView title) {
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_TITLE)) {
                title.setText(getArguments().getString(ARG_TITLE));
                return true;
            } else if (getArguments().containsKey(ARG_TITLE_RESOURCE)) {
                title.setText(getArguments().getInt(ARG_TITLE_RESOURCE));
                return true;
            }
        }
        return false;
    }

    private boolean setMessage(TextView message) {
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_MESSAGE)) {
                message.setText(getArguments().getString(ARG_MESSAGE));
                return true;
            } else if (getArguments().containsKey(ARG_MESSAGE_RESOURCE)) {
                // Resolves the resource to a string through the fragment's resources before
                // setting it.
                message.setText(getString(getArguments().getInt(ARG_MESSAGE_RESOURCE)));
                return true;
            }
        }
        return false;
    }

}
