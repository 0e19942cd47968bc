/*
 * Binds ImageCropFragment's annotated fields to views found by id in the given view, and sends
 * clicks on the done, back and three pager icon views to the fragment's onClick. Each clickable
 * view is also kept in a field so that unbind can detach its listener later. The constructor needs
 * the inflated layout, and unbind undoes both the field assignments and the listeners; a second
 * unbind throws.
 */
package com.misario.fragments.image;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misario.R;
import com.misario.utils.TintImageButton;
import com.misario.redesign.utils.VerticalViewPager;
import com.naver.android.helloyako.imagecrop.view.ImageCropView;

public class ImageCropFragment_ViewBinding implements Unbinder {
  private ImageCropFragment target;

  private View view7f090064;

  private View view7f09005b;

  private View view7f09012f;

  private View view7f09012e;

  private View view7f09012d;

  /**
   * Each required lookup throws if the id is missing or the view has the wrong type, and the
   * message names the field, so a layout mismatch shows up at bind time.
   */
  @UiThread
  public ImageCropFragment_ViewBinding(final ImageCropFragment target, View source) {
    this.target = target;

    View view;
    target.mBarParent = Utils.findRequiredView(source, R.id.bar_parent, "field 'mBarParent'");
    target.mCropView = Utils.findRequiredViewAsType(source, R.id.crop_view, "field 'mCropView'", ImageCropView.class);
    view = Utils.findRequiredView(source, R.id.btn_done, "field 'btnDone' and method 'onClick'");
    target.btnDone = Utils.castView(view, R.id.btn_done, "field 'btnDone'", TintImageButton.class);
    view7f090064 = view;
    // The debouncing listener drops clicks that follow too closely, then passes the view to
    // onClick, which dispatches on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btnBack' and method 'onClick'");
    target.btnBack = Utils.castView(view, R.id.btn_back, "field 'btnBack'", TintImageButton.class);
    view7f09005b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", VerticalViewPager.class);
    view = Utils.findRequiredView(source, R.id.icon_filters, "field 'iconFilters' and method 'onClick'");
    target.iconFilters = Utils.castView(view, R.id.icon_filters, "field 'iconFilters'", ImageView.class);
    view7f09012f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.icon_contrast, "field 'iconContrast' and method 'onClick'");
    target.iconContrast = Utils.castView(view, R.id.icon_contrast, "field 'iconContrast'", ImageView.class);
    view7f09012e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.icon_brightness, "field 'iconBrightness' and method 'onClick'");
    target.iconBrightness = Utils.castView(view, R.id.icon_brightness, "field 'iconBrightness'", ImageView.class);
    view7f09012d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageCropFragment target = this.target;
    // Clearing target first makes any later call throw instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBarParent = null;
    target.mCropView = null;
    target.btnDone = null;
    target.btnBack = null;
    target.mPager = null;
    target.iconFilters = null;
    target.iconContrast = null;
    target.iconBrightness = null;

    // Detaching the listeners drops their references to the fragment before the view fields are
    // cleared.
    view7f090064.setOnClickListener(null);
    view7f090064 = null;
    view7f09005b.setOnClickListener(null);
    view7f09005b = null;
    view7f09012f.setOnClickListener(null);
    view7f09012f = null;
    view7f09012e.setOnClickListener(null);
    view7f09012e = null;
    view7f09012d.setOnClickListener(null);
    view7f09012d = null;
  }
}
