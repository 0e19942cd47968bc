/*
 * Collects popup settings through chained setters and turns them into an InnerPopup in build().
 * build() reuses a popup already registered in InnerHelper under the same id, or else creates one.
 * For a new popup it binds the popup's optional views into this builder's fields, wires the
 * buttons and fills in text and icon. show() calls build() and then either shows the popup
 * directly or, after immediately(), queues it in InnerHelper, where it is shown at once only if
 * nothing else is queued. Every setter must run before build(), because build() reads the fields
 * once and a reused popup gets none of them.
 */
package com.misario.view.inner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.Log;
import com.misario.R;
import com.misario.utils.TintImageButton;
import com.misario.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class InnerBuilder {
    public static final String TAG = "InnerBuilder";
    /**
     * Marks a builder with no id: such popups are never registered in InnerHelper by this builder,
     * so each build() creates a new one. The same value passed to parent() skips setting a parent
     * layout.
     */
    public static final int NO_ID = -1;
    /**
     * The ID_ constants key InnerHelper's registry: while a popup with one of these ids is
     * registered, building with that id returns the existing popup instead of a new one.
     */
    public static final int ID_EMAIL_WAS_SENT = 0;
    public static final int ID_EMAIL_ALREADY_SET = 1;
    public static final int ID_OOP_ERROR = 2;
    public static final int ID_LOCATION_RESOLVE_TIME_OUT = 3;
    public static final int ID_USER_UNRECOVABLE_ERROR = 4;
    public static final int ID_AUTH_ERROR = 5;
    public static final int ID_ACCOUNT_NOT_FOUND = 6;
    public static final int ID_ACCOUNT_INACTIVE = 7;
    public static final int ID_ACCOUNT_REMOVED = 8;
    public static final int ID_ACCOUNT_SUSPENDED = 9;
    public static final int ID_CONNECTION_ERROR = 10;
    public static final int ID_SERVER_ERROR = 11;
    public static final int ID_BLOCKED_WORD = 12;
    public static final int ID_MATCH_AWAIT_FAIL = 13;
    public static final int ID_NOT_ENOUGH_CREDITS = 14;
    public static final int ID_BILLING_ERROR = 15;

    private Context mContext;
    private InnerPopup.Type mType = InnerPopup.Type.Info;
    private String title;
    private String message;
    private String iconPath;
    private Drawable icon;
    private String confirmText;
    private String dismissText;
    /**
     * When true the popup is made sticky, and the OK label is defaulted only if a confirm listener
     * exists; when false, OK always gets a default label.
     */
    private boolean isStack = true;
    /**
     * Routes show() through InnerHelper's queue instead of showing directly, and makes removal
     * also drop the popup from that queue.
     */
    private boolean isImmediately = false;
    /**
     * Passed as-is to the popup; stays 0 unless outSize or outSizeFromResource is called.
     */
    private int mOutSize;
    private boolean isDismissOnConfirm = false;
    private InnerPopup.OnInnerPopupListener mListener;
    private int mId = NO_ID;
    private int mParent = R.layout.inner_info_popup_parent;
    private int mGravity = Gravity.BOTTOM;
    private int layoutId = R.layout.inner_info_popup_content;
    private View.OnClickListener mConfirmClickListener;
    private View.OnClickListener mCancelClickListener;
    private Drawable mBackground;

    /**
     * Each of the bound views is optional and stays null when the content layout lacks that id,
     * which is why build() null-checks each one before use.
     */
    @BindView(R.id.title)
    @Nullable
    AppCompatTextView txtTitle;
    @BindView(R.id.description_primary)
    @Nullable
    AppCompatTextView txtMessage;
    @BindView(R.id.icon)
    @Nullable
    ImageView imgIcon;
    @BindView(R.id.btn_ok)
    @Nullable
    AppCompatButton btnOk;
    @BindView(R.id.btn_cancel)
    @Nullable
    AppCompatButton btnCancel;
    @BindView(R.id.close_button)
    @Nullable
    TintImageButton btnClose;

    /**
     * A null context is logged and ignored rather than thrown, so callers may pass a context that
     * has gone away. dismissOnConfirm() leaves a confirm listener in place, so build() labels the
     * OK button even though the popup is sticky.
     */
    public static void SimpleInfo(Context context, int id, int title, int message, int icon) {
        if (context == null) {
            Log.e(TAG, "error??? (no context in SimpleInfo)");
            return;
        }
        new InnerBuilder(context)
                .withId(id)
                .title(title)
                .message(message)
                .icon(icon)
                .dismissOnConfirm()
                .immediately()
                .show();
    }

    /**
     * Uses ID_OOP_ERROR, so a second call while the first error popup is still registered reuses
     * that popup instead of stacking another.
     */
    public static void OopsError(Context context) {
        SimpleInfo(context, ID_OOP_ERROR, R.string.oops_plain_text, R.string.something_went_wrong, R.drawable.ic_sadness_error);
    }

    public InnerBuilder(Context context) {
        mContext = context;
    }

    public InnerBuilder title(int resId) {
        return title(mContext.getString(resId));
    }

    public InnerBuilder title(String message) {
        this.title = message;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public InnerBuilder message(int resId) {
        return message(mContext.getString(resId));
    }

    public InnerBuilder message(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public InnerBuilder icon(int drawableId) {
        return icon(Utils.getVectorDrawable(mContext, drawableId));
    }

    public InnerBuilder iconPath(String path) {
        iconPath = path;
        return this;
    }

    public InnerBuilder icon(Drawable drawable) {
        icon = drawable;
        return this;
    }

    public InnerBuilder confirmText(int confirmId) {
        return confirmText(mContext.getString(confirmId));
    }

    public InnerBuilder confirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    public InnerBuilder dismissText(int dismissId) {
        return dismissText(mContext.getString(dismissId));
    }

    public InnerBuilder dismissText(String dismissText) {
        this.dismissText = dismissText;
        return this;
    }

    public InnerBuilder layout(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public InnerBuilder onConfirmClick(View.OnClickListener listener) {
        mConfirmClickListener = listener;
        return this;
    }

    public InnerBuilder onCancelClick(View.OnClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    public InnerBuilder stack(boolean isStack) {
        this.isStack = isStack;
        return this;
    }

    public InnerBuilder dismissOnConfirm() {
        isDismissOnConfirm = true;
        return this;
    }

    public InnerBuilder withId(int id) {
        mId = id;
        return this;
    }

    public InnerBuilder immediately() {
        isImmediately = true;
        return this;
    }

    public InnerBuilder type(InnerPopup.Type type) {
        mType = type;
        return this;
    }

    public InnerBuilder parent(int parent) {
        mParent = parent;
        return this;
    }

    public InnerBuilder gravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public InnerBuilder listener(InnerPopup.OnInnerPopupListener listener) {
        mListener = listener;
        return this;
    }

    public InnerBuilder background(Drawable background) {
        mBackground = background;
        return this;
    }

    public InnerBuilder outSize(int outSize) {
        mOutSize = outSize;
        return this;
    }

    public InnerBuilder outSizeFromResource(int resource) {
        // Converts a dimension resource to whole pixels for the current density, for example 8dp
        // on a density-2 screen gives 16.
        mOutSize = mContext.getResources().getDimensionPixelSize(resource);
        return this;
    }

    public InnerPopup build() {
        // On reuse the existing popup is returned untouched: this builder's text, listeners and
        // icon are not applied, and its view fields stay unbound.
        InnerPopup result = InnerHelper.getInstance().get(mId);
        if (result == null) {
            InnerPopup innerPopup = new InnerPopup(CalligraphyContextWrapper.wrap(mContext));

            innerPopup.setId(mId);
            innerPopup.type(mType);
            innerPopup.content(layoutId);
            innerPopup.gravity(mGravity);
            innerPopup.outSize(mOutSize);

            // mParent defaults to a layout, so this is skipped only after parent(NO_ID).
            if (mParent != NO_ID) innerPopup.parent(mParent);
            if (isStack) innerPopup.sticky();
            innerPopup.build();
            if (mBackground != null) innerPopup.background(mBackground);

            // Registration lets later builders with the same id find this popup; it is undone in
            // onRemoved below.
            if (mId != NO_ID) InnerHelper.getInstance().add(innerPopup, mId);

            final InnerPopup popup = innerPopup;
            // Fills txtTitle, txtMessage, imgIcon and the three buttons from the popup's view
            // tree; anything not found is left null.
            ButterKnife.bind(InnerBuilder.this, popup);
            popup.listener(mListener);
            popup.stateListener(new InnerPopup.OnInnerStateChangeListener() {
                @Override
                public void onHide(InnerPopup innerPopup) {

                }

                @Override
                public void onShow(InnerPopup innerPopup) {
                }

                @Override
                public void onRemoved(InnerPopup innerPopup) {
                    // Deregisters the id so the next build with it creates a fresh popup; for
                    // queued popups, removal from the queue may show the next waiting one.
                    InnerHelper.getInstance().remove(mId);
                    if (isImmediately)
                        InnerHelper.getInstance().removeFromQueue(innerPopup);
                }
            });
            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close button passes true only for Notification-type popups.
                        popup.dismiss(mType == InnerPopup.Type.Notification);
                    }
                });
            }
            // The listener created here mostly matters at the next check, where a non-null confirm
            // listener gives OK a default label; the OK click already dismisses.
            if (isDismissOnConfirm && mConfirmClickListener == null) {
                mConfirmClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss(true);
                    }
                };
            }
            // Example: a sticky popup with no confirm text and no confirm listener keeps
            // confirmText null, and applyText then hides the OK button.
            if (confirmText == null && (!isStack || mConfirmClickListener != null)) {
                confirmText = mContext.getString(android.R.string.ok);
            }
            // Cancel is labelled by default only when a cancel listener was set; otherwise it
            // stays hidden.
            if (dismissText == null && mCancelClickListener != null) {
                dismissText = mContext.getString(android.R.string.cancel);
            }
            if (btnOk != null) {
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The caller's listener runs first, then the popup is dismissed in every
                        // case.
                        if (mConfirmClickListener != null) {
                            mConfirmClickListener.onClick(view);
                        }
                        popup.dismiss(true);
                    }
                });
            }
            if (btnCancel != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same order holds for cancel: the listener runs, then the popup is
                        // dismissed.
                        if (mCancelClickListener != null) {
                            mCancelClickListener.onClick(view);
                        }
                        popup.dismiss(true);
                    }
                });
            }

            applyText(txtTitle, title);
            applyText(txtMessage, message);
            applyText(btnOk, confirmText);
            applyText(btnCancel, dismissText);

            if (imgIcon != null) {
                // A remote path takes priority over a drawable; with neither set the icon view is
                // hidden.
                if (icon == null && TextUtils.isEmpty(iconPath)) {
                    imgIcon.setVisibility(View.GONE);
                } else {
                    if (!TextUtils.isEmpty(iconPath)) {
                        RequestCreator creator = Picasso.get().load(iconPath);
                        if (icon != null) {
                            // The drawable, if given, is what Picasso shows when loading the path
                            // fails.
                            creator.error(icon);
                        }
                        creator.into(imgIcon);
                    } else {
                        imgIcon.setImageDrawable(icon);
                    }
                }
            }

            result = innerPopup;
        }
        return result;
    }

    public InnerPopup show() {
        InnerPopup innerPopup = build();

        // A reused popup that is still waiting in the queue is not shown, so it is pushed again;
        // InnerHelper removes every copy when it goes. Example: queue [A], push B gives [A, B],
        // and B waits; once A is removed, showNext moves B to the bottom and shows it without a
        // builder.
        if (!innerPopup.isShown()) {
            if (isImmediately) {
                InnerHelper.getInstance().showIfAllow(this, innerPopup);
            } else {
                innerPopup.show(InnerBuilder.this);
            }
        }

        return innerPopup;
    }

    /**
     * Null or empty text hides the view; nothing here makes a hidden view visible again.
     */
    private void applyText(TextView text, String str) {
        if (text != null) {
            if (TextUtils.isEmpty(str)) {
                text.setVisibility(View.GONE);
            } else {
                text.setText(str);
            }
        }
    }
}
