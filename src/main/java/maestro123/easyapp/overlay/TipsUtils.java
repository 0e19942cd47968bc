/*
 * Static helpers that the overlay uses to line itself up with other UI. They strip dimming and
 * animation from a dialog window, measure a view or a dialog's content area in screen coordinates,
 * and convert dp to pixels. They also estimate the status bar height by comparing the raw display
 * height with the usable height.
 */
package maestro123.easyapp.overlay;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class TipsUtils {

    /**
     * The dialog must already have a window, because its methods are called directly. A zero dim
     * amount plus the cleared FLAG_DIM_BEHIND leave the content behind undarkened. The soft
     * keyboard is kept hidden.
     */
    public static void prepareDialog(Dialog dialog) {
        final Window window = dialog.getWindow();
        // Transition overlap settings exist from API 21, which is the first level above
        // KITKAT_WATCH.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            window.setAllowEnterTransitionOverlap(false);
            window.setAllowReturnTransitionOverlap(false);
            window.setSharedElementsUseOverlay(false);
        }
        window.setDimAmount(0);
        window.setWindowAnimations(-1);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * A null view gives an empty rect. With hitTest set, a view with no locally visible part also
     * gives an empty rect. Without hitTest, a hidden view still gets its shifted global rect.
     */
    public static Rect getViewBounds(View view, boolean hitTest) {
        Rect viewBounds = new Rect();
        if (view != null) {
            view.getGlobalVisibleRect(viewBounds);
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            Rect hitRect = new Rect();
            view.getHitRect(hitRect);
            // Only the boolean from getLocalVisibleRect decides here, and it overwrites hitRect.
            if (!view.getLocalVisibleRect(hitRect) && hitTest) {
                viewBounds.setEmpty();
            } else {
                // Moves the visible rect to the on-screen location. The shift is signed, so it
                // can go in either direction, e.g. left 0 at location 24 shifts by 24.
                if (viewBounds.left != location[0] || viewBounds.top != location[1]) {
                    viewBounds.offset(location[0] - viewBounds.left, location[1] - viewBounds.top);
                }
            }
        }
        return viewBounds;
    }

    /**
     * Measures the dialog's content view.
     */
    public static Rect getDialogBounds(Dialog dialog) {
        return getDialogBounds(dialog.findViewById(android.R.id.content));
    }

    public static Rect getDialogBounds(View dialogView) {
        // Looks up framework panel ids by name. The padding of each panel that is found is
        // applied below.
        View parentPanel = dialogView.findViewById(dialogView.getResources().getIdentifier("parentPanel", "id", "android"));
        View customPanel = dialogView.findViewById(dialogView.getResources().getIdentifier("customPanel", "id", "android"));
        View titleTemplate = dialogView.findViewById(dialogView.getResources().getIdentifier("title_template", "id", "android"));
        // Starts from the content bounds without the hit test, then shrinks each side by the
        // padding of every panel found. For example, a top of 100 with a parentPanel top padding
        // of 8 becomes 108.
        Rect dialogBounds = getViewBounds(dialogView, false);
        if (parentPanel != null) {
            dialogBounds.left += parentPanel.getPaddingLeft();
            dialogBounds.right -= parentPanel.getPaddingRight();
            dialogBounds.top += parentPanel.getPaddingTop();
            dialogBounds.bottom -= parentPanel.getPaddingBottom();
        }
        if (customPanel != null) {
            dialogBounds.left += customPanel.getPaddingLeft();
            dialogBounds.right -= customPanel.getPaddingRight();
            dialogBounds.top += customPanel.getPaddingTop();
            dialogBounds.bottom -= customPanel.getPaddingBottom();
        }
        // Below API 21, 16 dp is also trimmed from the top and the bottom.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialogBounds.top += dp(dialogView.getContext(), 16);
            dialogBounds.bottom -= dp(dialogView.getContext(), 16);
        }
        return dialogBounds;
    }

    /**
     * The cast truncates. For example, at density 1.5, 1 dp gives 1.5, which becomes 1 px.
     */
    public static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the framework status bar dimension only when haveSystemBar is false. It returns 0
     * when there is a system bar or when the resource id is not found.
     */
    public static int getStatusBarHeight(Context context) {
        if (!haveSystemBar(context)) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    @SuppressWarnings("deprecation")
    public static boolean haveSystemBar(Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rawHeight = 0;
        try {
            // getRawHeight is hidden, so it is reached through reflection
            rawHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
        } catch (Exception ignore) {
        }
        // A raw height above the usable height means something takes screen space, for example
        // 1920 against 1794. If reflection fails, rawHeight stays 0 and the result is false.
        return rawHeight - display.getHeight() > 0;
    }

}
