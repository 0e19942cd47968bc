/*
 * Shows a menu dialog for one shoutout that is stored locally, found by its hash. create puts the
 * hash and the shoutout_item_menu resource into the arguments, the latter under the "menu" key for
 * the base fragment. onCreate loads the record from FastlineSql, and onViewCreated fills in the
 * author, age, text and photo when the record was found. onResume closes the dialog once the
 * shoutout is missing, expired or gone from the store, and getShoutout exposes the loaded record.
 */
package com.misario.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.misario.R;
import com.misario.core.model.Shoutout;
import com.misario.fragments.MenuDialogFragment;
import com.misario.utils.PrettyFormat;
import com.misario.utils.Utils;

import maestro.fastline.data.sql.FastlineSql;
import maestro.fastline.data.sql.Query;

public class ShoutoutMenuDialog extends MenuDialogFragment {

    public static final String TAG = ShoutoutMenuDialog.class.getSimpleName();

    public static final String ARG_SHOUTOUT_HASH = "shoutout_hash";

    private Shoutout mShoutout;

    public static ShoutoutMenuDialog create(String shoutoutHash) {
        ShoutoutMenuDialog menuDialog = new ShoutoutMenuDialog();
        // The bundle is sized for its two keys: the hash and the menu resource.
        Bundle args = new Bundle(2);
        args.putString(ARG_SHOUTOUT_HASH, shoutoutHash);
        args.putInt("menu", R.menu.shoutout_item_menu);
        menuDialog.setArguments(args);
        return menuDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result is null when no stored shoutout has this hash; later methods check for null
        // instead of failing here.
        mShoutout = FastlineSql.get().get(Shoutout.class, getArguments().getString(ARG_SHOUTOUT_HASH));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_shoutout_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no shoutout, the header views keep their inflated state and no close listener is
        // set; onResume then dismisses the dialog.
        if (mShoutout != null) {
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView content = (TextView) view.findViewById(R.id.content);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            ImageView btnClose = (ImageView) view.findViewById(R.id.btn_close);

            title.setVisibility(View.VISIBLE);
            // The title reads as the author name, a comma, then the age.
            title.setText(mShoutout.getAuthorName() + ", " + mShoutout.getAge());
            content.setText(mShoutout.getText());

            // The photo is requested at the size Utils.dp gives for 56, with the author's gender
            // passed to Utils along with it.
            int imgSize = Utils.dp(getContext(), 56);
            Utils.loadPhotoIfPossible(getContext(), Utils.resolvePhoto(mShoutout), mShoutout.getAuthorGender(), image, imgSize);

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check runs again on every resume, because the shoutout can expire or be deleted
        // while the dialog sits in the background. Any one of these dismisses it: a null record,
        // the record's own expired flag, its creation date and lifetime judged expired by
        // PrettyFormat, or no row with its hash left in FastlineSql.
        if (mShoutout == null
                || mShoutout.isExpired()
                || PrettyFormat.isExpired(mShoutout.getDateCreated(), mShoutout.getLifeTime())
                || !FastlineSql.get().exists(Shoutout.class, Query.CreateWhere().ColumnEquals("hash", mShoutout.getHash()))) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * This returns null when no stored shoutout matched the hash in onCreate.
     */
    public Shoutout getShoutout() {
        return mShoutout;
    }
}
