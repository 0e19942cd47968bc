/*
 * Wraps any view inside a FrameLayout row so an adapter can place ready-made views, such as header
 * and footer views, into recycled rows. The constructor casts the item view, so it must be a
 * FrameLayout.
 */
package maestro123.easyapp.recycle;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BasePlaceViewHolder extends BaseViewHolder {

    public FrameLayout Frame;
    public View ViewForPlace;
    private FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);


    public static BasePlaceViewHolder create(Context context) {
        return new BasePlaceViewHolder(new FrameLayout(context));
    }

    public BasePlaceViewHolder(View itemView) {
        super(itemView);
        Frame = (FrameLayout) itemView;
    }

    /**
     * Removes the view from its current parent first, because Android refuses to add a view that
     * already has one. A null view leaves the frame's old contents in place.
     */
    public void bindView(View view) {
        ViewForPlace = view;
        if (ViewForPlace != null) {
            if (ViewForPlace.getParent() != null && ViewForPlace.getParent() instanceof ViewGroup) {
                ((ViewGroup) ViewForPlace.getParent()).removeView(ViewForPlace);
            }
            Frame.removeAllViews();
            Frame.addView(view, mParams);
        }
    }

    public FrameLayout.LayoutParams getLayoutParams() {
        return mParams;
    }

}
