/*
 * Wires a ChatsFragment to its inflated layout. The constructor looks up each required view under
 * source and stores it in the fragment's fields. It also attaches a text watcher to the search box
 * and a debounced click listener to the keep-searching layout, and keeps references to those two
 * views so unbind can detach their listeners. unbind may run only once per binding: it nulls the
 * fragment's view fields and removes both listeners, so the old view tree no longer calls into the
 * fragment.
 */
package com.misario.fragments.chats;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misario.R;

import maestro123.easyapp.recycle.ModernRecyclerView;

public class ChatsFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; unbind sets it to null, which is how a second unbind call is detected.
   */
  private ChatsFragment target;

  private View view7f0900ea;

  /**
   * Kept so unbind can remove this exact watcher instance from the search field.
   */
  private TextWatcher view7f0900eaTextWatcher;

  private View view7f09014b;

  @UiThread
  public ChatsFragment_ViewBinding(final ChatsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from source or the view is not of the
    // given class, so a layout mismatch fails here instead of leaving a null field.
    target.mParent = Utils.findRequiredViewAsType(source, R.id.parent, "field 'mParent'", ViewGroup.class);
    target.mList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mList'", ModernRecyclerView.class);
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", SwipeRefreshLayout.class);
    target.mEmpty = Utils.findRequiredView(source, R.id.empty, "field 'mEmpty'");
    target.mEmptySearch = Utils.findRequiredView(source, R.id.no_search_results, "field 'mEmptySearch'");
    // One lookup serves both the field and the text-change method, so the same view is cast into
    // the field and then given the watcher.
    view = Utils.findRequiredView(source, R.id.edt_search, "field 'mSearchEditText' and method 'onSearchTextChanged'");
    target.mSearchEditText = Utils.castView(view, R.id.edt_search, "field 'mSearchEditText'", EditText.class);
    view7f0900ea = view;
    view7f0900eaTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        // Only afterTextChanged forwards to the fragment, passing the Editable as a CharSequence,
        // so each edit reports the whole current text.
        target.onSearchTextChanged(Utils.castParam(p0, "afterTextChanged", 0, "onSearchTextChanged", 0, CharSequence.class));
      }
    };
    ((TextView) view).addTextChangedListener(view7f0900eaTextWatcher);
    target.mSearchParent = Utils.findRequiredView(source, R.id.search_parent, "field 'mSearchParent'");
    target.mPotentialMatchesParent = Utils.findRequiredViewAsType(source, R.id.potential_matches_parent, "field 'mPotentialMatchesParent'", ViewGroup.class);
    target.txtPotentialMatchesCount = Utils.findRequiredViewAsType(source, R.id.txt_total_potential_matches, "field 'txtPotentialMatchesCount'", TextView.class);
    target.mPotentialMatchList = Utils.findRequiredViewAsType(source, R.id.potential_matches_list, "field 'mPotentialMatchList'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.keep_searching_layout, "method 'onKeepSearchingClick'");
    view7f09014b = view;
    // The debouncing listener suppresses repeated clicks that arrive in quick succession, so one
    // tap triggers onKeepSearchingClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onKeepSearchingClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatsFragment target = this.target;
    // Checking and then nulling target makes a second unbind call throw instead of silently
    // clearing an already-cleared fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mParent = null;
    target.mList = null;
    target.mRefreshLayout = null;
    target.mEmpty = null;
    target.mEmptySearch = null;
    target.mSearchEditText = null;
    target.mSearchParent = null;
    target.mPotentialMatchesParent = null;
    target.txtPotentialMatchesCount = null;
    target.mPotentialMatchList = null;

    ((TextView) view7f0900ea).removeTextChangedListener(view7f0900eaTextWatcher);
    view7f0900eaTextWatcher = null;
    view7f0900ea = null;

    // Clearing the listener drops the anonymous class that captures target, so the view no longer
    // keeps the fragment reachable.
    view7f09014b.setOnClickListener(null);
    view7f09014b = null;
  }
}
