/*
 * Bottom-sheet dialog that lists the items of a menu resource and reports which one was tapped.
 * create stores the title and resource id as arguments, and onCreate reads them. onViewCreated
 * then inflates the menu, lets an inflate listener edit it, and hands it to MenuAdapter for the
 * RecyclerView. Each listener is looked up when it is needed: the one given to the setter first,
 * then a parent fragment implementing the interface, then the activity. A tap goes to the item
 * listener, and the dialog is then dismissed.
 */
package com.misario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misario.R;
import com.misario.utils.TintImageView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class MenuDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "MenuDialogFragment";
    public static final String ARG_TITLE = "title";
    public static final String ARG_MENU = "menu";
    private TextView txtTitle;
    private CharSequence mTitle;
    private RecyclerView mList;
    private MenuAdapter mAdapter;
    private OnMenuItemClickListener mItemClickListener;
    private Menu mMenu;
    private int mMenuResource;
    private OnMenuInflateListener mMenuInflateListener;

    /**
     * The res value must be a menu resource, because inflateMenu passes it to MenuInflater.
     */
    public static MenuDialogFragment create(CharSequence title, @MenuRes int res) {
        MenuDialogFragment dialog = new MenuDialogFragment();
        Bundle args = new Bundle(2);
        args.putCharSequence(ARG_TITLE, title);
        args.putInt(ARG_MENU, res);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so instances must come from create or have
        // arguments with these keys set some other way.
        mTitle = getArguments().getCharSequence(ARG_TITLE);
        mMenuResource = getArguments().getInt(ARG_MENU);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_dialog_fragment_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the adapter is built, because the adapter keeps the mMenu reference;
        // every view creation builds a fresh MenuBuilder.
        inflateMenu();
        mList = (RecyclerView) view.findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The listener's boolean result is ignored, and dismiss runs after every tap, even when no
        // listener is found.
        mList.setAdapter(mAdapter = new MenuAdapter(getContext(), mList, mMenu, new MenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, MenuItem item, int position) {
                OnMenuItemClickListener listener = getItemClickListener();

                if (listener != null)
                listener.onMenuItemClick(MenuDialogFragment.this, item);

                dismiss();
            }
        }));
        txtTitle = (TextView) view.findViewById(R.id.title);

        // isEmpty is true for both null and an empty title, and GONE removes the title view from
        // the layout entirely.
        if (TextUtils.isEmpty(mTitle))
            txtTitle.setVisibility(View.GONE);
        else
            txtTitle.setText(mTitle);
    }

    private void inflateMenu() {
        mMenu = new MenuBuilder(getContext());
        // The inflate listener runs after inflation, so it can add, remove or change items before
        // the adapter reads the menu.
        new MenuInflater(getContext()).inflate(mMenuResource, mMenu);
        OnMenuInflateListener listener = getInflaterListener();

        if (listener != null)
        listener.onMenuInflate(this, mMenu);
    }

    public interface OnMenuInflateListener {
        void onMenuInflate(MenuDialogFragment dialog, Menu menu);
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuDialogFragment dialog, MenuItem item);
    }

    public void setOnMenuInflateListener(OnMenuInflateListener mInflaterListener) {
        this.mMenuInflateListener = mInflaterListener;
    }

    public void setOnItemClickListener(OnMenuItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Falls back from the setter value to the parent fragment, then to the activity, and returns
     * null if none of them applies.
     */
    public OnMenuInflateListener getInflaterListener() {
        if (mMenuInflateListener != null)
            return mMenuInflateListener;
        else if (getParentFragment() instanceof OnMenuInflateListener)
            return (OnMenuInflateListener) getParentFragment();
        else if (getActivity() instanceof OnMenuInflateListener)
            return (OnMenuInflateListener) getActivity();

        return null;
    }

    public OnMenuItemClickListener getItemClickListener() {
        if (mItemClickListener != null)
            return mItemClickListener;
        else if (getParentFragment() instanceof OnMenuItemClickListener)
            return (OnMenuItemClickListener) getParentFragment();
        else if (getActivity() instanceof OnMenuItemClickListener)
            return (OnMenuItemClickListener) getActivity();

        return null;
    }

    /**
     * Shows one row per item of the given Menu, in the menu's order, and reads the menu on each
     * call instead of copying it.
     */
    public static final class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
        private Context mContext;
        private LayoutInflater mInflater;
        private OnItemClickListener mListener;
        private RecyclerView mList;
        private Menu mMenu;

        public MenuAdapter(Context mContext, RecyclerView list, Menu menu, OnItemClickListener listener) {
            this.mMenu = menu;
            this.mList = list;
            this.mContext = mContext;
            this.mListener = listener;
            this.mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.sheet_menu_item_view, parent, false);

            // One listener is attached per row view; the position is read from its holder at click
            // time, since holders are reused for other positions. A click at NO_POSITION, where
            // the row has no current adapter position, is ignored.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        MenuViewHolder holder = (MenuViewHolder) mList.getChildViewHolder(v);

                        if (holder != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                            mListener.onItemClick(v, getItem(holder.getAdapterPosition()), holder.getAdapterPosition());
                    }
                }
            });

            return new MenuViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            holder.bind(getItem(position));
        }

        @Override
        public int getItemCount() {
            // A null menu gives zero rows instead of an exception.
            return mMenu != null ? mMenu.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the menu item's id.
            return mMenu.getItem(position).getItemId();
        }

        public MenuItem getItem(int position) {
            return mMenu.getItem(position);
        }

        public interface OnItemClickListener {
            void onItemClick(View v, MenuItem item, int position);
        }

        public class MenuViewHolder extends RecyclerView.ViewHolder {
            private TintImageView mIcon;
            private TextView mTitle;

            public MenuViewHolder(View itemView) {
                super(itemView);
                mIcon = (TintImageView) itemView.findViewById(R.id.icon);
                mTitle = (TextView) itemView.findViewById(R.id.title);
            }

            /**
             * Copies the item's icon and title into the row each time the holder is bound to a
             * position.
             */
            public void bind(MenuItem item) {
                mIcon.setImageDrawable(item.getIcon());
                mTitle.setText(item.getTitle());
            }
        }
    }
}
