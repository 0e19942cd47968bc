/*
 * Lists credit-earning variants below one or two header rows: an optional plus header at position
 * 0, then a credits header showing the user's current balance, then the variants. Every
 * position-based method shifts by one or two depending on isDisplayPlus, and mAdditionalItemCount
 * must track that flag so getItemCount stays in step. Header rows have no item and get fixed
 * negative ids, which keeps stable ids working. The variant with id 2 shows an email verification
 * state read from the current user's stats, and it stops being clickable once that email is
 * confirmed.
 */
package com.misario.fragments.account;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.model.MeStats;
import com.misario.utils.CountBuilder;
import com.misario.utils.CreditBackgroundDrawable;

import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.easyapp.recycle.BaseViewHolder;
import maestro123.easyapp.recycle.TextDecoration;

public class CreditsVariantsAdapter extends BaseRecyclerAdapter<PointsVariant, BaseViewHolder> implements TextDecoration.DecorationHeaderAdapter {

	/**
	 * View types: TYPE_PLUS and TYPE_CREDITS are the header rows, and TYPE_SIMPLE is every variant
	 * row.
	 */
	private static final int TYPE_PLUS = 0;
	private static final int TYPE_CREDITS = 1;
	private static final int TYPE_SIMPLE = 2;

	/**
	 * Rows beyond the credits header. Only setDisplayPlus changes it, so it is 1 while the plus
	 * header shows and 0 otherwise.
	 */
	private int mAdditionalItemCount;
	private boolean isDisplayPlus = false;

	/**
	 * The credits header holder created most recently, kept so that updateCredits can refresh its
	 * text. It is null until that row is first created.
	 */
	private PointsCreditsViewHolder mCreditsHolder;

	public CreditsVariantsAdapter(Context context) {
		super(context);
		setHasStableIds(true);
	}

	public void setDisplayPlus(boolean displayPlus) {
		if (displayPlus != isDisplayPlus) {
			isDisplayPlus = displayPlus;

			// On removal, row 0 is reported gone before the count drops, and then the whole list
			// is refreshed, since every later row's type and item shift by one.
			if (!isDisplayPlus) {
				notifyItemRemoved(0);
				mAdditionalItemCount--;
				notifyDataSetChanged();
			} else {
				mAdditionalItemCount++;
				notifyItemInserted(0);
			}
		}
	}

	public boolean isDisplayPlus() {
		return isDisplayPlus;
	}

	@Override
	protected BaseViewHolder createItemHolder(ViewGroup parent, int type) {
		if (type == TYPE_PLUS) {
			return new PointsPlusViewHolder(inflate(parent, R.layout.points_plus_header));
		} else if (type == TYPE_CREDITS) {
			return mCreditsHolder = new PointsCreditsViewHolder(inflate(parent, R.layout.credits_header));
		} else {
			return new PointsViewHolder(inflate(parent, R.layout.points_item_view));
		}
	}

	@Override
	protected void bindItemHolder(BaseViewHolder holder, PointsVariant data, int position, int type) {
		// Only variant rows carry a state, and only id 2 reads stats. There, a confirmed email
		// wins over a pending one, and missing stats or neither flag gives Normal.
		if (holder.getItemViewType() == TYPE_SIMPLE) {
			PointsViewHolder pHolder = (PointsViewHolder) holder;
			if (data.getId() != 2) {
				pHolder.setState(PointsViewHolder.State.Normal);
			} else {
				MeStats stats = Amr.get().getCurrentUser().getStats();

				PointsViewHolder.State state = PointsViewHolder.State.Normal;
				if (stats != null && (stats.isEmailConfirmed() || stats.isEmailPending())) {
					if (stats.isEmailConfirmed()) {
						state = PointsViewHolder.State.Verified;
					} else {
						state = PointsViewHolder.State.Pending;
					}
				}
				pHolder.setState(state);
			}

		}
	}

	@Override
	public boolean isItemClickable(PointsVariant item, int position) {
		// Header rows have a null item, so they fall through to the base rule.
		if (item != null) {
			if (item.getId() == 2) {
				MeStats stats = Amr.get().getCurrentUser().getStats();
				if (stats != null && stats.isEmailConfirmed()) {
					return false;
				}
				return true;
			} else {
				return true;
			}
		}
		return super.isItemClickable(item, position);
	}

	@Override
	public int getItemCount() {
		// With three variants and the plus header shown, this gives 3 + 1 + 1 = 5 rows.
		return super.getItemCount() + 1 + mAdditionalItemCount;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return isDisplayPlus ? TYPE_PLUS : TYPE_CREDITS;
		}
		if (position == 1 && isDisplayPlus) {
			return TYPE_CREDITS;
		}

		return TYPE_SIMPLE;
	}

	@Override
	public PointsVariant getItem(int position) {
		if (position == 0) return null;
		if (position == 1 && isDisplayPlus) return null;
		// For example, with the plus header shown, position 2 maps to variant 0; without it,
		// position 1 does.
		return super.getItem(position - (isDisplayPlus ? 2 : 1));
	}

	@Override
	public long getItemId(int position) {
		// Header rows get fixed negative ids: plus header -1, credits header -2
		if (position == 0 && isDisplayPlus) {
			return -1L;
		}
		if (position == 0 || position == 1 && isDisplayPlus) {
			return -2L;
		}
		return getItem(position).getId();
	}

	public void updateCredits() {
		if (mCreditsHolder != null) {
			mCreditsHolder.updateCredits();
		}
	}

	@Override
	public CharSequence getHeaderText(int position) {
		return getContext().getString(R.string.get_more_credits);
	}

	@Override
	public boolean haveHeader(int position) {
		// Marks the first variant row for the "get more credits" decoration header, whose text is
		// the same for any position.
		return isDisplayPlus ? position == 2 : position == 1;
	}

	public static class PointsPlusViewHolder extends BaseViewHolder {

		public PointsPlusViewHolder(View itemView) {
			super(itemView);
		}

	}

	public static class PointsCreditsViewHolder extends BaseViewHolder {

		private TextView txtCredits;
		private RelativeLayout topLayout;

		public PointsCreditsViewHolder(View itemView) {
			super(itemView);

			txtCredits = itemView.findViewById(R.id.txt_current_credits);
			topLayout = itemView.findViewById(R.id.top_layout);

			// Reads the gradient colors from an array resource. Entries that are not colors become
			// 0, and the array is recycled once it is copied.
			TypedArray ta = itemView.getContext().getResources().obtainTypedArray(R.array.colors_credits_background_gradient);
			int[] colors = new int[ta.length()];
			for (int i = 0; i < ta.length(); i++) {
				colors[i] = ta.getColor(i, 0);
			}
			ta.recycle();

			topLayout.setBackground(new CreditBackgroundDrawable(itemView.getContext(),
					GradientDrawable.Orientation.LEFT_RIGHT,
					colors));

			// Fills in the balance at creation, so the row shows it before any outside call to
			// updateCredits.
			updateCredits();
		}

		public void updateCredits() {
			// Text is set only when stats exist, as the credit count followed by the word
			// CountBuilder picks for it; otherwise the previous text stays.
			Amr.get().ifHaveStats(new Amr.IfProfileStatsExists() {
				@Override
				public void exists(MeStats stats) {
					txtCredits.setText(String.format("%d %s",
							stats.getCredits(),
							itemView.getContext().getString(CountBuilder.creditsOf(stats.getCredits()))));
				}

				@Override
				public void notExists() {

				}
			});
		}

	}

	public static class PointsViewHolder extends BaseViewHolder<PointsVariant> {

		@BindView(R.id.icon)
		ImageView Icon;
		@BindView(R.id.verify_status_icon)
		ImageView StatusIcon;
		@BindView(R.id.stub_icon)
		ImageView StubIcon;
		@BindView(R.id.title)
		TextView Title;
		@BindView(R.id.points)
		TextView Points;

		public PointsViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}

		@Override
		public void onDataAttach(PointsVariant data) {
			super.onDataAttach(data);

			Context context = itemView.getContext();

			Icon.setImageResource(data.getIcon());
			Title.setText(data.getTitle());

			// An increase of -1 hides the amount; any other value shows as "+N" followed by the
			// matching credits word.
			if (data.getPointsIncrease() == -1) {
				Points.setVisibility(View.GONE);
			} else {
				Points.setVisibility(View.VISIBLE);
				Points.setText(String.format(
						"+%s " + context.getString(CountBuilder.creditsOf(data.getPointsIncrease())),
						data.getPointsIncrease()));
			}
		}

		/**
		 * Normal and Pending keep the stub icon and show points only for an increase above -1, and
		 * Pending adds the pending icon. Verified shows the verified icon and hides both the stub
		 * and the points.
		 */
		private void setState(State state) {
			switch (state) {
				case Normal:
					StatusIcon.setVisibility(View.GONE);
					StubIcon.setVisibility(View.VISIBLE);
					Points.setVisibility(shouldDisplayIncrease() ? View.VISIBLE : View.GONE);
					break;
				case Pending:
					StatusIcon.setImageResource(R.drawable.ic_points_pending);
					StatusIcon.setVisibility(View.VISIBLE);
					StubIcon.setVisibility(View.VISIBLE);
					Points.setVisibility(shouldDisplayIncrease() ? View.VISIBLE : View.GONE);
					break;
				case Verified:
					StatusIcon.setImageResource(R.drawable.ic_points_verified);
					StatusIcon.setVisibility(View.VISIBLE);
					StubIcon.setVisibility(View.GONE);
					Points.setVisibility(View.GONE);
					break;
			}
		}

		/**
		 * Reads the data last attached, so onDataAttach must have run on this holder first.
		 */
		private boolean shouldDisplayIncrease() {
			return getAttachedData().getPointsIncrease() > -1;
		}

		public enum State {
			Normal,
			Pending,
			Verified
		}

	}

}
