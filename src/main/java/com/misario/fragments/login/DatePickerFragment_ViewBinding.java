/*
 * Links DatePickerFragment's fields to views found in the source view and sends fab clicks to
 * onActionClick; unbind undoes all of this. Both views are required, so if the layout lacks either
 * id, binding throws an exception that names the field. The parent binding is set up first and
 * cleared last.
 */
package com.misario.fragments.login;

import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.fragments.BaseInfoFragment_ViewBinding;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DatePickerFragment_ViewBinding extends BaseInfoFragment_ViewBinding {
  private DatePickerFragment target;

  private View fabView;

  @UiThread
  public DatePickerFragment_ViewBinding(final DatePickerFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mPicker = Utils.findRequiredViewAsType(source, R.id.date_picker, "field 'mPicker'", DatePicker.class);
    View view;
    view = Utils.findRequiredView(source, R.id.fab, "field 'fab'");
    target.fab = Utils.castView(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
    fabView = view;
    // DebouncingOnClickListener ignores taps that come in quick succession, so a double tap
    // delivers one date.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onActionClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    DatePickerFragment target = this.target;
    // A second call throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPicker = null;
    target.fab = null;

    // Removes the listener so the view no longer holds a reference to the fragment.
    fabView.setOnClickListener(null);
    fabView = null;

    super.unbind();
  }
}
