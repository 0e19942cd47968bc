/*
 * Bottom sheet that lists report reasons for a target described by the flag type, attribute and
 * user name bound through FlagHelper. FlagHelper is created in onCreate and given
 * onActivityCreated; it supplies the title, performs the submit and calls back onFlagSuccess or
 * onFlagError. Picking the last reason hands over to TextFlagFragment with the same arguments for
 * a free-text report, while any other reason is submitted directly by number.
 */
package com.misario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misario.R;
import com.misario.core.ErrorKeys;
import com.misario.utils.FlagHelper;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Arrays;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.recycle.BaseRecyclerAdapter;
import maestro123.easyapp.recycle.BaseViewHolder;

public class FlagFragment extends BottomSheetDialogFragment implements FlagHelper.FlagEventDelegate,
        BaseRecyclerAdapter.OnItemClickListener<String> {

    public static final String TAG = "FlagFragment";

    /**
     * Use this factory rather than the constructor, so FlagHelper.bindArgs attaches the type,
     * attribute and user name before the sheet is shown.
     */
    public static FlagFragment create(FlagHelper.FlagType type, String attribute, String userName) {
        FlagFragment fragment = new FlagFragment();
        FlagHelper.bindArgs(fragment, type, attribute, userName);
        return fragment;
    }

    private FlagHelper mHelper;
    private FlagAdapter mAdapter;
    private TextView txtTitle;
    private RecyclerView mList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = FlagHelper.create(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_flag, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtTitle = view.findViewById(R.id.title);
        mList = view.findViewById(R.id.list);
        txtTitle.setText(mHelper.getTitle());
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.setAdapter(mAdapter = new FlagAdapter(getContext()));
        // Reasons come from the report_items array, and their order matters because a row's
        // position decides the number submitted.
        final String[] reports = getResources().getStringArray(R.array.report_items);
        mAdapter.update(Arrays.asList(reports));
        mAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mHelper.onActivityCreated(savedInstanceState);
    }

    @Override
    public String getFlagText() {
        return null;
    }

    @Override
    public void onFlagSuccess(String s) {
        // The result may arrive after the state has been saved, and dismissAllowingStateLoss does
        // not throw in that case.
        dismissAllowingStateLoss();
    }

    @Override
    public void onFlagError(String attr, ApiError apiError) {
        ErrorKeys.showError(getContext(), apiError);
    }

    @Override
    public void onItemClick(View view, String text, int position) {
        // The last entry is the free-text option: TextFlagFragment opens on the same fragment
        // manager before this sheet dismisses. Any other row submits a one-based number, so
        // position 0 sends 1 and position 2 sends 3.
        if (position == mAdapter.getOriginCount() - 1) {
            TextFlagFragment.create(mHelper.getFlagType(), mHelper.getAttribute(), mHelper.getUserName())
                    .show(getFragmentManager(), TextFlagFragment.TAG);
            dismissAllowingStateLoss();
        } else {
            mHelper.submit(position + 1);
        }
    }

    public class FlagAdapter extends BaseRecyclerAdapter<String, FlagAdapter.FlagViewHolder> {

        public FlagAdapter(Context context) {
            super(context);
        }

        @Override
        protected FlagViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new FlagViewHolder(inflate(parent, R.layout.flag_item_view));
        }

        @Override
        protected void bindItemHolder(FlagViewHolder holder, String item, int position, int viewType) {

        }

        public class FlagViewHolder extends BaseViewHolder<String> {

            private TextView txtTitle;

            public FlagViewHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.title);
            }

            @Override
            public void onDataAttach(String text) {
                super.onDataAttach(text);
                txtTitle.setText(text);
            }
        }
    }
}
