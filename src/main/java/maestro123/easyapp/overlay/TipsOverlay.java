/*
 * Shows a dimmed full-screen overlay that steps through a list of targets one at a time. Each
 * target's highlight is painted by a child draw view, and optional top, text, next-button and icon
 * views are laid out around the target's bounds. show adds the overlay to an activity's decor view
 * and calls switchNext, which moves mCurrentTargetIndex forward and either draws the new target at
 * once or runs a 0-to-2 animation that shrinks the previous target and then grows the new one.
 * onMeasure fills the text and next views from the current target and sizes them, and onLayout
 * places them in the room above or below the target. Overlay clicks, touch cancels, the next
 * button and the back key drive switchNext and dismiss.
 */
package maestro123.easyapp.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import maestro123.easyapp.R;
import maestro123.easyapp.overlay.targets.CustomLayoutTarget;
import maestro123.easyapp.overlay.targets.MultipleTarget;
import maestro123.easyapp.overlay.targets.OverlayTarget;

/**
 * A ViewGroup holding a full-size TipsDrawView plus optional views that are added and removed as
 * their setters run, so measuring and layout handle each optional view only when its field is
 * non-null.
 */
public class TipsOverlay extends ViewGroup {

	public static final String TAG = "TipsOverlay";

	/**
	 * In dp. init converts it with dimension, so at density 2.0 every side of each Margins starts
	 * at 32 px.
	 */
	private static final int DEFAULT_MARGINS = 16;

	public static final long DEF_TOGGLE_ANIMATION_DURATION = 600;
	/**
	 * Duration in milliseconds of the whole-overlay fade in show and dismiss.
	 */
	public static final long DEF_APPEAR_ANIMATION_DURATION = 200;
	/**
	 * Duration of each alpha fade of the child layouts and of a custom target view's fade-out.
	 */
	public static final long DEF_ANIMATION_DURATION = 100;

	/**
	 * Shared by every target-switch animation started in switchNext.
	 */
	private static final Interpolator ANIMATION_INTERPOLATOR = new DecelerateInterpolator(1.15f);
	/**
	 * Pending work set by boundTargets. The next onMeasure runs it once with isBlocked set and
	 * then clears it.
	 */
	private Runnable mTargetBoundRunnable;

	/**
	 * Sentinel for resource ids and the max text width. The resource setters treat any value that
	 * is not above 0 as no resource.
	 */
	private static final int NOT_SET = -1;

	public enum FlowAlgorithm {
		UNDER, LARGES
	}

	/**
	 * Where onLayout puts the text layout relative to the target. SIDE becomes CENTER when there
	 * are no bounds, and becomes UNDER_CENTER when the target leaves less than a margin on both
	 * sides.
	 */
	public enum TextPosition {
		UNDER, UNDER_CENTER, CENTER, SIDE, SIDE_CENTER
	}

	/**
	 * UNDER centers the icon on the target horizontally, clamped at 0. UNDER_CENTER centers it
	 * across the overlay width inside the icon margins.
	 */
	public enum ImagePosition {
		UNDER, UNDER_CENTER
	}

	/**
	 * Called from onTouch on an up or cancel inside the current target. Its return value feeds the
	 * result of onTouchEvent.
	 */
	public interface OnTargetClickListener {
		boolean onTargetClick(TipsOverlay tipsOverlay, OverlayTarget target);
	}

	/**
	 * Returning true consumes the click. Returning false, or setting no listener, lets
	 * dispatchNextClick advance.
	 */
	public interface OnNextClickListener {
		boolean onNextClickListener(TipsOverlay tipsOverlay, OverlayTarget target);
	}

	public interface OnAppearListener {
		void onAppear(TipsOverlay tipsOverlay);
	}

	/**
	 * Returning false vetoes the dismissal, and dismiss then returns false.
	 */
	public interface OnDismissListener {
		public boolean onDismiss(TipsOverlay tipsOverlay);
	}

	/**
	 * Called from setText each time non-empty text is put into the text or next layout during a
	 * measure pass.
	 */
	public interface OnSetTextListener {
		public void onSetText(TipsOverlay tipsOverlay, View textLayout, OverlayTarget target);
	}

	/**
	 * Base class whose hooks do nothing, so subclasses override only what they need. getView and
	 * getListChildView return null by default.
	 */
	public static abstract class OverlayBoundsGetter {
		public void onStart() {

		}

		public Object getView(Scene scene, OverlayTarget target, int index) {
			return null;
		}

		public Object getListChildView(Scene scene, OverlayTarget target, int index) {
			return null;
		}

		public void onFinish() {

		}
	}

	/**
	 * Ordered tour. mCurrentTargetIndex indexes into it, and getTargets hands out this same list.
	 */
	private ArrayList<OverlayTarget> mTargets = new ArrayList<OverlayTarget>();
	/**
	 * Inflated resource ids, NOT_SET when absent. mMaxTextWidth is a pixel cap applied to the text
	 * layout while measuring.
	 */
	private int mTextLayoutResource = NOT_SET, mTopLayoutResource = NOT_SET,
	        mNextLayoutResource = NOT_SET, mIconResource = NOT_SET,
	        mTargetStyleResource = NOT_SET, mMaxTextWidth = NOT_SET;

	/**
	 * Alpha 216 of 255 black, about 85 percent opaque. TipsDrawView fills with it.
	 */
	private int mBackgroundColor = Color.argb(216, 0, 0, 0);
	/**
	 * mWidth and mHeight are set in onLayout and clamped to the display. The index is -1 before
	 * the first switchNext, and a circular wrap resets it to -1 before the increment.
	 */
	private int mWidth, mHeight, mCurrentTargetIndex = NOT_SET;
	/**
	 * Gates advancing on overlay clicks and touch cancels. The next button does not check it.
	 */
	private boolean isNextOnClick = true;
	/**
	 * When true, touches inside the target are forwarded to the activity, and onTouchEvent stops
	 * consuming every other touch.
	 */
	private boolean isDispatchEvents = false;
	/**
	 * Set by animator start callbacks and cleared at their end. switchNext ignores calls while it
	 * is true.
	 */
	private boolean isAnimating = false;
	/**
	 * After the last target, wrap to the first instead of dismissing.
	 */
	private boolean isCircular = false;
	private boolean isAnimateAppear = false;
	private boolean isRotateIcon = true;
	/**
	 * True from show until dismiss. While true, addTarget advances right away.
	 */
	private boolean isShowing = false;
	/**
	 * Pins the next layout to the bottom-right corner, and onMeasure reserves its height.
	 */
	private boolean isNextOnBottom = false;
	/**
	 * Set by show. It makes dismiss remove the overlay from the activity decor instead of from the
	 * WindowManager.
	 */
	private boolean isInActivityDecor = false;
	/**
	 * Read by TipsDrawView. During a switch animation exactly one of the pair is true.
	 */
	private boolean drawTarget = false;
	private boolean drawPreviousTarget = false;

	/**
	 * Shift returned by target.adjustTopShift in onLayout. It is added to the vertical offset used
	 * to draw the dialog decor.
	 */
	private int mAdjustedShift = 0;

	private OnTargetClickListener mOnTargetClickListener;
	private OnNextClickListener mNextClickListener;
	private OnAppearListener mOnAppearListener;
	private OnDismissListener mOnDismissListener;
	private OnSetTextListener mSetTextListener;
	/**
	 * mPreviousTarget is kept only so the switch animation can shrink it away.
	 */
	private OverlayTarget mTarget, mPreviousTarget;
	/**
	 * Found by id inside their layouts: android.R.id.title for the text and android.R.id.button1
	 * for the next button.
	 */
	private TextView mTextView, mNextButton;
	private View mTopLayout, mNextLayout, mTextViewLayout;

	private ImageView mIconView;

	/**
	 * Screen bounds of the dialog decor from TipsUtils. dispatchDraw retakes them while they are
	 * empty.
	 */
	private Rect mDialogBounds;

	/**
	 * In pixels. The setters turn null into all-zero margins.
	 */
	private Margins mTextMargins, mNextMargins, mIconMargins;

	private TipsDrawView mDrawView;

	/**
	 * mDialogDecor is painted onto the overlay's canvas before the children.
	 */
	private View mDialogDecor, mDialogContent;

	/**
	 * While true, requestLayout and invalidate do nothing. It is set only around the bound
	 * runnable in onMeasure.
	 */
	private boolean isBlocked = false;

	private final OnClickListener mSwitchClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isNextOnClick) {
				switchNext();
			}
		}
	};

	private View mCustomLayout;

	public TipsOverlay(Context context) {
		super(context);
		init(null);
	}

	public TipsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public TipsOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Margins exist before applyStyle so per-side attributes can override the defaults. The
	 * will-not-draw flag is cleared so the group's own drawing is not skipped. The whole overlay
	 * is made clickable through mSwitchClickListener.
	 */
	void init(AttributeSet attrs) {
		setWillNotDraw(false);
		mTextMargins = new Margins(dimension(DEFAULT_MARGINS));
		mNextMargins = new Margins(dimension(DEFAULT_MARGINS));
		mIconMargins = new Margins(dimension(DEFAULT_MARGINS));

		if (attrs != null) {
			applyStyle(getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.TipsOverlay, 0, 0));
		}
		mDrawView = new TipsDrawView(getContext(), this);
		addView(mDrawView, new LayoutParams(-1, -1));
		setOnClickListener(mSwitchClickListener);
	}

	/**
	 * Most attributes are read with the current value as default, so a later setStyle changes only
	 * what the style sets. circular, animateAppear and rotateIcon instead fall back to fixed
	 * defaults. A layout attribute missing from the style yields NOT_SET, which removes the
	 * current layout. The TypedArray is recycled at the end, so it must not be used afterward.
	 */
	private void applyStyle(TypedArray attrs) {
		mBackgroundColor = attrs.getColor(R.styleable.TipsOverlay_overlayBackground, mBackgroundColor);
		mMaxTextWidth = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_maxTextWidth, mMaxTextWidth);
		isCircular = attrs.getBoolean(R.styleable.TipsOverlay_circular, false);
		isAnimateAppear = attrs.getBoolean(R.styleable.TipsOverlay_animateAppear, false);
		isRotateIcon = attrs.getBoolean(R.styleable.TipsOverlay_rotateIcon, true);
		mTargetStyleResource = attrs.getResourceId(R.styleable.TipsOverlay_tipTargetStyle, NOT_SET);
		// A single margin value replaces the whole Margins before the per-side values apply. For
		// example, textMargin 8 px with textMargin_left 20 px gives 20, 8, 8, 8.
		if (attrs.hasValue(R.styleable.TipsOverlay_textMargin)) {
			mTextMargins = new Margins(attrs.getDimensionPixelSize(R.styleable.TipsOverlay_textMargin, 0));
		}
		mTextMargins.Left = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_textMargin_left, mTextMargins.Left);
		mTextMargins.Top = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_textMargin_top, mTextMargins.Top);
		mTextMargins.Right = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_textMargin_right, mTextMargins.Right);
		mTextMargins.Bottom = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_textMargin_bottom,
		        mTextMargins.Bottom);

		if (attrs.hasValue(R.styleable.TipsOverlay_nextMargin)) {
			mNextMargins = new Margins(attrs.getDimensionPixelSize(R.styleable.TipsOverlay_nextMargin, 0));
		}
		mNextMargins.Left = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_nextMargin_left, mNextMargins.Left);
		mNextMargins.Top = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_nextMargin_top, mNextMargins.Top);
		mNextMargins.Right = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_nextMargin_right, mNextMargins.Right);
		mNextMargins.Bottom = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_nextMargin_bottom,
		        mNextMargins.Bottom);

		if (attrs.hasValue(R.styleable.TipsOverlay_iconMargin)) {
			mIconMargins = new Margins(attrs.getDimensionPixelSize(R.styleable.TipsOverlay_iconMargin, 0));
		}
		mIconMargins.Left = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_iconMargin_left, mIconMargins.Left);
		mIconMargins.Top = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_iconMargin_top, mIconMargins.Top);
		mIconMargins.Right = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_iconMargin_right, mIconMargins.Right);
		mIconMargins.Bottom = attrs.getDimensionPixelSize(R.styleable.TipsOverlay_iconMargin_bottom,
		        mIconMargins.Bottom);

		setTouchIcon(attrs.getResourceId(R.styleable.TipsOverlay_touchIcon, NOT_SET));
		setTopLayout(attrs.getResourceId(R.styleable.TipsOverlay_topLayout, NOT_SET));
		setTextLayout(attrs.getResourceId(R.styleable.TipsOverlay_textLayout, NOT_SET));
		setNextLayout(attrs.getResourceId(R.styleable.TipsOverlay_nextLayout, NOT_SET));

		// Gives the overlay's target style to targets already added that lack one of their own.
		ensureTargetStyles();

		attrs.recycle();
	}

	/**
	 * The old icon view is always removed first. Only a positive resource creates and adds a new
	 * ImageView, so 0 or NOT_SET just removes the old one.
	 */
	public TipsOverlay setTouchIcon(int resource) {
		if (mIconView != null) {
			removeView(mIconView);
		}
		if (resource > 0) {
			this.mIconResource = resource;
			this.mIconView = new ImageView(getContext());
			this.mIconView.setImageResource(mIconResource);
			addView(mIconView);
		}
		return this;
	}

	/**
	 * Null becomes all-zero margins, so layout code always has an object to read.
	 */
	public TipsOverlay setTextMargins(Margins margins) {
		this.mTextMargins = margins != null ? margins : Margins.empty();
		return this;
	}

	public TipsOverlay setNextMargins(Margins margins) {
		this.mNextMargins = margins != null ? margins : Margins.empty();
		return this;
	}

	public TipsOverlay setIconMargins(Margins margins) {
		this.mIconMargins = margins != null ? margins : Margins.empty();
		return this;
	}

	/**
	 * Stores the color for the draw view's fill instead of giving the group a view background.
	 */
	@Override
	public void setBackgroundColor(int color) {
		this.mBackgroundColor = color;
	}

	/**
	 * A resource that is not above 0 passes null, which removes the current text layout.
	 */
	public TipsOverlay setTextLayout(int resource) {
		this.mTextLayoutResource = resource;
		setTextLayout(mTextLayoutResource > 0 ? inflate(getContext(), mTextLayoutResource, null)
		        : (View) null);
		return this;
	}

	/**
	 * The layout must contain a TextView with id android.R.id.title. The old layout is detached
	 * before the new one is added.
	 */
	public TipsOverlay setTextLayout(View view) {
		if (mTextViewLayout != null) {
			removeView(mTextViewLayout);
		}
		this.mTextViewLayout = view;
		if (mTextViewLayout != null) {
			mTextView = (TextView) mTextViewLayout.findViewById(android.R.id.title);
			addView(mTextViewLayout);
		}
		return this;
	}

	public TipsOverlay setTopLayout(int resource) {
		this.mTopLayoutResource = resource;
		setTopLayout(mTopLayoutResource > 0 ? View.inflate(getContext(), mTopLayoutResource, null)
		        : (View) null);
		return this;
	}

	public TipsOverlay setTopLayout(View view) {
		removeView(mTopLayout);
		this.mTopLayout = view;
		if (mTopLayout != null) {
			addView(mTopLayout);
		}
		return this;
	}

	public TipsOverlay setNextLayout(int resource) {
		this.mNextLayoutResource = resource;
		setNextLayout(mNextLayoutResource > 0 ? View.inflate(getContext(), mNextLayoutResource, null)
		        : (View) null);
		return this;
	}

	/**
	 * The layout must contain a TextView with id android.R.id.button1. Its click goes to
	 * dispatchNextClick whatever isNextOnClick says.
	 */
	public TipsOverlay setNextLayout(View view) {
		removeView(mNextLayout);
		this.mNextLayout = view;
		if (mNextLayout != null) {
			mNextButton = (TextView) mNextLayout.findViewById(android.R.id.button1);
			mNextButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchNextClick();
				}
			});
			addView(mNextLayout);
		}
		return this;
	}

	/**
	 * Applies a style resource through the same path as XML attributes.
	 */
	public TipsOverlay setStyle(int style) {
		applyStyle(getContext().obtainStyledAttributes(style, R.styleable.TipsOverlay));
		return this;
	}

	public TipsOverlay setAnimateAppear(boolean animate) {
		this.isAnimateAppear = animate;
		return this;
	}

	public TipsOverlay setNextOnBottom(boolean isNextOnBottom) {
		this.isNextOnBottom = isNextOnBottom;
		return this;
	}

	public TipsOverlay setRotateIcon(boolean rotateIcon) {
		this.isRotateIcon = rotateIcon;
		return this;
	}

	public TipsOverlay setOnTargetClickListener(OnTargetClickListener listener) {
		this.mOnTargetClickListener = listener;
		return this;
	}

	public TipsOverlay setOnNextClickListener(OnNextClickListener listener) {
		this.mNextClickListener = listener;
		return this;
	}

	public TipsOverlay setOnAppearListener(OnAppearListener listener) {
		this.mOnAppearListener = listener;
		return this;
	}

	public TipsOverlay setOnDismissListener(OnDismissListener listener) {
		this.mOnDismissListener = listener;
		return this;
	}

	public TipsOverlay setOnSetTextListener(OnSetTextListener listener) {
		this.mSetTextListener = listener;
		return this;
	}

	public void switchNext() {
		switchNext(false);
	}

	/**
	 * Does nothing while an animation runs or when there are no targets. Before moving on, a
	 * normal target with animateAppear fades the layouts out and re-enters with dontAnimate true.
	 * A custom-layout target fades out its attached view, detaches it and then re-enters. After
	 * that the index is bumped, the previous target is remembered, and the new one is drawn at
	 * once or animated.
	 */
	public void switchNext(final boolean dontAnimate) {
		if (!isAnimating && haveTargets()) {

			// With 3 targets, index 2 ends the tour. When circular the index becomes -1, so the
			// increment below yields 0; otherwise the overlay is dismissed.
			if (mCurrentTargetIndex >= mTargets.size() - 1) {
				if (isCircular) {
					mCurrentTargetIndex = -1;
				} else {
					dismiss();
					return;
				}
			}

			if (mCurrentTargetIndex < mTargets.size() - 1) {
				// Index -1 means nothing is shown yet, so there is nothing to fade out.
				boolean isFirstAbsoluteTarget = mCurrentTargetIndex == -1;
				if (!isFirstAbsoluteTarget && !(mTarget instanceof CustomLayoutTarget) && isAnimateAppear
				        && !dontAnimate) {
					// isAnimating blocks re-entrant calls during the fade. The end callback passes
					// true so this branch is skipped on the second entry.
					alpha(false, new AnimatorListenerAdapter() {

						@Override
						public void onAnimationStart(Animator animator) {
							super.onAnimationStart(animator);
							isAnimating = true;
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							isAnimating = false;
							switchNext(true);
						}
					}, mNextLayout, mTextViewLayout, mTopLayout);
					return;
				} else if (!isFirstAbsoluteTarget && mTarget instanceof CustomLayoutTarget) {
					final CustomLayoutTarget current = (CustomLayoutTarget) mTarget;
					final View currentView = current.getAttachedView();

					if (currentView != null) {
						alpha(false, null, mTextViewLayout, mTopLayout, mNextLayout);
						currentView.animate().alpha(0f).setDuration(DEF_ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationStart(Animator animator) {
								super.onAnimationStart(animator);
								isAnimating = true;
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								isAnimating = false;
								TipsOverlay.this.removeView(currentView);
								current.setAttachedView(TipsOverlay.this, null);
								switchNext();
							}
						}).start();
						return;
					}

				}

				// After the increment, index 0 is either the first target or a wrap. On a wrap
				// (circular, with a target already shown), the last target becomes the previous
				// one so it can shrink away.
				mCurrentTargetIndex++;
				if (mCurrentTargetIndex > 0) {
					mPreviousTarget = mTarget;
				} else if (isCircular && mTarget != null) {
					mPreviousTarget = mTargets.get(mTargets.size() - 1);
				}
				mTarget = mTargets.get(mCurrentTargetIndex);
				// The custom layout is inflated anew on each visit. The text and top layouts fade
				// out and only the next layout fades in.
				if (mTarget instanceof CustomLayoutTarget) {
					CustomLayoutTarget customLayoutTarget = (CustomLayoutTarget) mTarget;
					customLayoutTarget.setAttachedView(TipsOverlay.this,
					        inflate(getContext(), customLayoutTarget.getLayoutId(), null));
					addView(customLayoutTarget.getAttachedView());
					alpha(false, null, mTextViewLayout, mTopLayout);
					alpha(true, null, mNextLayout);
				}

				// Without the appear animation the new target is drawn at once. requestLayout and
				// forceLayout make the next pass re-measure the texts for it.
				if (!isAnimateAppear) {
					if (!(mTarget instanceof CustomLayoutTarget)) {
						alpha(true, null, mNextLayout, mTextViewLayout, mTopLayout);
					}
					drawTarget = true;
					requestLayout();
					forceLayout();
					invalidate();
					mDrawView.invalidate();
				} else {
					boolean hasBounds = true;

					if (!isFirstAbsoluteTarget) {
						Rect bounds = mTarget.getBounds();
						// without bounds the layouts are shown at once instead of after the animation
						if (bounds == null || bounds.isEmpty()) {
							alpha(true, null, mNextLayout, mTextViewLayout, mTopLayout);
							hasBounds = false;
						}
					}

					// The value runs from 0 to 2. Below 1, the previous target is drawn with
					// percents and scale 1 - value, so at 0.25 both are 0.75. From 1 on, the new
					// target gets 1 - value, so at 1.5 both are -0.5.
					ValueAnimator animator = new ValueAnimator();
					animator.setInterpolator(ANIMATION_INTERPOLATOR);
					animator.setDuration(mTarget.getAnimationTime());
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							Float value = (Float) animator.getAnimatedValue();
							if (value >= 1f) {
								drawTarget = true;
								drawPreviousTarget = false;
								mTarget.setAnimationPercents(1f - value);
								mTarget.setScale(1f - value);
							} else {
								drawPreviousTarget = true;
								drawTarget = false;
								if (mPreviousTarget != null) {
									mPreviousTarget.setAnimationPercents(1f - value);
									mPreviousTarget.setScale(1f - value);
								}
							}
							invalidate();
							mDrawView.invalidate();
						}
					});
					// Copied into a final local so the listener can read it.
					final boolean finalHasBounds = hasBounds;
					animator.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationStart(Animator animator) {
							super.onAnimationStart(animator);
							isAnimating = true;
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							isAnimating = false;
							// Layouts fade in after the animation only when the target had bounds.
							// Otherwise they were already shown before it started.
							if (finalHasBounds) {
								alpha(true, null, mNextLayout, mTextViewLayout, mTopLayout);
							}
						}
					});
					animator.setFloatValues(0f, 2f);
					requestLayout();
					invalidate();
					mDrawView.invalidate();
					animator.start();
				}
			}
		}
	}

	/**
	 * Records a dialog's decor and its screen bounds so dispatchDraw can paint it. A null dialog
	 * leaves any earlier one in place.
	 */
	public void setDialog(Dialog dialog) {
		if (dialog != null) {
			mDialogDecor = dialog.getWindow().getDecorView();
			mDialogContent = dialog.findViewById(android.R.id.content);
			mDialogBounds = TipsUtils.getViewBounds(mDialogDecor, false);
		}
	}

	/**
	 * Bounds are retaken while empty, for example when the decor was not yet laid out at setDialog
	 * time. The decor is drawn at its screen position, moved down by mAdjustedShift, before the
	 * children, so the children paint over it.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mDialogDecor != null) {
			if (mDialogBounds.isEmpty()) {
				mDialogBounds = TipsUtils.getViewBounds(mDialogDecor, false);
			}
			canvas.save();
			canvas.translate(mDialogBounds.left, mDialogBounds.top + mAdjustedShift);
			mDialogDecor.draw(canvas);
			canvas.restore();
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Touches are watched both here and in onTouchEvent, so a cancel advances even when a
		// child takes the event.
		final boolean interceptTouchEvent = super.onInterceptTouchEvent(event);
		forceTouch(event);
		return interceptTouchEvent;
	}

	/**
	 * Returns true when the click handling consumed the event, the target listener returned true,
	 * or forwarding is off. So with isDispatchEvents false, every touch reaching here is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		forceTouch(event);
		final boolean targetTouch = onTouch(event);
		return super.onTouchEvent(event) || targetTouch || !isDispatchEvents;
	}

	private boolean isDisallowCalled = false;

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
		isDisallowCalled = disallowIntercept;
	}

	private void forceTouch(MotionEvent event) {
		int action = event.getAction();
		// A cancel counts as a tap that advances to the next target. An up is left to the click
		// listeners.
		if (action == MotionEvent.ACTION_CANCEL) {
			if (isNextOnClick) {
				playSoundEffect(SoundEffectConstants.CLICK);
				switchNext();
			}
		}
	}

	/**
	 * Hit-tests the event's local coordinates against the current target. An up or cancel inside
	 * it goes to the target listener when one is set. Otherwise, with forwarding on, the raw event
	 * goes to the activity, which requires the context to be an Activity.
	 */
	private boolean onTouch(MotionEvent event) {
		if (mTarget != null && mTarget.hit((int) event.getX(), (int) event.getY())) {
			if (mOnTargetClickListener != null && (event.getAction() == MotionEvent.ACTION_CANCEL
			        || event.getAction() == MotionEvent.ACTION_UP)) {
				playSoundEffect(SoundEffectConstants.CLICK);
				return mOnTargetClickListener.onTargetClick(this, mTarget);
			}
			if (isDispatchEvents) {
				return ((Activity) getContext()).dispatchTouchEvent(event);
			}
		}
		return false;
	}

	/**
	 * The target gets the overlay style first. While showing, each add also advances the tour by
	 * one step, under the same guards as switchNext.
	 */
	public TipsOverlay addTarget(OverlayTarget target) {
		ensureTargetStyle(target);
		mTargets.add(target);
		if (isShowing) {
			switchNext();
		}
		return this;
	}

	/**
	 * The runnable runs once at the next onMeasure with requestLayout and invalidate suppressed,
	 * so work done inside it does not schedule another pass.
	 */
	public TipsOverlay boundTargets(Runnable runnable) {
		this.mTargetBoundRunnable = runnable;
		return this;
	}

	/**
	 * Only targets with no style resource of their own get the overlay's style.
	 */
	private void ensureTargetStyles() {
		if (mTargets.size() > 0) {
			if (mTargetStyleResource != NOT_SET) {
				for (OverlayTarget target : mTargets) {
					if (!target.haveStyleResource()) {
						target.withStyle(getContext(), mTargetStyleResource);
					}
				}
			}
		}
	}

	private void ensureTargetStyle(OverlayTarget target) {
		if (mTargetStyleResource != NOT_SET) {
			if (!target.haveStyleResource()) {
				target.withStyle(getContext(), mTargetStyleResource);
			}
		}
	}

	/**
	 * This is the live list, so changes to it affect the tour directly.
	 */
	public ArrayList<OverlayTarget> getTargets() {
		return mTargets;
	}

	public int getTargetsCount() {
		return mTargets.size();
	}

	public boolean haveTargets() {
		return mTargets.size() > 0;
	}

	public final TipsOverlay show(Activity activity) {
		return show(activity, true);
	}

	/**
	 * Adds the overlay full-screen to the activity decor and advances to the first target; with no
	 * targets, switchNext does nothing. With an animated appear, alpha starts at 0 and the fade-in
	 * is posted, so it starts on a later pass after the add. The appear listener then fires when
	 * the fade ends; otherwise it fires synchronously here.
	 */
	public final TipsOverlay show(Activity activity, boolean animate) {
		setFitsSystemWindows(true);
		final TipsOverlay mOverlay = TipsOverlay.this;
		if (isAnimateAppear && animate) {
			setAlpha(0f);
		}
		isInActivityDecor = true;
		mDrawView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		((ViewGroup) activity.getWindow().getDecorView()).addView(TipsOverlay.this,
		        new ViewGroup.LayoutParams(-1, -1));

		isShowing = true;
		switchNext();
		if (isAnimateAppear && animate) {
			this.post(new Runnable() {
				@Override
				public void run() {
					animate().alpha(1f).setDuration(DEF_APPEAR_ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							if (mOnAppearListener != null) {
								mOnAppearListener.onAppear(mOverlay);
							}
						}
					}).start();
				};
			});
		} else if (mOnAppearListener != null) {
			mOnAppearListener.onAppear(this);
		}
		return this;
	}

	/**
	 * The dismiss listener can veto first. Otherwise the overlay is removed from the activity
	 * decor, after a fade when animateAppear is set. If show was not used, it is removed from the
	 * WindowManager instead, ignoring IllegalArgumentException when it is not attached there.
	 * isShowing is cleared at once, even while the fade still runs.
	 */
	public boolean dismiss() {
		if (mOnDismissListener == null || mOnDismissListener.onDismiss(this)) {
			if (getContext() != null) {
				if (isInActivityDecor && getContext() instanceof Activity) {
					if (isAnimateAppear) {
						animate().alpha(0f).setDuration(DEF_APPEAR_ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).removeView(TipsOverlay.this);
							}
						}).start();
					} else {
						((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).removeView(TipsOverlay.this);
					}
				} else {
					try {
						WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
						mWindowManager.removeView(TipsOverlay.this);
					} catch (IllegalArgumentException e) {
					}
				}
			}
			isShowing = false;
			return true;
		}
		return false;
	}

	public void clear() {
		mTargets.clear();
		requestLayout();
		invalidate();
		mDrawView.invalidate();
	}

	public boolean isShowing() {
		return isShowing;
	}

	/**
	 * Releasing the back key dismisses and consumes the event. The matching key down goes to
	 * super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
		        && event.getAction() == KeyEvent.ACTION_UP) {
			dismiss();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Places children for the current target in this order: custom view, top layout, icon, next
	 * layout, text. upperSpace and bottomSpace track room above and below the target. topLift and
	 * bottomLift add up height already used next to the target, so later views stack past it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		mDrawView.layout(left, top, right, bottom);
		if (haveTargets()) {
			final OverlayTarget target = mTargets.get(mCurrentTargetIndex);
			// Clamps to the display. For example, bottom 2400 on a 2340-pixel display becomes 2340
			// for mHeight and all placement below.
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			if (metrics.heightPixels < bottom) {
				bottom = metrics.heightPixels;
			}
			if (metrics.widthPixels < right) {
				right = metrics.widthPixels;
			}
			mWidth = right - left;
			mHeight = bottom - top;

			// The custom view sits at the left edge under the status bar. The change to top also
			// carries into everything placed after it.
			if (target instanceof CustomLayoutTarget) {
				final View view = ((CustomLayoutTarget) target).getAttachedView();
				final int width = view.getMeasuredWidth();
				final int height = view.getMeasuredHeight();
				top += TipsUtils.getStatusBarHeight(getContext());
				view.layout(left, top, left + width, top + height);
			}

			// Without bounds the method returns here, so the top, icon, next and text views keep
			// their old positions.
			Rect bounds = target.getBounds();
			if (bounds == null) {
				return;
			}

			// Bounds with zero width or height are treated as no target, and views flow from the
			// top instead.
			boolean hasBounds = !(bounds.width() == 0 || bounds.height() == 0);

			int upperSpace = 0;
			int bottomSpace = 0;
			int topLift = 0;
			int bottomLift = 0;

			// The top layout goes under the status bar and top moves past it. If the target starts
			// above 70 percent of that line, the target is asked to shift. For example, top 300
			// requests 390 when bounds.top is below 210, and the bounds are then read again.
			if (isVisible(mTopLayout)) {
				final int width = mTopLayout.getMeasuredWidth();
				final int height = mTopLayout.getMeasuredHeight();
				top += TipsUtils.getStatusBarHeight(getContext());
				mTopLayout.layout(left, top, left + width, top + height);
				top += height;
				if (bounds.top < (top * 0.7f)) {
					int adjustedShift = target.adjustTopShift((int) (top * 1.3f));
					mAdjustedShift = adjustedShift;
					bounds = target.getBounds();
				}
			}

			// Without bounds all room from top to bottom counts as upper, and bottomSpace stays 0.
			if (hasBounds) {
				upperSpace = bounds.top - top;
			} else {
				upperSpace = bottom - top;
			}

			if (hasBounds) {
				bottomSpace = bottom - bounds.bottom;
			}

			// The icon goes below the target when its height plus both margins fit in bottomSpace.
			// Otherwise it goes above, rotated 180 degrees when isRotateIcon is set. For UNDER, a
			// target spanning 100 to 300 with a 48-wide icon gives leftIcon 176. The chosen side
			// loses the space and gains lift.
			if (isVisible(mIconView)) {
				ImagePosition position = target.getImagePosition();
				final int width = mIconView.getMeasuredWidth();
				final int height = mIconView.getMeasuredHeight();
				int leftIcon = 0;
				int topIcon = 0;
				if (hasBounds) {
					switch (position) {
					case UNDER:
					default:
						leftIcon = Math.max(0, (bounds.left + bounds.width() / 2) - (width / 2));
						break;
					case UNDER_CENTER:
						leftIcon = (mWidth - mIconMargins.width() - width) / 2;
						leftIcon += mIconMargins.Left;
						break;
					}

					final int spaceNeeded = (height + mIconMargins.height());
					if (spaceNeeded <= bottomSpace) {
						topIcon = bounds.bottom + mIconMargins.Top;
						bottomSpace -= height + mIconMargins.Top;
						bottomLift += height + mIconMargins.Top;
					} else {
						topIcon = bounds.top - height - mIconMargins.Top;
						upperSpace -= height + mIconMargins.Top;
						topLift += height + mIconMargins.Top;
						if (isRotateIcon) {
							mIconView.setRotation(180f);
						}
					}
				} else {
					// With no bounds the icon is centered at the current top and only topLift
					// grows.
					leftIcon = (mWidth - mIconMargins.width() - width) / 2;
					leftIcon += mIconMargins.Left;
					topIcon = top;
					topLift += height + mIconMargins.Top;
				}

				// Moves the icon left so its right edge stays within mWidth.
				int rightIcon = leftIcon + width;
				if (rightIcon > mWidth) {
					leftIcon -= (rightIcon - mWidth);
				}
				mIconView.layout(leftIcon, topIcon, leftIcon + width, topIcon + height);
			}

			// This stays true only when the next layout goes through the floating branch below. In
			// that case the text is forced above the target.
			boolean textViewExists = mTextViewLayout != null
			        && mTextViewLayout.getVisibility() == View.VISIBLE;

			if (isVisible(mNextLayout)) {
				int width = mNextLayout.getMeasuredWidth();
				int height = mNextLayout.getMeasuredHeight();

				// The floating next layout uses the larger of the two spaces. If it is wider than
				// the width inside its margins or taller than that space, it is re-measured with
				// AT_MOST limits. It is then centered horizontally.
				if (!isNextOnBottom) {
					final int maxWidth = mWidth - mNextMargins.width();
					final boolean isDrawnOnUpper = upperSpace > bottomSpace;
					final int maxHeight = isDrawnOnUpper ? upperSpace : bottomSpace;

					boolean measure = height > maxHeight || width > maxWidth;
					if (measure) {
						mNextLayout.measure(getChildMeasureSpec(
						        MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
						        mNextMargins.width(), 0),
						        getChildMeasureSpec(
						                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST),
						                mNextMargins.height(), 0));
						width = mNextLayout.getMeasuredWidth();
						height = mNextLayout.getMeasuredHeight();
					}

					final int leftNext = (mWidth / 2) - (width / 2);

					final int topNext;
					final int bottomNext;

					final int rightNext = leftNext + width + 2;

					// Without bounds the layout sits near the bottom, reserving at least 15
					// percent of mHeight. With mHeight 2000, a 120-high layout has its top at
					// bottom - Top - 300.
					if (!hasBounds) {
						int minHeight = (int) (mHeight * .15f);
						final int actualHeight = height >= minHeight ? height : minHeight;
						topNext = bottom - mNextMargins.Top - actualHeight;
						bottomNext = topNext + height;
						bottomLift += height + mNextMargins.height();
					} else {
						// The layout is centered vertically in whichever space was chosen, below
						// the target counting bottomLift.
						if (isDrawnOnUpper) {
							topNext = (upperSpace / 2 + top) - height / 2;
							bottomNext = topNext + height;
							topLift += height + mNextMargins.height();
						} else {
							topNext = bounds.bottom + bottomLift + (bottomSpace / 2) - (height / 2);
							bottomNext = topNext + height;
							bottomLift -= height + mNextMargins.height();
						}
					}
					mNextLayout.layout(leftNext, topNext, rightNext, bottomNext);
					// The spaces are recomputed from the bounds alone, so the text ignores the
					// icon's earlier deductions; the lifts still carry them.
					if (hasBounds) {
						upperSpace = bounds.top - top;
					} else {
						upperSpace = bottom - top;
					}
					if (hasBounds) {
						bottomSpace = bottom - bounds.bottom;
					} else {
						bottomSpace = 0;
					}
				} else {

					// The layout is pinned bottom-right inside its margins. If that rectangle
					// touches the target, it moves bottom-left. When the target reaches into that
					// spot, it is re-measured to end at bounds.left. For example, width 400, Right
					// 32 and target left 300 give a rightNext of 432 and a new width of 400 - 132
					// = 268.
					int leftNext = right - width - mNextMargins.Right;
					int topNext = bottom - height - mNextMargins.Bottom;
					int rightNext = right - mNextMargins.Right;
					int bottomNext = bottom - mNextMargins.Bottom;

					if (hasBounds) {
						Rect nextRect = new Rect(leftNext, topNext, rightNext, bottomNext);
						// Rect.intersects only tests whether the two meet, so bounds keeps the
						// target's full area.
						if (Rect.intersects(bounds, nextRect)) {
							leftNext = left + mNextMargins.Right;
							topNext = bottom - mNextMargins.Bottom - height;
							rightNext = left + width + mNextMargins.Right;
							bottomNext = bottom - mNextMargins.Bottom;

							if (bounds.left <= rightNext) {
								int maxWidth = (rightNext - leftNext) - (rightNext - bounds.left);
								measureChild(mNextLayout,
								        getChildMeasureSpec(
								                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
								                mNextMargins.width(), 0),
								        getChildMeasureSpec(
								                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST),
								                mNextMargins.height(), 0));

								width = mNextLayout.getMeasuredWidth();
								height = mNextLayout.getMeasuredHeight();

								leftNext = mNextMargins.Right + left;
								topNext = bottom - mNextMargins.Bottom - height;
								rightNext = left + width + mNextMargins.Right;
								bottomNext = bottom - mNextMargins.Bottom;
							}
						}
					}

					mNextLayout.layout(leftNext, topNext, rightNext, bottomNext);
					textViewExists = false;
				}
			} else {
				textViewExists = false;
			}

			if (isVisible(mTextViewLayout)) {
				int width = mTextViewLayout.getMeasuredWidth();
				int height = mTextViewLayout.getMeasuredHeight();

				final int wSpace = mWidth - mTextMargins.width();

				TextPosition textPosition = target.getTextPosition();
				if (textPosition == TextPosition.SIDE) {
					if (!hasBounds) {
						textPosition = TextPosition.CENTER;
					} else if (bounds.left < mTextMargins.Left && right - bounds.right < mTextMargins.Right) {
						textPosition = TextPosition.UNDER_CENTER;
					}
				}

				// && binds tighter than ||, so the text goes above when textViewExists is true, or
				// when bottomSpace is below the text height plus margins and also below
				// upperSpace. For example, bottomSpace 200, text 150 with margins 64, and
				// upperSpace 500 places it above.
				boolean isTextAtUpperSize = textViewExists || bottomSpace < (mTextMargins.height() + height)
				        && bottomSpace < upperSpace;
				int backMargins = 0;

				// For a MultipleTarget the second rectangle comes from getBounds(false). When the
				// text goes above and the gap between that rectangle and the target exceeds the
				// text height, its bottom feeds backMargins, which moves CENTER text.
				if (target instanceof MultipleTarget) {
					Rect custom = ((MultipleTarget) target).getBounds(false);
					if (isTextAtUpperSize && bounds.top - custom.bottom > height) {
						backMargins += custom.bottom;
					}
				}

				// SIDE uses the wider side of the target. Text wider than that side minus margins
				// is narrowed and re-measured. It is centered on the target vertically, then
				// pushed up if it runs past bottom - bottomLift. If there is no room to push, it
				// is stretched from top + topLift down to that limit.
				switch (textPosition) {
				case SIDE:
				case SIDE_CENTER:
					int leftT, rightT;
					boolean isRelayout = false;
					// For a target spanning 600 to 900 on a 1080 screen with 32 margins, the left
					// gap wins, and maxSpace is 600 - 64 = 536.
					if ((bounds.left - left) > right - bounds.right) {
						int maxSpace = bounds.left - left - mTextMargins.width();
						if (width > maxSpace) {
							isRelayout = true;
							leftT = left + mTextMargins.Left;
							rightT = leftT + maxSpace;
						} else {
							leftT = bounds.left;
							if (textPosition == TextPosition.SIDE_CENTER) {
								// This centers the text in the left gap. With maxSpace 536 and
								// width 300, leftT is 418 + 32 - 300 = 150, so the text spans 150
								// to 450.
								leftT = left + ((maxSpace + width) / 2) + mTextMargins.Left;
							} else {
								// For SIDE, the text's right edge lands one Right margin before
								// the target.
								leftT -= mTextMargins.Right;
							}
							leftT -= width;
							rightT = leftT + width;
						}
					} else {
						int maxSpace = right - bounds.right - mTextMargins.width();
						if (width > maxSpace) {
							isRelayout = true;
							leftT = bounds.right + mTextMargins.Left;
							rightT = leftT + maxSpace;
						} else {
							if (textPosition == TextPosition.SIDE_CENTER) {
								leftT = bounds.right + ((maxSpace + width) / 2) - width;
							} else {
								leftT = bounds.right + mTextMargins.Left;
							}
							rightT = leftT + width;
						}
					}
					if (isRelayout) {
						ViewGroup.LayoutParams params = mTextViewLayout.getLayoutParams();
						// The first argument acts as a parent spec of size 0. EXACTLY with a
						// non-negative child size yields exactly that size, while 0 (UNSPECIFIED)
						// lets a wrap_content height grow freely.
						final int widthSpec = getChildMeasureSpec(MeasureSpec.EXACTLY,
						        mTextMargins.width(), rightT - leftT);
						final int heightSpec = getChildMeasureSpec(0,
						        mTextMargins.height(), params.height);
						mTextViewLayout.measure(widthSpec, heightSpec);
						width = mTextViewLayout.getMeasuredWidth();
						height = mTextViewLayout.getMeasuredHeight();
					}
					int topT = bounds.top + bounds.height() / 2 - (height / 2);
					int bottomT = topT + height;
					int maxVSpace = bottom - bottomLift;
					if (bottomT > maxVSpace) {
						// The push is the overflow plus both margins. With maxVSpace 1800, bottomT
						// 1900 and margins 64, the text moves up 164 if that much room is free
						// above.
						int offset = Math.abs((maxVSpace - bottomT) - mTextMargins.height());
						if (offset < topT - top - topLift) {
							topT -= offset;
							bottomT = topT + height;
						} else {
							topT = top + topLift + mTextMargins.Top;
							bottomT = maxVSpace - mTextMargins.Bottom;
							final int widthSpec = getChildMeasureSpec(MeasureSpec.EXACTLY,
							        mTextMargins.width(), rightT - leftT);
							final int heightSpec = getChildMeasureSpec(0,
							        mTextMargins.height(), bottomT - topT);
							mTextViewLayout.measure(widthSpec, heightSpec);
							width = mTextViewLayout.getMeasuredWidth();
							height = mTextView.getMeasuredHeight();
						}
					}
					mTextViewLayout.layout(leftT, topT, rightT, bottomT);
					break;
				// CENTER is centered horizontally inside the margins and vertically in the chosen
				// space. If it is taller than that space, it is stretched to fill the space and
				// re-measured.
				case CENTER:
					boolean requireSize = false;

					int pLeft = (wSpace - width) / 2 + mTextMargins.Left;
					int pRight = pLeft + width;
					if (pRight - pLeft > mWidth) {
						requireSize = true;
						pLeft = left + mTextMargins.Left;
						pRight = right - mTextMargins.Right;
					}

					int pTop;

					if (hasBounds) {
						if (isTextAtUpperSize) {
							// For example, bounds.top 900, upperSpace 800, backMargins 0, height
							// 200 and Bottom 32 give pTop 900 - 400 - 100 - 32 = 368.
							pTop = bounds.top - (upperSpace - backMargins / 2) / 2 - height / 2 - mTextMargins.Bottom;
						} else {
							pTop = bounds.bottom + bottomLift + (bottomSpace / 2) - (height / 2);
							upperSpace = bottomSpace;
						}
					} else {
						// With no bounds, the usable height lies between the lifts, less the
						// margins and any visible next layout, and the text is centered in it.
						int extraTop = bottom - top - topLift - bottomLift - mTextMargins.height();
						upperSpace = mNextLayout != null && mNextLayout.getVisibility() == View.VISIBLE
						        ? extraTop - mNextLayout.getMeasuredHeight() : extraTop;
						pTop = (top + topLift) + upperSpace / 2 + mTextMargins.Top - (height / 2);
					}
					int pBottom = pTop + height;

					if (pBottom - pTop > upperSpace) {
						requireSize = true;
						if (isTextAtUpperSize) {
							pTop = top + mTextMargins.Top;
							pBottom = bounds.top - mTextMargins.Bottom - topLift;
						} else {
							pTop = bounds.bottom + mTextMargins.Top + bottomLift;
							pBottom = bottom - mTextMargins.Bottom;
						}
					}

					if (requireSize) {
						final int widthSpec = getChildMeasureSpec(MeasureSpec.EXACTLY,
						        mTextMargins.width(), pRight - pLeft);
						final int heightSpec = getChildMeasureSpec(0,
						        mTextMargins.height(), pBottom - pTop);
						mTextViewLayout.measure(widthSpec, heightSpec);
						width = mTextViewLayout.getMeasuredWidth();
						height = mTextView.getMeasuredHeight();
					}
					mTextViewLayout.layout(pLeft, pTop, pRight, pBottom);
					break;
				// UNDER_CENTER centers the text horizontally, while UNDER starts at the left
				// margin and is clipped at the right one. The box sits above the target or below
				// it past bottomLift, and its height is capped at the free space. For example, a
				// 300-high text with bottomSpace 200 gets a 200-high box.
				case UNDER_CENTER:
				case UNDER:
					requireSize = false;
					int lSize;
					int rSize;
					if (textPosition == TextPosition.UNDER_CENTER) {
						lSize = (wSpace - width) / 2 + mTextMargins.Left;
						rSize = lSize + width;
						if (rSize - lSize > mWidth) {
							requireSize = true;
							lSize = left + mTextMargins.Left;
							rSize = right - mTextMargins.Right;
						}
					} else {
						lSize = left + mTextMargins.Left;
						rSize = lSize + width;
						if (rSize + mTextMargins.Right > right) {
							requireSize = true;
							rSize = right - mTextMargins.Right;
						}
					}
					int tSize;
					int bSize;
					if (hasBounds) {
						int offset = 0;
						if (isTextAtUpperSize) {
							tSize = bounds.top - topLift - height - mTextMargins.Top;
							offset = Math.min(height, upperSpace);
						} else {
							tSize = bounds.bottom + bottomLift + mTextMargins.Top;
							offset = Math.min(height, bottomSpace);
						}
						bSize = tSize + offset;
					} else {
						tSize = top + mTextMargins.Top + topLift;
						bSize = tSize + height;
						if (bSize > bottom - mTextMargins.Bottom) {
							requireSize = true;
							bSize = bottom - mTextMargins.Bottom;
						}
					}
					if (requireSize) {
						final int widthSpec = getChildMeasureSpec(MeasureSpec.EXACTLY,
						        mTextMargins.width(), rSize - lSize);
						final int heightSpec = getChildMeasureSpec(0,
						        mTextMargins.height(), bSize - tSize);
						mTextViewLayout.measure(widthSpec, heightSpec);
						width = mTextViewLayout.getMeasuredWidth();
						height = mTextView.getMeasuredHeight();
					}
					mTextViewLayout.layout(lSize, tSize, rSize, bSize);
					break;
				}
			}
		}
	}

	/**
	 * Suppressed while the bound runnable runs in onMeasure.
	 */
	@Override
	public void requestLayout() {
		if (!isBlocked) {
			super.requestLayout();
		}
	}

	@Override
	public void invalidate() {
		if (!isBlocked) {
			super.invalidate();
		}
	}

	/**
	 * Drops only a positive bottom inset before the default handling, so fitting pads the top and
	 * sides but not the bottom.
	 */
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		if (insets.bottom > 0) {
			insets.bottom = 0;
		}
		return super.fitSystemWindows(insets);
	}

	/**
	 * Runs the pending bound runnable first, so targets measured here already have their bounds.
	 * Sizes are clamped to the display, and the status bar height is taken from the room given to
	 * children. For example, 1080x2400 specs on a 1080x2340 display measure 1080x2340, and a
	 * 63-pixel status bar leaves 2277. A bottom-pinned next layout's height is also removed before
	 * the rest are measured.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mTargetBoundRunnable != null) {
			isBlocked = true;
			mTargetBoundRunnable.run();
			mTargetBoundRunnable = null;
			isBlocked = false;
		}

		if (!haveTargets()) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
			return;
		}

		int right = MeasureSpec.getSize(widthMeasureSpec);
		int bottom = MeasureSpec.getSize(heightMeasureSpec);

		final DisplayMetrics dMetrics = getResources().getDisplayMetrics();
		if (right > dMetrics.widthPixels) {
			right = dMetrics.widthPixels;
		}
		if (bottom > dMetrics.heightPixels) {
			bottom = dMetrics.heightPixels;
		}

		setMeasuredDimension(right, bottom);
		mDrawView.measure(
		        getChildMeasureSpec(MeasureSpec.EXACTLY, 0, right),
		        getChildMeasureSpec(MeasureSpec.EXACTLY, 0, bottom));

		bottom -= TipsUtils.getStatusBarHeight(getContext());

		OverlayTarget target = mTargets.get(mCurrentTargetIndex);

		if (measureChild(mNextLayout, target, widthMeasureSpec, heightMeasureSpec, right, bottom)
		        && isNextOnBottom) {
			bottom -= mNextLayout.getMeasuredHeight() + mNextMargins.height();
		}

		measureChild(mTopLayout, target, widthMeasureSpec, heightMeasureSpec, right, bottom);

		measureChild(mTextViewLayout, target, widthMeasureSpec, heightMeasureSpec, right, bottom);

		measureChild(mIconView, target, widthMeasureSpec, heightMeasureSpec, right, bottom);

		if (target instanceof CustomLayoutTarget) {
			CustomLayoutTarget custom = (CustomLayoutTarget) target;
			measureChild(custom.getAttachedView(), target, widthMeasureSpec, heightMeasureSpec, right, bottom);
		}
	}

	/**
	 * Fills the text and next views from the target, hiding them on empty text, and picks their
	 * margins. Measures with the parent specs, then re-measures with EXACTLY on any axis that
	 * overflows right or bottom minus the margins.
	 */
	private boolean measureChild(View view, OverlayTarget target, int widthMeasureSpec, int heightMeasureSpec, int right, int bottom) {
		if (view == null) {
			return false;
		}

		Margins margins = Margins.empty();
		if (view == mTextViewLayout) {
			if (setText(view, mTextView, target.getText(getContext()), target)) {
				margins = mTextMargins;
				if (mMaxTextWidth != NOT_SET) {
					// A cap of 600 on a 1080-wide overlay limits the text to 600 minus its
					// margins.
					right = Math.min(mMaxTextWidth, right);
				}
			}
		} else if (view == mNextLayout) {
			if (setText(view, mNextButton, target.getNextText(getContext()), target)) {
				margins = mNextMargins;
			}
		} else if (view == mIconView) {
			margins = mIconMargins;
		} else if (target instanceof CustomLayoutTarget) {
			CustomLayoutTarget custom = (CustomLayoutTarget) target;

		}

		if (view.getVisibility() != View.GONE) {
			measureChild(view, widthMeasureSpec, heightMeasureSpec);
			final int maxWidth = right - margins.width();
			final int maxHeight = bottom - margins.height();
			boolean sizeChange = view.getMeasuredWidth() > maxWidth
			        || view.getMeasuredHeight() > maxHeight;

			if (sizeChange) {

				boolean horizontal = view.getMeasuredWidth() > maxWidth;
				boolean vertical = view.getMeasuredHeight() > maxHeight;

				// The exact size is the room left after the margins. With right 1080 and margins
				// of 32 per side, maxWidth and the exact width are 1016.
				final int widthSpec = horizontal ? MeasureSpec.makeMeasureSpec(maxWidth,
				        MeasureSpec.EXACTLY) : widthMeasureSpec;
				final int heightSpec = vertical ? MeasureSpec
				        .makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
				        : heightMeasureSpec;
				measureChild(view, widthSpec, heightSpec);
			}
		}
		// True when the view exists and is not hidden.
		return view.getVisibility() != View.GONE;
	}

	/**
	 * Used when the optional views are added without params, so they wrap their content.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
		        ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Empty or null text hides the whole layout and returns false. Because onMeasure calls this,
	 * visibility follows the current target on every pass.
	 */
	private boolean setText(View view, TextView textView, CharSequence text, OverlayTarget target) {
		boolean canDraw = true;
		if (TextUtils.isEmpty(text)) {
			canDraw = false;
			view.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			view.setVisibility(View.VISIBLE);
			if (mSetTextListener != null) {
				mSetTextListener.onSetText(this, view, target);
			}
		}
		return canDraw;
	}

	private boolean isVisible(View view) {
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Fades each non-null view from its current alpha to 1 or 0 in one set, so optional layouts
	 * may be passed as null. The listener is attached to the set, not to each view.
	 */
	private void alpha(boolean in, Animator.AnimatorListener listener, View... views) {
		Collection<Animator> animators = new ArrayList<>();
		for (View view : views) {
			if (view != null) {
				animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), in ? 1f : 0f)
				        .setDuration(DEF_ANIMATION_DURATION));
			}
		}
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(animators);
		if (listener != null) {
			animatorSet.addListener(listener);
		}
		animatorSet.start();
	}

	/**
	 * Uses the current index, so it expects a target to be showing.
	 */
	public void dispatchNextClick() {
		if (mNextClickListener == null
		        || !mNextClickListener.onNextClickListener(TipsOverlay.this,
		                mTargets.get(mCurrentTargetIndex))) {
			switchNext();
		}
	}

	/**
	 * Converts dp to pixels, truncating. For example, 16 dp at density 2.75 gives 44.
	 */
	public final int dimension(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		        value, getResources().getDisplayMetrics());
	}

	/**
	 * Width from the last layout pass that had targets, clamped to the display. It is 0 before
	 * such a pass.
	 */
	public int getBoundedWidth() {
		return mWidth;
	}

	public int getBoundedHeight() {
		return mHeight;
	}

	/**
	 * Full-size child that fills the overlay color, then draws the current and/or previous target,
	 * reading the overlay's fields directly.
	 */
	private final static class TipsDrawView extends View {

		private TipsOverlay mOverlay;

		public TipsDrawView(Context context, TipsOverlay overlay) {
			super(context);
			mOverlay = overlay;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawColor(mOverlay.mBackgroundColor);
			if (mOverlay.mTarget != null && mOverlay.drawTarget) {
				mOverlay.mTarget.draw(mOverlay, canvas);
			}
			if (mOverlay.mPreviousTarget != null && mOverlay.drawPreviousTarget) {
				mOverlay.mPreviousTarget.draw(mOverlay, canvas);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}
	}

	/**
	 * Mutable pixel margins. width() and height() sum opposite sides, so Margins(32) has a width
	 * of 64.
	 */
	public static class Margins {

		public int Left, Top, Right, Bottom;

		public final static Margins empty() {
			return new Margins();
		}

		public Margins() {

		}

		public Margins(int margins) {
			Left = Top = Right = Bottom = margins;
		}

		public Margins(int left, int top, int right, int bottom) {
			Left = left;
			Top = top;
			Right = right;
			Bottom = bottom;
		}

		public int width() {
			return Left + Right;
		}

		public int height() {
			return Top + Bottom;
		}

	}

}
