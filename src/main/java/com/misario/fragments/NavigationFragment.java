/*
 * Shows a fixed table of screens as rows in a RecyclerView. Each row asks the host whether it is
 * current by passing the row's NavigationItem id to isCurrent, and reports a tap by handing that
 * item to onNavigationItemClick. The host listener is taken from the context in onAttach and
 * cleared in onDetach. The adapter exists only from onViewCreated on, which is why invalidate
 * checks it first.
 */
package com.misario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misario.R;

/**
 * Drawer menu of the old MainActivity: one row per top-level screen, with the current one
 * selected. The host activity must implement OnNavigationItemClickListener.
 */
public class NavigationFragment extends Fragment {

    public static final String TAG = "NavigationFragment";

    public interface OnNavigationItemClickListener {

        void onNavigationItemClick(NavigationItem item);

        /**
         * Asked once per row at every bind, with that row's NavigationItem id; true marks the row
         * selected.
         */
        boolean isCurrent(int id);

        void changeFragment(int id);
    }

    /**
     * The id is the screen id the host's changeFragment(int) switches to.
     */
    public static class NavigationItem {

        private final int mId;
        private final int mTitle;
        private final int mIcon;

        public NavigationItem(int id, int title, int icon) {
            mId = id;
            mTitle = title;
            mIcon = icon;
        }

        public int getId() {
            return mId;
        }

        public int getTitle() {
            return mTitle;
        }

        public int getIcon() {
            return mIcon;
        }
    }

    /**
     * Array order is the row order on screen and is not the id order: radar (id 0) comes first and
     * settings (id 3) comes last. The ids must match what the host's isCurrent and changeFragment
     * expect, because the position is never used as an id.
     */
    private static final NavigationItem[] ITEMS = new NavigationItem[]{
            new NavigationItem(0, R.string.navigation_radar, R.drawable.ic_radar),
            new NavigationItem(6, R.string.navigation_shoutout, R.drawable.ic_shoutouts),
            new NavigationItem(1, R.string.navigation_messages, R.drawable.ic_messages),
            new NavigationItem(5, R.string.navigation_my_profile, R.drawable.ic_profile),
            new NavigationItem(2, R.string.navigation_my_account, R.drawable.ic_credits),
            new NavigationItem(4, R.string.invite_friends, R.drawable.ic_invite_friends_dashboard),
            new NavigationItem(3, R.string.navigation_settings, R.drawable.ic_settings)
    };

    private OnNavigationItemClickListener mListener;
    private NavigationAdapter mAdapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException at attach when the host does not implement the
        // interface.
        mListener = (OnNavigationItemClickListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference means the fragment keeps no hold on an activity it has left.
        mListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.navigation_fragment_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Because the adapter is created here and not earlier, a non-null mAdapter means the list
        // exists, and invalidate relies on that.
        mAdapter = new NavigationAdapter();
        list.setAdapter(mAdapter);
    }

    /**
     * Redraws the rows, so the selection follows the host's current screen. The host may call it
     * before the list exists.
     */
    public void invalidate() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private class NavigationAdapter extends RecyclerView.Adapter<NavigationHolder> {

        @NonNull
        @Override
        public NavigationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new NavigationHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_item_view, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull NavigationHolder holder, int position) {
            // The position indexes ITEMS directly, so position 1 binds the shoutout item, whose id
            // is 6.
            final NavigationItem item = ITEMS[position];
            holder.imgIcon.setImageResource(item.getIcon());
            holder.txtTitle.setText(item.getTitle());
            // Selection is worked out again on every bind, so invalidate rebinds all rows rather
            // than tracking one selected index.
            holder.itemView.setSelected(mListener.isCurrent(item.getId()));
            // The click sends the item captured for this bind. The row's selected look stays the
            // same until rows are bound again, for example through invalidate.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onNavigationItemClick(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return ITEMS.length;
        }
    }

    private static class NavigationHolder extends RecyclerView.ViewHolder {

        private final ImageView imgIcon;
        private final TextView txtTitle;

        NavigationHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder, so a bind only sets their content.
            imgIcon = itemView.findViewById(R.id.icon);
            txtTitle = itemView.findViewById(R.id.title);
        }
    }
}
