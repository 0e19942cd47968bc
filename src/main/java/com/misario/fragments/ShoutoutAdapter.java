/*
 * Feeds a RecyclerView with shoutouts kept in one list sorted by creation date, newest first, and
 * lets each row be swiped sideways to reveal profile, reply and report buttons. The
 * ShoutoutProvider callbacks post each list change and its matching notify call to the main
 * looper, so they may be invoked from any thread. update() instead changes the list directly on
 * the calling thread. Inserted items that land above the listener's visible position are recorded
 * as unvisited until a holder binds them, and haveUnvisited() reports this. All holders share the
 * adapter's listener, icon drawables and mExpandedHolder, through which starting a swipe on one
 * row closes the row opened before it.
 */
package com.misario.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misario.R;
import com.misario.core.ShoutoutProvider;
import com.misario.core.model.Shoutout;
import com.misario.utils.CountBuilder;
import com.misario.utils.PrettyFormat;
import com.misario.utils.Utils;
import com.misario.view.SwipeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import maestro.fastline.data.FastlineUtils;

import maestro123.easyapp.HashCodeBuilder;

public class ShoutoutAdapter extends RecyclerView.Adapter<ShoutoutAdapter.ShoutoutViewHolder> implements ShoutoutProvider.OnShoutoutEventListener {

    /**
     * Host callbacks: the click methods receive the tapped item, and visiblePosition() is read
     * once per insert batch to decide which new items count as unvisited. verifyState() runs after
     * inserts, deletes and clears, while jumpToTopIfRequired() and invalidateDecorations() run
     * only after an insert batch.
     */
    public interface OnShoutoutEventListener {

        public void onShoutoutClick(Shoutout shoutout);

        public void onShoutoutProfileClick(Shoutout shoutout);

        public void onShoutoutReplyClick(Shoutout shoutout);

        public void onShoutoutReportClick(Shoutout shoutout);

        public void verifyState();

        public int visiblePosition();

        public void jumpToTopIfRequired();

        public void invalidateDecorations();

        public void onExternalMenuRequired(Shoutout shoutout);
    }

    private OnShoutoutEventListener mEventListener;

    /**
     * Bound to the main looper so provider callbacks arriving on other threads change mShoutouts
     * and call notify methods only on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Backing list, re-sorted after every change; an item's index here is its adapter position.
     */
    private List<Shoutout> mShoutouts = new ArrayList<>();
    /**
     * Holder whose row was last swiped; a swipe starting on a different row collapses this one
     * first, then takes its place.
     */
    private ShoutoutViewHolder mExpandedHolder;
    /**
     * Items inserted above the visible position that no holder has bound yet; haveUnvisited() is
     * true while any remain.
     */
    private ArrayList<Shoutout> mUnvisitedItems = new ArrayList<>();
    private WeakReference<RecyclerView> mListReference;
    private Drawable mExpandDrawable;
    private Drawable mCollapseDrawable;

    public ShoutoutAdapter(Context context) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Both icons are loaded once and shared by every holder; the swipe callback compares the
        // button image against these exact instances.
        mExpandDrawable = Utils.getVectorDrawable(mContext, R.drawable.ic_more);
        mCollapseDrawable = Utils.getVectorDrawable(mContext, R.drawable.ic_close_shoutout);

        // Stable ids let RecyclerView track rows by getItemId across re-sorts instead of by
        // position alone.
        setHasStableIds(true);
    }

    public void setOnShoutoutClickListener(OnShoutoutEventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public ShoutoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShoutoutViewHolder(mInflater.inflate(R.layout.shoutout_item_view, parent, false), this);
    }

    @Override
    public void onBindViewHolder(ShoutoutViewHolder holder, int position) {
        Shoutout shoutout = getItem(position);
        holder.attach(shoutout);
        // Binding counts as seeing the item, so it leaves the unvisited set; ArrayList.remove
        // simply returns false for items that were never in it.
        mUnvisitedItems.remove(shoutout);
    }

    @Override
    public int getItemCount() {
        return mShoutouts.size();
    }

    @Override
    public long getItemId(int position) {
        Shoutout shoutout = getItem(position);
        // Mixing the shoutout hash with the author hash gives an id that does not depend on
        // position, so it survives re-sorting; two items with the same pair of hashes get the same
        // id.
        return new HashCodeBuilder().append(shoutout.getHash()).append(shoutout.getAuthorHash()).toHashCode();
    }

    @Override
    public void onShoutoutInsert(final List<Shoutout> shoutouts) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read once before the loop, so every item in the batch is compared against the
                // same position, even after earlier items were inserted above it.
                final int visible = mEventListener != null ? mEventListener.visiblePosition() : 0;
                for (Shoutout shoutout : shoutouts) {
                    mShoutouts.add(shoutout);
                    sort();
                    // Looked up after sorting, so the notify call uses the item's final place;
                    // indexOf matches through Shoutout.equals. Example: with visible at 3, an item
                    // newer than all others sorts to 0, and because 0 < 3 it is marked unvisited.
                    int position = mShoutouts.indexOf(shoutout);
                    // Items inserted above the visible position are not seen yet
                    if (position < visible) {
                        mUnvisitedItems.add(shoutout);
                    }
                    notifyItemInserted(position);
                }
                // These run once per batch, after every insert in it has been notified.
                if (mEventListener != null) {
                    mEventListener.verifyState();
                    mEventListener.jumpToTopIfRequired();
                    mEventListener.invalidateDecorations();
                }
            }
        });
    }

    @Override
    public void onShoutoutUpdate(final List<Shoutout> shoutouts) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Shoutout shoutout : shoutouts) {
                    // Only items already in the list are replaced; unknown ones are ignored rather
                    // than added.
                    int position = mShoutouts.indexOf(shoutout);
                    if (position > -1) {
                        mShoutouts.set(position, shoutout);
                        sort();
                        notifyItemChanged(position);
                    }
                }
            }
        });
    }

    @Override
    public void onShoutoutDelete(final List<Shoutout> shoutouts) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Shoutout shoutout : shoutouts) {
                    int position = mShoutouts.indexOf(shoutout);
                    // Items not in the list are skipped, so delivering the same delete twice
                    // changes nothing the second time.
                    if (position == -1) {
                        continue;
                    }
                    // Dropped from the unvisited set so haveUnvisited() cannot stay true for an
                    // item that is gone.
                    mUnvisitedItems.remove(shoutout);
                    notifyItemRemoved(position);
                    sort();
                    mShoutouts.remove(position);
                    if (mEventListener != null) {
                        mEventListener.verifyState();
                    }
                }
            }
        });
    }

    @Override
    public void clearShoutouts() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both lists are emptied together so no unvisited entry outlives the data it
                // refers to.
                mShoutouts.clear();
                mUnvisitedItems.clear();
                notifyDataSetChanged();
                if (mEventListener != null) {
                    mEventListener.verifyState();
                }
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Held weakly so the adapter does not keep the RecyclerView alive; the reference is
        // cleared again on detach.
        mListReference = new WeakReference<RecyclerView>(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mListReference != null) {
            mListReference.clear();
            mListReference = null;
        }
    }

    /**
     * Replaces the whole list at once and, unlike the provider callbacks, is not posted, so it
     * should be called on the main thread. A null or empty argument leaves the adapter empty, and
     * unvisited tracking starts over.
     */
    public void update(List<Shoutout> shoutouts) {
        mShoutouts.clear();
        mUnvisitedItems.clear();
        if (!FastlineUtils.isNullOrEmpty(shoutouts)) {
            mShoutouts.addAll(shoutouts);
            sort();
        }
        notifyDataSetChanged();
    }

    // Newest first
    private void sort() {
        // Collections.sort is stable, so shoutouts with equal creation dates keep their current
        // relative order; passing the arguments in reverse yields descending dates.
        Collections.sort(mShoutouts, new Comparator<Shoutout>() {
            @Override
            public int compare(Shoutout shoutout, Shoutout shoutout2) {
                return Utils.intCompare(shoutout2.getDateCreated(), shoutout.getDateCreated());
            }
        });
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for a position outside the list, which is why
     * the click handlers check for NO_POSITION before calling this.
     */
    public Shoutout getItem(int position) {
        return mShoutouts.get(position);
    }

    public boolean haveUnvisited() {
        return mUnvisitedItems.size() > 0;
    }

    /**
     * Row holder. Its click listeners resolve the item through getAdapterPosition() at click time
     * rather than through mShoutout, so a tap acts on whatever item currently occupies that
     * position.
     */
    public static class ShoutoutViewHolder extends RecyclerView.ViewHolder {

        private static final int CRITICAL_EXPIRE_COLOR = Color.parseColor("#d83649");
        private static final int NORMAL_TEXT_COLOR = Color.parseColor("#8a92a3");

        private ImageView imgIcon;
        private TextView txtTitle;
        private TextView txtContent;
        private TextView txtDistance;
        private TextView txtExpireTime;
        private SwipeLayout mSwipeLayout;

        private View mShoutoutMoreParent;
        private View mShoutoutPrimaryParent;
        private ImageView btnMore;
        private View btnProfile;
        private View btnReport;
        private View btnReply;
        private View mLeftShadow;
        private View mRightShadow;

        private Shoutout mShoutout;
        private int mImageSize;

        private boolean isForceCollapsing = false;

        public ShoutoutViewHolder(final View v, final ShoutoutAdapter adapter) {
            super(v);
            // Target size passed to the photo loader, computed once per holder from 72 through
            // Utils.dp.
            mImageSize = Utils.dp(v.getContext(), 72f);

            mSwipeLayout = (SwipeLayout) v.findViewById(R.id.shoutout_content_parent);
            imgIcon = (ImageView) v.findViewById(R.id.image);
            txtTitle = (TextView) v.findViewById(R.id.title);
            txtContent = (TextView) v.findViewById(R.id.content);
            txtDistance = (TextView) v.findViewById(R.id.distance);
            txtExpireTime = (TextView) v.findViewById(R.id.expire_time);

            mShoutoutMoreParent = v.findViewById(R.id.shoutout_item_more_parent);
            mShoutoutPrimaryParent = v.findViewById(R.id.shoutout_item_primary_parent);
            btnMore = (ImageView) v.findViewById(R.id.btn_more);
            btnProfile = v.findViewById(R.id.btn_profile);
            btnReport = v.findViewById(R.id.btn_report);
            btnReply = v.findViewById(R.id.btn_reply);
            mLeftShadow = v.findViewById(R.id.left_shadow);
            mRightShadow = v.findViewById(R.id.right_shadow);

            btnProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // RecyclerView.NO_POSITION is returned while the holder is unbound or pending
                    // layout. The check keeps getItem from being called with it.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION && adapter.mEventListener != null) {
                        adapter.mEventListener.onShoutoutProfileClick(adapter.getItem(getAdapterPosition()));
                    }
                }
            });

            btnReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION && adapter.mEventListener != null) {
                        adapter.mEventListener.onShoutoutReportClick(adapter.getItem(getAdapterPosition()));
                    }
                }
            });

            btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION && adapter.mEventListener != null) {
                        adapter.mEventListener.onShoutoutReplyClick(adapter.getItem(getAdapterPosition()));
                    }
                }
            });

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION && adapter.mEventListener != null) {
                        adapter.mEventListener.onShoutoutClick(adapter.getItem(getAdapterPosition()));
                    }
                }
            });

            mSwipeLayout.setClickable(false);
            // Taps on the swipeable content are forwarded to the root view, so they reach the same
            // onShoutoutClick handler as taps on the rest of the row.
            mSwipeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    v.performClick();
                }
            });

            mSwipeLayout.setOnScrollListener(new SwipeLayout.OnScrollListener() {
                @Override
                public void onScroll(float percent) {
                    // Cross-fades the two panels: at percent 0 only the primary panel is opaque,
                    // and at 1 only the button panel is.
                    mShoutoutMoreParent.setAlpha(percent);
                    mShoutoutPrimaryParent.setAlpha(1 - percent);

                    // Shrink the button towards the midpoint, then grow it back with the other icon
                    float toScaleInvert = percent * 2;
                    // Example: percent 0.25 gives 0.5, so the expand icon is drawn at half scale;
                    // percent 0.75 gives 1.5, reduced to 0.5, so the collapse icon is at half
                    // scale; percent 0 and 1 both give full scale.
                    if (toScaleInvert > 1) {
                        toScaleInvert = toScaleInvert - 1;
                    }
                    if (percent >= 0.5) {
                        float realScale = toScaleInvert * 1f;
                        // The identity check against the shared drawables sets the image only when
                        // it switches, not on every scroll step.
                        if (btnMore.getDrawable() != adapter.mCollapseDrawable) {
                            btnMore.setImageDrawable(adapter.mCollapseDrawable);
                        }
                        btnMore.setScaleY(realScale);
                        btnMore.setScaleX(realScale);
                    } else {
                        float realScale = 1f - toScaleInvert;
                        if (btnMore.getDrawable() != adapter.mExpandDrawable) {
                            btnMore.setImageDrawable(adapter.mExpandDrawable);
                        }
                        btnMore.setScaleY(realScale);
                        btnMore.setScaleX(realScale);
                    }
                }

                @Override
                public void onScrollStart() {
                    // isForceCollapsing is true only while collapseIfRequired is closing this
                    // holder, so a scroll start caused by that close does not make this holder the
                    // expanded one again.
                    if (!isForceCollapsing
                            && adapter.mExpandedHolder != ShoutoutViewHolder.this) {
                        if (adapter.mExpandedHolder != null) {
                            adapter.mExpandedHolder.collapseIfRequired();
                        }
                        adapter.mExpandedHolder = ShoutoutViewHolder.this;
                    }

                    // The shadows show only while a swipe is in progress, and onScrollFinish hides
                    // them again; the visibility checks skip redundant setVisibility calls.
                    if (mLeftShadow.getVisibility() != View.VISIBLE) {
                        mLeftShadow.setVisibility(View.VISIBLE);
                    }

                    if (mRightShadow.getVisibility() != View.VISIBLE) {
                        mRightShadow.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onScrollFinish() {
                    if (mLeftShadow.getVisibility() != View.GONE) {
                        mLeftShadow.setVisibility(View.GONE);
                    }

                    if (mRightShadow.getVisibility() != View.GONE) {
                        mRightShadow.setVisibility(View.GONE);
                    }
                }
            });

            v.findViewById(R.id.btn_more_frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same button closes an open row; only on a closed row does it ask the
                    // listener for the external menu.
                    if (mSwipeLayout.getCurrentState() == SwipeLayout.State.Expanded) {
                        mSwipeLayout.toggleCurrentState();
                    } else if (getAdapterPosition() != RecyclerView.NO_POSITION && adapter.mEventListener != null) {
                        adapter.mEventListener.onExternalMenuRequired(adapter.getItem(getAdapterPosition()));
                    }
                }
            });
        }

        public void attach(final Shoutout shoutout) {
            // Kept so updateTime() can refresh the expiry text later without rebinding the row.
            mShoutout = shoutout;

            Utils.loadPhotoIfPossible(itemView.getContext(), Utils.resolvePhoto(shoutout), shoutout.getAuthorGender(), imgIcon, mImageSize);
            // Example: an author named N aged 25 shows as "N, 25".
            txtTitle.setText(shoutout.getAuthorName() + "," + ' ' + String.valueOf(shoutout.getAge()));
            txtContent.setText(shoutout.getText());
            txtDistance.setText(CountBuilder.distanceFrom(shoutout.getDistance(), false));
            updateTime();
            // Holders are recycled, so the swipe is reset to closed to keep a reused row from
            // appearing already swiped open.
            mSwipeLayout.forceClose();
        }

        /**
         * Public so the host can refresh the remaining time on rows already shown; it does nothing
         * before the first attach.
         */
        public void updateTime() {
            if (mShoutout != null) {
                txtExpireTime.setText(PrettyFormat.shoutoutAdapterExpireTime(mShoutout.getDateCreated(), mShoutout.getLifeTime()));
                // The critical color is used when PrettyFormat judges the shoutout near expiry
                // from its creation date and lifetime; otherwise the normal text color restores
                // rows that were recycled.
                txtExpireTime.setTextColor(PrettyFormat.isCriticalExpire(mShoutout.getDateCreated(), mShoutout.getLifeTime())
                        ? CRITICAL_EXPIRE_COLOR
                        : NORMAL_TEXT_COLOR);
            }
        }

        public void collapseIfRequired() {
            // The flag brackets only the state change and is reset right after, so swipes the user
            // starts later on this row still update mExpandedHolder.
            isForceCollapsing = true;
            mSwipeLayout.setStateIfRequired(SwipeLayout.State.Collapsed);
            isForceCollapsing = false;
        }
    }

}
