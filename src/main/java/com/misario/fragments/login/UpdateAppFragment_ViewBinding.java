/*
 * Adds the update fragment's two optional buttons to the bindings of the base info fragment. The
 * super constructor runs first, then each button is looked up without requiring it and wired to
 * onActionClick only if found. unbind clears this class's state, then calls the base unbind, so
 * the base bindings are released last.
 */
package com.misario.fragments.login;

import android.view.View;
import android.widget.Button;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.fragments.BaseInfoFragment_ViewBinding;

public class UpdateAppFragment_ViewBinding extends BaseInfoFragment_ViewBinding {
  private UpdateAppFragment target;

  private View remindLaterView;

  private View skipVersionView;

  @UiThread
  public UpdateAppFragment_ViewBinding(final UpdateAppFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // A plain findViewById means a missing id gives null; castView then stores null in the field,
    // and the if below skips the listener.
    view = source.findViewById(R.id.remind_later);
    target.btnRemindLater = Utils.castView(view, R.id.remind_later, "field 'btnRemindLater'", Button.class);
    if (view != null) {
      remindLaterView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onActionClick(clicked);
        }
      });
    }
    view = source.findViewById(R.id.skip_version);
    target.btnSkipVersion = Utils.castView(view, R.id.skip_version, "field 'btnSkipVersion'", Button.class);
    if (view != null) {
      skipVersionView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onActionClick(clicked);
        }
      });
    }
  }

  @Override
  public void unbind() {
    UpdateAppFragment target = this.target;
    // A second unbind fails here, before super.unbind could run twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnRemindLater = null;
    target.btnSkipVersion = null;

    // These null checks mirror the constructor: a view that was absent had no listener attached.
    if (remindLaterView != null) {
      remindLaterView.setOnClickListener(null);
      remindLaterView = null;
    }
    if (skipVersionView != null) {
      skipVersionView.setOnClickListener(null);
      skipVersionView = null;
    }

    super.unbind();
  }
}
