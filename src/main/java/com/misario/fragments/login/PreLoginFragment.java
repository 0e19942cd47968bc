/*
 * Shows the pre-login screen: a four-page swipeable intro with parallax images and a per-page
 * color, two social login buttons, and a privacy text with clickable links. Pager events are
 * received through the page indicator's listener, which fans them out to the scroll frame, every
 * page fragment registered in mScrollListeners, and the scroll helper. Login progress arrives
 * through setState: states after SOCIAL_LOGIN animate in an overlay with a wave progress and
 * message, while earlier states and every error handler animate it out. Error dialogs wait for the
 * hide animation to finish, and a success inside PreLoginActivity hands off to MainActivity.
 */
package com.misario.fragments.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.misario.AmorettoApplication;
import com.misario.Log;
import com.misario.R;
import com.misario.activity.login.PreLoginActivity;
import com.misario.core.ErrorKeys;
import com.misario.redesign.MainActivity;
import com.misario.utils.NoUnderlineSpan;
import com.misario.utils.PagerScrollHelper;
import com.misario.utils.TintImageView;
import com.misario.utils.Utils;
import com.misario.view.CirclePageIndicator;
import com.misario.view.OutScrollFrame;
import com.misario.view.inner.InnerBuilder;

import java.util.ArrayList;

import maestro123.easyapp.network.ApiError;

import me.itangqi.waveloadingview.WaveLoadingView;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;

public class PreLoginFragment extends LoginFragment implements View.OnClickListener {

    public static final String TAG = PreLoginFragment.class.getSimpleName();

    /**
     * Colors returned by the indicator's color getter for pages 0 to 3; the blended value arriving
     * in onColorBlended becomes the scroll frame's fill.
     */
    private static final int FIRST_PAGE_COLOR = Color.parseColor("#4287e8");
    private static final int SECOND_PAGE_COLOR = Color.parseColor("#7b80e1");
    private static final int THIRD_PAGE_COLOR = Color.parseColor("#f3b53d");
    private static final int FOURTH_PAGE_COLOR = Color.parseColor("#fa7d4b");

    /**
     * Text color applied to every link in the privacy text in place of the default link styling.
     */
    private static final int LINK_COLOR = Color.parseColor("#979797");

    @BindView(R.id.icon)
    TintImageView mLoginIcon;

    @BindView(R.id.login_fb)
    View loginFacebook;
    @BindView(R.id.txt_login_fb)
    TextView txtLoginFb;

    @BindView(R.id.login_vk)
    View loginVk;

    @BindView(R.id.txt_login_vk)
    TextView txtLoginVk;

    @BindView(R.id.txt_privacy)
    TextView txtPrivacy;

    @BindView(R.id.scroll_frame)
    OutScrollFrame mScrollFrame;

    @BindView(R.id.pager_indicator)
    CirclePageIndicator mIndicator;
    @BindView(R.id.pager)
    ViewPager mPager;
    @BindView(R.id.login_frame)
    View mLoginFrame;
    @BindView(R.id.background)
    View mLoginBackground;
    @BindView(R.id.progress_parent)
    View mProgressParent;
    @BindView(R.id.privacy_parent)
    View mPrivacyParent;
    @BindView(R.id.privacy_description)
    TextView mPrivacyDescription;
    @BindView(R.id.loading_view)
    WaveLoadingView mLoadingView;
    @BindView(R.id.txt_loading_step)
    TextView mLoadingTextView;

    /**
     * Page fragments add themselves here in onAttach and leave in onDetach; each pager callback is
     * replayed to every entry, which drives the parallax shift of their images.
     */
    private final ArrayList<ViewPager.OnPageChangeListener> mScrollListeners = new ArrayList<>();

    private PagerScrollHelper mScrollHelper;

    /**
     * Hide uses plain acceleration; show uses anticipate-overshoot, so the progress view dips
     * slightly below scale 0, grows past 1 and then settles.
     */
    private final Interpolator frameHideInterpolator = new AccelerateInterpolator(1.5f);
    private final Interpolator frameShowInterpolator = new AnticipateOvershootInterpolator(1.5f);

    /**
     * Animators of the current show or hide run: background alpha, progress scale X and Y, privacy
     * panel translation. They are kept so cancelAnimations can stop them before the next run
     * replaces them.
     */
    private ObjectAnimator bAnimator, psx, psy, pAnimator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.pre_login_fragment_view, null);
        ButterKnife.bind(this, view);

        final View pre_login_content_parent = view.findViewById(R.id.pre_login_content_parent);
        LayerDrawable drawable = (LayerDrawable) pre_login_content_parent.getBackground();
        // Alpha 12 out of 255 leaves the pattern layer of the background nearly transparent.
        drawable.findDrawableByLayerId(R.id.pattern).setAlpha(12);

        mScrollHelper = new PagerScrollHelper(mPager);

        // Replace the HTML links with colored, non-underlined clickable spans
        final Spanned plainText = Html.fromHtml(getString(R.string.privacy_plain_text));
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(plainText);
        final int length = stringBuilder.length();
        // The spans are collected before the loop, so spans added inside it are not visited again;
        // each replacement reuses the link's start, end and flags so it covers exactly the same
        // text.
        final URLSpan[] spans = stringBuilder.getSpans(0, length, URLSpan.class);
        for (final URLSpan span : spans) {
            final String url = span.getURL();
            final int flags = stringBuilder.getSpanFlags(span);
            final int start = stringBuilder.getSpanStart(span), end = stringBuilder.getSpanEnd(span);
            stringBuilder.removeSpan(span);
            stringBuilder.setSpan(new ForegroundColorSpan(LINK_COLOR), start, end, flags);
            stringBuilder.setSpan(new NoUnderlineSpan(url, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // The viewer starts only if some activity can handle the URL; otherwise
                    // startActivity would throw ActivityNotFoundException.
                    if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            }), start, end, flags);
        }
        txtPrivacy.setText(stringBuilder);

        // Keeps up to two pages on each side of the current one alive, so with four pages at most
        // one page is ever dropped.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(new PreLoginAdapter(getContext(), getChildFragmentManager()));

        mIndicator.setViewPager(mPager);
        // Page events are taken from the indicator rather than added to the pager directly. This
        // listener fans each one out in a fixed order: the scroll frame follows the pager's
        // scrollX first, then each registered page, then the scroll helper.
        mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                mScrollFrame.adjustScroll(mPager.getScrollX());
                for (final ViewPager.OnPageChangeListener listener : mScrollListeners) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
                mScrollHelper.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                for (final ViewPager.OnPageChangeListener listener : mScrollListeners) {
                    listener.onPageScrollStateChanged(state);
                }
                mScrollHelper.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                for (final ViewPager.OnPageChangeListener listener : mScrollListeners) {
                    listener.onPageSelected(position);
                }
                mScrollHelper.onPageSelected(position);
            }
        });

        mIndicator.setColorGetter(new CirclePageIndicator.ColorGetter() {
            @Override
            public void onColorBlended(int color) {
                mScrollFrame.setFillColor(color);
            }

            @Override
            public int getColor(int pageIndex) {
                // Pages 0 to 3 map to the four page colors; any other index gets 0, which as a
                // color int is fully transparent black.
                switch (pageIndex) {
                    default:
                        return 0;
                    case 0:
                        return FIRST_PAGE_COLOR;
                    case 1:
                        return SECOND_PAGE_COLOR;
                    case 2:
                        return THIRD_PAGE_COLOR;
                    case 3:
                        return FOURTH_PAGE_COLOR;
                }
            }
        });

        txtLoginFb.setText(buildButtonText("Facebook"));
        txtLoginVk.setText(buildButtonText("Vkontakte"));
        mScrollFrame.setSecondaryDrawable(Utils.getVectorDrawable(getContext(), R.drawable.bg_prelogin));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The scroll helper is started and stopped in step with the fragment's started lifetime.
        mScrollHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mScrollHelper.onStop();
    }

    @OnClick({R.id.login_fb, R.id.login_vk})
    @Override
    public void onClick(final View v) {
        // ButterKnife routes clicks on both buttons here; the view id picks the login type passed
        // to startLogin.
        switch (v.getId()) {
            case R.id.login_fb:
                startLogin(LoginType.FB);
                break;
            case R.id.login_vk:
                startLogin(LoginType.VK);
                break;
        }
    }

    @Override
    public void setState(final State state) {
        super.setState(state);
        // Skipped while views are not bound yet. The work is posted to the frame, so it runs on
        // the UI thread's queue and reads the captured final state later.
        if (mLoginFrame != null) {
            mLoginFrame.post(new Runnable() {
                @Override
                public void run() {
                    // Only states ordered after SOCIAL_LOGIN count as in progress: the overlay is
                    // shown once, then its wave level and message follow each new state. Any
                    // earlier state hides a visible overlay with no follow-up action.
                    if (state.ordinal() > State.SOCIAL_LOGIN.ordinal()) {
                        if (mLoginFrame.getVisibility() != View.VISIBLE) {
                            showLoginFrame();
                        }
                        mLoadingView.setProgressValue(state.getProgress());
                        mLoadingTextView.setText(state.getMessage());
                    } else if (mLoginFrame.getVisibility() == View.VISIBLE) {
                        hideLoginFrame(null);
                    }
                }
            });
        }
    }

    @Override
    public void onSuccessLogin() {
        // Acts only when hosted by PreLoginActivity: the application is told about the login,
        // MainActivity is started and the host is finished, so Back does not return to this
        // screen.
        if (getActivity() instanceof PreLoginActivity) {
            ((AmorettoApplication) getContext().getApplicationContext()).onSuccessLogin();
            startActivity(new Intent(getContext(), MainActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onSocialLoginError(final LoginType loginType) {
        // The dialog appears only after the hide animation ends, about 700 ms later given the
        // background's 400 ms delay plus 300 ms run; by then the fragment may be detached, hence
        // the context check.
        hideLoginFrame(new Runnable() {
            @Override
            public void run() {
                if (PreLoginFragment.this.getContext() == null) {
                    return;
                }
                new InnerBuilder(PreLoginFragment.this.getContext())
                        .icon(R.drawable.ic_sadness_error)
                        .title(loginType == LoginType.FB ? R.string.facebook_error_title : R.string.vk_error_title)
                        .message(loginType == LoginType.FB ? R.string.facebook_common_error : R.string.vk_common_error)
                        .confirmText(R.string.ok_plain_text)
                        .show();
            }
        });
    }

    @Override
    public void onGetInfoError(final LoginType type) {
        // Same dialog as onSocialLoginError, titled and worded by login type: FB gets the FB
        // strings, any other type the VK strings.
        hideLoginFrame(new Runnable() {
            @Override
            public void run() {
                if (PreLoginFragment.this.getContext() == null) {
                    return;
                }
                new InnerBuilder(PreLoginFragment.this.getContext())
                        .icon(R.drawable.ic_sadness_error)
                        .title(type == LoginType.FB ? R.string.facebook_error_title : R.string.vk_error_title)
                        .message(type == LoginType.FB ? R.string.facebook_common_error : R.string.vk_common_error)
                        .confirmText(R.string.ok_plain_text)
                        .show();
            }
        });
    }

    @Override
    public void onRequestFail(final ApiError error) {
        // Once the overlay has hidden, ErrorKeys turns the API error into a message for the user,
        // unless the fragment has lost its context in the meantime.
        hideLoginFrame(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) {
                    return;
                }
                ErrorKeys.showError(getContext(), error);
            }
        });
    }

    /**
     * A listener added twice receives every event twice, and each remove call drops only one copy.
     */
    public void addOnPagerChangeListener(ViewPager.OnPageChangeListener listener) {
        mScrollListeners.add(listener);
    }

    public void removeOnPagerChangeListener(ViewPager.OnPageChangeListener listener) {
        mScrollListeners.remove(listener);
    }

    /**
     * Picks the icon and privacy text for the current login type, resets the animated views to
     * their hidden start values, then builds and starts the show animators.
     */
    private void showLoginFrame() {
        Log.e(TAG, "showLoginFrame");

        // INVISIBLE keeps the frame hidden while it is prepared; the background animator's start
        // listener later switches it to VISIBLE.
        mLoginFrame.setVisibility(View.INVISIBLE);

        switch (getLoginType()) {
            case FB:
                mLoginIcon.setImageResource(R.drawable.ic_fb_32);
                mPrivacyDescription.setText(String.format(getString(R.string.privacy_description), "Facebook"));
                break;
            case VK:
                mLoginIcon.setImageResource(R.drawable.ic_vk_32);
                mPrivacyDescription.setText(String.format(getString(R.string.privacy_description), "Vkontakte"));
                break;
        }

        // Stops any hide still running, so two sets of animators never drive the same properties
        // at once.
        cancelAnimations();

        // The start values match the animators' starting values: progress scaled to 0 and the
        // privacy panel pushed down by its own height, so nothing flashes in its final position
        // during the 100 ms start delay.
        mProgressParent.setScaleY(0);
        mProgressParent.setScaleX(0);
        mPrivacyParent.setTranslationY(mPrivacyParent.getMeasuredHeight());

        // Timeline: the background fades in from 0 to 400 ms, while the progress scales up and the
        // privacy panel slides in from 100 to 700 ms with overshoot.
        bAnimator = ObjectAnimator.ofFloat(mLoginBackground, View.ALPHA, 0f, 1f);
        bAnimator.setDuration(400);
        bAnimator.setInterpolator(new DecelerateInterpolator(1.5f));

        psx = ObjectAnimator.ofFloat(mProgressParent, View.SCALE_X, 0f, 1f);
        psy = ObjectAnimator.ofFloat(mProgressParent, View.SCALE_Y, 0f, 1f);
        psx.setDuration(600);
        psx.setStartDelay(100);
        psx.setInterpolator(frameShowInterpolator);
        psy.setDuration(600);
        psy.setStartDelay(100);
        psy.setInterpolator(frameShowInterpolator);

        pAnimator = ObjectAnimator.ofFloat(mPrivacyParent, View.TRANSLATION_Y, mPrivacyParent.getMeasuredHeight(), 0);
        pAnimator.setDuration(600);
        pAnimator.setStartDelay(100);
        pAnimator.setInterpolator(new OvershootInterpolator(1.2f));

        startAnimations(null, false);
    }

    /**
     * Each animator starts from the property's current value, so a hide that interrupts a show
     * continues from wherever it stopped. The background fade waits 400 ms and runs 300 ms, ending
     * at 700 ms after the 400 ms scale-down and 300 ms slide-out, so its end listener fires last.
     */
    private void hideLoginFrame(final Runnable r) {

        cancelAnimations();

        bAnimator = ObjectAnimator.ofFloat(mLoginBackground, View.ALPHA, mLoginBackground.getAlpha(), 0f);
        bAnimator.setDuration(300);
        bAnimator.setStartDelay(400);
        bAnimator.setInterpolator(new DecelerateInterpolator(1.5f));

        psx = ObjectAnimator.ofFloat(mProgressParent, View.SCALE_X, mProgressParent.getScaleX(), 0f);
        psy = ObjectAnimator.ofFloat(mProgressParent, View.SCALE_Y, mProgressParent.getScaleY(), 0f);
        psx.setDuration(400);
        psx.setInterpolator(frameHideInterpolator);
        psy.setDuration(400);
        psy.setInterpolator(frameHideInterpolator);

        pAnimator = ObjectAnimator.ofFloat(mPrivacyParent, View.TRANSLATION_Y, mPrivacyParent.getTranslationY(), mPrivacyParent.getMeasuredHeight());
        pAnimator.setDuration(300);
        pAnimator.setInterpolator(frameHideInterpolator);

        startAnimations(r, true);
    }

    private void cancelAnimations() {
        // The null checks cover the very first show or hide, before any animator exists.
        if (bAnimator != null) {
            bAnimator.cancel();
        }
        if (psx != null) {
            psx.cancel();
        }
        if (psy != null) {
            psy.cancel();
        }
        if (pAnimator != null) {
            pAnimator.cancel();
        }
    }

    private void startAnimations(final Runnable runnable, final boolean hide) {
        // The listener goes only on the background animator because, in both directions, it is the
        // first to start and, for a hide, the last to end.
        bAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // On show, the frame becomes visible as soon as the background fade starts.
                if (!hide && mLoginFrame.getVisibility() != View.VISIBLE) {
                    mLoginFrame.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // On hide, GONE removes the frame from layout once the fade completes, and only
                // then does the caller's follow-up run.
                if (hide) {
                    mLoginFrame.setVisibility(View.GONE);
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        });

        psx.start();
        psy.start();
        bAnimator.start();
        pAnimator.start();
    }

    /**
     * Builds the login_with text, a space and the provider name, with only the provider part in
     * the bold asset font; first marks where the provider starts. Example: with a 12-character
     * prefix and space, an 8-letter provider is spanned from 12 to 20.
     */
    private final CharSequence buildButtonText(String provider) {
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder()
                .append(getString(R.string.login_with))
                .append(" ");
        final int first = stringBuilder.length();
        stringBuilder.append(provider);
        stringBuilder.setSpan(new CalligraphyTypefaceSpan(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Bold.ttf")), first, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringBuilder;
    }

    /**
     * Supplies the four intro pages; each page gets its slide message, image and its own index,
     * which it later compares with scroll positions.
     */
    public static class PreLoginAdapter extends FragmentPagerAdapter {

        private Context mContext;

        public PreLoginAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 to 3 are valid, matching getCount of 4; other positions return
            // null.
            switch (position) {
                default:
                    return null;
                case 0:
                    return PreLoginPageFragment.create(mContext.getString(R.string.presignup_slide_1_message_plain_text), R.drawable.img_prelogin_1, position);
                case 1:
                    return PreLoginPageFragment.create(mContext.getString(R.string.presignup_slide_2_message_plain_text), R.drawable.img_prelogin_2, position);
                case 2:
                    return PreLoginPageFragment.create(mContext.getString(R.string.presignup_slide_3_message_plain_text), R.drawable.img_prelogin_3, position);
                case 3:
                    return PreLoginPageFragment.create(mContext.getString(R.string.presignup_slide_4_message_plain_text), R.drawable.img_prelogin_4, position);
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * One intro page showing a message and an image; it receives pager scrolls relayed by the
     * parent fragment and shifts its image frame with them.
     */
    public static class PreLoginPageFragment extends Fragment implements ViewPager.OnPageChangeListener {

        public static final String ARG_TEXT = "text";
        public static final String ARG_IMAGE = "image";
        public static final String ARG_POSITION = "position";

        /**
         * Text, image resource and position travel in the arguments bundle, so they survive the
         * system recreating the fragment.
         */
        public static PreLoginPageFragment create(final CharSequence charSequence, final int image, final int position) {
            final PreLoginPageFragment fragment = new PreLoginPageFragment();
            final Bundle args = new Bundle(3);
            args.putCharSequence(ARG_TEXT, charSequence);
            args.putInt(ARG_POSITION, position);
            args.putInt(ARG_IMAGE, image);
            fragment.setArguments(args);
            return fragment;
        }

        @BindView(R.id.title)
        TextView mTitle;
        @BindView(R.id.image)
        ImageView mImage;
        @BindView(R.id.image_frame)
        View mImageFrame;

        private int mPosition;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Bundle args = getArguments();
            // Only the position is cached; text and image are read again from the arguments
            // whenever the view is built.
            mPosition = args.getInt(ARG_POSITION);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.pre_login_page_fragment_view, container, false);
            ButterKnife.bind(this, view);
            final Bundle args = getArguments();
            mTitle.setText(args.getCharSequence(ARG_TEXT));
            // Loads the drawable resource id into the image view through the application's static
            // image loader.
            AmorettoApplication.picasso.load(args.getInt(ARG_IMAGE)).into(mImage);
            return view;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Registration happens only when nested in a PreLoginFragment; onDetach undoes it, so
            // the parent stops calling into a detached page.
            if (getParentFragment() instanceof PreLoginFragment) {
                PreLoginFragment f = (PreLoginFragment) getParentFragment();
                f.addOnPagerChangeListener(this);
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            if (getParentFragment() instanceof PreLoginFragment) {
                PreLoginFragment f = (PreLoginFragment) getParentFragment();
                f.removeOnPagerChangeListener(this);
            }
        }

        // Parallax shift of the image while the pager scrolls
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // With a equal to 0.3 times the frame width, the current page moves left by a times
            // the offset, while a neighbour starts pushed right by a and returns to 0 as the
            // offset reaches 1. Example: width 1000 and offset 0.25 give -75 for the current page
            // and 300 - 75 = 225 for a neighbour. Pages further away keep their last translation.
            if (position == mPosition) {
                mImageFrame.setTranslationX(-(mImageFrame.getMeasuredWidth() * (0.3f * positionOffset)));
            } else if (position - 1 == mPosition || position + 1 == mPosition) {
                mImageFrame.setTranslationX((mImageFrame.getMeasuredWidth() * 0.3f) - ((mImageFrame.getMeasuredWidth() * 0.3f) * positionOffset));
            }
        }

        /**
         * Only scroll offsets matter to a page; state changes and selection are ignored.
         */
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {

        }
    }
}
