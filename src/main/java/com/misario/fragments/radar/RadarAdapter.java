/*
 * Supplies user cards to a CardStackView from a list of RadarUser. createView inflates a card and
 * attaches a RadarViewHolder to it as its tag. bindView reads that tag back and fills the card
 * from the item at the given position. The holder shows name and age, the super-like and verified
 * markers and the shared friends and groups counts. It loads the photo with Picasso behind a
 * progress and error overlay, and tapping the error view retries the load. update replaces the
 * whole list.
 */
package com.misario.fragments.radar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.R;
import com.misario.core.model.Photo;
import com.misario.core.model.RadarUser;
import com.misario.core.model.UserInfo;
import com.misario.utils.SuperLikeDrawable;
import com.misario.utils.TintImageView;
import com.misario.utils.Utils;
import com.misario.view.AnimHelper;
import com.misario.view.CardStackView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import maestro.fastline.data.FastlineUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;

public class RadarAdapter extends CardStackView.CardStackAdapter {

	public static final String TAG = RadarAdapter.class.getSimpleName();

	/**
	 * A non-static inner class, so the holder can read the adapter's mContext when loading fonts
	 * and placeholder drawables.
	 */
	public class RadarViewHolder {

		@BindView(R.id.radar_scroll_image)
		public TintImageView ScrollImage;

		@BindView(R.id.image)
		ImageView UserImage;
		@BindView(R.id.name)
		TextView Name;

		@BindView(R.id.card_super_liked)
		TextView SuperLiked;

		@BindView(R.id.card_verify_icon)
		ImageButton VerifyIcon;

		@BindView(R.id.card_interests_parent)
		View InterestsParent;
		@BindView(R.id.card_interests_text)
		TextView Interests;

		@BindView(R.id.card_friends_parent)
		View FriendsParent;
		@BindView(R.id.card_friends_text)
		TextView Friends;

		@BindView(R.id.progressBar)
		ProgressBar Progress;
		@BindView(R.id.load_error_view)
		View ErrorView;

		@BindView(R.id.super_like_drawable_stub)
		View SuperLikeStub;

		private View mView;
		private RadarUser mUser;

		/**
		 * bindView depends on the setTag at the end of this constructor, because it recovers the
		 * holder from the view's tag.
		 */
		public RadarViewHolder(View v) {
			mView = v;
			ButterKnife.bind(this, mView);
			SuperLikeStub.setBackgroundDrawable(new SuperLikeDrawable(mView.getContext(), R.drawable.ic_super_like_radar_white, R.style.SuperLikeDrawableStyle));
			ScrollImage.setHasFixedSize(true);
			ErrorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadImage();
				}
			});
			VerifyIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toast appears only while the verified icon is visible.
					if (v.getVisibility() == View.VISIBLE) {
						Toast.makeText(v.getContext(), R.string.verified_profile, Toast.LENGTH_SHORT).show();
					}
				}
			});
			mView.setTag(this);
		}

		/**
		 * Each flag sets both its shown and hidden state, so a card filled earlier with another
		 * user keeps no stale badges or counts.
		 */
		public void bind(RadarUser user, int index) {
			mUser = user;
			UserInfo info = mUser.getUserInfo();
			Name.setText(buildTitle(info));
			// The scroll hint starts fully transparent on every bind.
			ScrollImage.setAlpha(0f);
			if (info.isSuperlike()) {
				Utils.Sex sex = Utils.Sex.ofChar(info.getGender());
				mView.setActivated(true);
				SuperLiked.setText(sex.getSuperLikeTextResource());
				SuperLiked.setVisibility(View.VISIBLE);
				SuperLikeStub.setVisibility(View.VISIBLE);
			} else {
				mView.setActivated(false);
				SuperLiked.setVisibility(View.GONE);
				SuperLikeStub.setVisibility(View.GONE);
			}
			if (info.isVerified()) {
				VerifyIcon.setVisibility(View.VISIBLE);
			} else {
				VerifyIcon.setVisibility(View.GONE);
			}
			// Counts of zero or less hide the whole row instead of showing "0".
			if (info.getSharedFriendsCount() > 0) {
				FriendsParent.setVisibility(View.VISIBLE);
				Friends.setText(String.valueOf(info.getSharedFriendsCount()));
			} else {
				FriendsParent.setVisibility(View.GONE);
			}
			if (info.getSharedGroupsCount() > 0) {
				InterestsParent.setVisibility(View.VISIBLE);
				Interests.setText(String.valueOf(info.getSharedGroupsCount()));
			} else {
				InterestsParent.setVisibility(View.GONE);
			}
			loadImage();
		}

		/**
		 * Fades the progress indicator in and the error view out; the setAlpha call then drops the
		 * error view to transparent at once rather than waiting for the fade.
		 */
		private void beforeImageLoad() {
			Progress.animate()
					.alpha(1f)
					.setListener(new AnimHelper(Progress, true))
					.start();
			ErrorView.animate()
					.alpha(0f)
					.setListener(new AnimHelper(ErrorView, false))
					.start();
			ErrorView.setAlpha(0f);
		}

		private void loadImage() {
			UserInfo info = mUser.getUserInfo();
			beforeImageLoad();
			String url = null;
			// The active photo is used only when its index is greater than 0 and below the list
			// size. For example, with 3 photos, index 2 loads photo 2, while index 0 or 3 falls
			// back to resolvePhoto(info).
			if (info.getPhotos() != null && info.getPhotos().size() > 0 && info.getActivePhoto() > 0 && info.getActivePhoto() < info.getPhotos().size()) {
				url = Utils.resolvePhoto((Photo) info.getPhotos().get(info.getActivePhoto()));
			}
			if (TextUtils.isEmpty(url)) {
				url = Utils.resolvePhoto(info);
			}
			// With no URL, any pending Picasso load into this image is cancelled, so a late result
			// cannot replace the gender placeholder; both overlays are then faded out.
			if (TextUtils.isEmpty(url)) {
				Picasso.get().cancelRequest(UserImage);
				UserImage.setImageDrawable(Utils.getVectorDrawable(mContext, Utils.Sex.ofChar(info.getGender()).getBigResource()));
				Progress.animate()
						.alpha(0f)
						.setListener(new AnimHelper(Progress, false))
						.start();
				ErrorView.animate()
						.alpha(0f)
						.setListener(new AnimHelper(ErrorView, false))
						.start();
				return;
			}
			Picasso.get()
					.load(url)
					.into(UserImage, new Callback() {
						@Override
						public void onSuccess() {
							Progress.animate()
									.alpha(0f)
									.setListener(new AnimHelper(Progress, false))
									.start();
							ErrorView.animate()
									.alpha(0f)
									.setListener(new AnimHelper(ErrorView, false))
									.start();
						}

						@Override
						public void onError(Exception e) {
							Progress.animate()
									.alpha(0f)
									.setListener(new AnimHelper(Progress, false))
									.start();
							ErrorView.animate()
									.alpha(1f)
									.setListener(new AnimHelper(ErrorView, true))
									.start();
						}
					});
		}

		private CharSequence buildTitle(UserInfo info) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(info.getName());
			// nameLength marks where the ", age" suffix starts. For example, a 4-character name
			// with age 25 gives a span from 4 to 8 that covers ", 25".
			int nameLength = builder.length();
			builder.append(", ").append(String.valueOf(info.getAge()));
			// The typeface is loaded from assets again on every call.
			builder.setSpan(new CalligraphyTypefaceSpan(Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf")), nameLength, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return builder;
		}

	}

	private Context mContext;
	/**
	 * Never null, because update only clears and refills it; getItem's null check therefore never
	 * matches.
	 */
	private List<RadarUser> mItems = new ArrayList<>();

	public RadarAdapter(Context context) {
		mContext = context;
	}

	public void update(List<RadarUser> users) {
		update(users, true);
	}

	/**
	 * The list is cleared first, so passing null or an empty list leaves the adapter empty; with
	 * notify false, the stack is not told of the change.
	 */
	public void update(List<RadarUser> users, boolean notify) {
		mItems.clear();
		if (!FastlineUtils.isNullOrEmpty(users)) {
			mItems.addAll(users);
		}
		if (notify) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public View createView() {
		View v = View.inflate(mContext, R.layout.radar_card_view, null);
		// the holder attaches itself to the view as its tag
		new RadarViewHolder(v);
		return v;
	}

	@Override
	public String getKey(int index) {
		// getKey, bindView and getItemId index the list directly and throw for an out-of-range
		// position, unlike getItem.
		return mItems.get(index).getHash();
	}

	@Override
	public void bindView(View view, int position) {
		RadarViewHolder holder = (RadarViewHolder) view.getTag();
		holder.bind(mItems.get(position), position);
	}

	@Override
	public void onAttach() {

	}

	@Override
	public void onDetach() {

	}

	@Override
	public long getItemId(int i) {
		// The id comes from the RadarUser's own hashCode, not from its position.
		return mItems.get(i).hashCode();
	}

	public RadarUser getItem(int index) {
		// Any index outside 0 to size-1 returns null.
		if (mItems == null || index < 0 || index >= mItems.size()) {
			return null;
		}
		return mItems.get(index);
	}


	/**
	 * An out-of-range index gives false instead of throwing.
	 */
	public boolean isIsSuperLiked(int index) {
		RadarUser item = getItem(index);
		return item != null && item.getUserInfo().isSuperlike();
	}
}
