/*
 * Builds one overlay step from plain settings and turns it into a drawable target. Fluent setters
 * fill ids, list positions, text resources, position names and pipe-separated options. prepare()
 * asks a TipsOverlay.OverlayBoundsGetter for the views and wraps each in a RectangleTarget inside
 * a MultipleTarget. It calls getter.onStart() before any lookup and getter.onFinish() after the
 * last one. preparePrimaryTarget() then copies the text and position settings onto whichever
 * target is returned.
 */
package maestro123.easyapp.overlay;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

import maestro123.easyapp.overlay.targets.MultipleTarget;
import maestro123.easyapp.overlay.targets.OverlayTarget;
import maestro123.easyapp.overlay.targets.RectangleTarget;

public class Scene implements Serializable, Cloneable {

    /**
     * Sentinel for an unset resource, and the value the indexed getters return when the position
     * is past the end of their array.
     */
    public static final int NOT_SET = -1;

    private String mName;
    private String mNextScenario;
    private String mClassName;
    /**
     * Null or empty means the target keeps its own text position, because preparePrimaryTarget
     * skips the lookup.
     */
    private String mTextPosition = null;
    private String mImagePosition = null;
    /**
     * The array setters below replace null with an empty array, so the loops in prepare() never
     * see null.
     */
    private String[] mOptional = new String[0];
    private int[] mViewIds = new int[0];
    private int[] mClearViewIds = new int[0];
    private int[] mListItemPosition = new int[0];
    private int mMessageResource = NOT_SET;
    private int mNextMessageResource = NOT_SET;
    private int mTouchIconResource = NOT_SET;
    private boolean isRotateIcon = true;

    public Scene setName(String name) {
        mName = name;
        return this;
    }

    public String getName() {
        return mName;
    }

    public Scene setMessage(int resource) {
        mMessageResource = resource;
        return this;
    }

    public int getMessage() {
        return mMessageResource;
    }

    public Scene setNextText(int nextText) {
        mNextMessageResource = nextText;
        return this;
    }

    public int getNextText() {
        return mNextMessageResource;
    }

    public Scene setClassName(String name) {
        mClassName = name;
        return this;
    }

    public String getClassName() {
        return mClassName;
    }

    public Scene setNextScenario(String scenario) {
        mNextScenario = scenario;
        return this;
    }

    public String getNextScenario() {
        return mNextScenario;
    }

    public Scene setTextPosition(String position) {
        mTextPosition = position;
        return this;
    }

    public Scene setImagePosition(String position) {
        mImagePosition = position;
        return this;
    }

    public Scene setViewIds(int[] viewIds) {
        mViewIds = viewIds == null ? new int[0] : viewIds;
        return this;
    }

    public Scene addViewId(int viewId) {
        mViewIds = add(mViewIds, viewId);
        return this;
    }

    /**
     * Returns the first id, or NOT_SET when none was added.
     */
    public int getViewId() {
        return getViewId(0);
    }

    /**
     * Positions at or past the length give NOT_SET. A negative position is not checked and throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getViewId(int position) {
        return position < mViewIds.length ? mViewIds[position] : NOT_SET;
    }

    public Scene setClearViewIds(int[] viewIds) {
        mClearViewIds = viewIds == null ? new int[0] : viewIds;
        return this;
    }

    public Scene addClearViewId(int viewId) {
        mClearViewIds = add(mClearViewIds, viewId);
        return this;
    }

    public int getClearViewId() {
        return getClearViewId(0);
    }

    public int getClearViewId(int position) {
        return position < mClearViewIds.length ? mClearViewIds[position] : NOT_SET;
    }

    public Scene setListItemPositions(int[] listItemPositions) {
        mListItemPosition = listItemPositions == null ? new int[0] : listItemPositions;
        return this;
    }

    public Scene addListItemPosition(int listItemPosition) {
        mListItemPosition = add(mListItemPosition, listItemPosition);
        return this;
    }

    public int getListItemPosition() {
        return getListItemPosition(0);
    }

    public int getListItemPosition(int position) {
        return position < mListItemPosition.length ? mListItemPosition[position] : NOT_SET;
    }


    /**
     * Splits on a literal pipe. For example, "a||b" gives ["a","","b"], and String.split drops
     * trailing empties, so "a||" gives ["a"]. A null or empty option leaves the earlier options in
     * place.
     */
    public Scene setOptional(String option) {
        if (!TextUtils.isEmpty(option)) {
            mOptional = option.split("\\|");
        }
        return this;
    }

    public String[] getOptional() {
        return mOptional;
    }

    public Scene setTouchIconResource(int resource) {
        mTouchIconResource = resource;
        return this;
    }

    public int getTouchIconResource() {
        return mTouchIconResource;
    }

    public Scene setRotateIcon(boolean isRotate) {
        isRotateIcon = isRotate;
        return this;
    }

    public boolean isRotateIcon() {
        return isRotateIcon;
    }

    /**
     * Adds children in a fixed order: clear-only rectangles, then list items, then the main views.
     * The first main view becomes the primary target, which MultipleTarget uses for bounds and hit
     * tests. List items are clear-only only when main views exist, so without main views they get
     * a full outline.
     */
    public OverlayTarget prepare(Context context, TipsOverlay.OverlayBoundsGetter getter) {
        getter.onStart();
        MultipleTarget target = new MultipleTarget();
        for (int i = 0; i < mClearViewIds.length; i++) {
            RectangleTarget rectangleTarget = new RectangleTarget();
            rectangleTarget.onObject(getter.getView(this, rectangleTarget, mClearViewIds[i]));
            rectangleTarget.setCleanOnly(true);
            target.addTarget(context, rectangleTarget);
        }
        for (int i = 0; i < mListItemPosition.length; i++) {
            RectangleTarget rectangleTarget = new RectangleTarget();
            rectangleTarget.onObject(getter.getListChildView(this, rectangleTarget, mListItemPosition[i]));
            rectangleTarget.setCleanOnly(mViewIds.length > 0);
            target.addTarget(context, rectangleTarget);
        }
        for (int i = 0; i < mViewIds.length; i++) {
            RectangleTarget rectangleTarget = new RectangleTarget();
            rectangleTarget.onObject(getter.getView(this, rectangleTarget, mViewIds[i]));
            target.addTarget(context, rectangleTarget);
            if (i == 0) {
                target.setPrimaryTarget(rectangleTarget);
            }
        }
        getter.onFinish();
        // With exactly one child, that child is returned without its wrapper. With no ids at all,
        // the empty MultipleTarget is returned.
        if (target.getTargets().size() == 1) {
            return preparePrimaryTarget(target.getTargets().get(0));
        }
        return preparePrimaryTarget(target);
    }

    /**
     * Position names are upper-cased with Locale.ROOT so that lower-case input matches the enum
     * constant names on any device locale. Enum.valueOf throws IllegalArgumentException when no
     * constant matches.
     */
    private OverlayTarget preparePrimaryTarget(OverlayTarget target) {
        target.setText(mMessageResource);
        target.setNextText(mNextMessageResource);
        if (!TextUtils.isEmpty(mTextPosition)) {
            TipsOverlay.TextPosition position = TipsOverlay.TextPosition.valueOf(mTextPosition.toUpperCase(Locale.ROOT));
            target.setTextPosition(position);
        }
        if (!TextUtils.isEmpty(mImagePosition)) {
            TipsOverlay.ImagePosition position = TipsOverlay.ImagePosition.valueOf(mImagePosition.toUpperCase(Locale.ROOT));
            target.setImagePosition(position);
        }
        return target;
    }

    /**
     * Compares whole entries exactly, case included. A null or empty option is always false.
     */
    public boolean haveOptional(String option) {
        if (!TextUtils.isEmpty(option)) {
            String[] options = mOptional;
            int length = options.length;
            for (String item : options) {
                if (item.equals(option)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the id and option arrays. A later
     * add* call on either copy replaces its own field with a new array.
     */
    @Override
    public Scene clone() {
        try {
            return (Scene) super.clone();
        } catch (CloneNotSupportedException exc) {
            exc.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        // Gives the simple class name, the hash in hex and the scene name, for example
        // "Scene@1b6d3586: intro".
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + ": " + mName;
    }

    /**
     * Allocates an array one slot longer and appends the value. For example, [3,7] plus 9 gives
     * [3,7,9], and the source array is left unchanged.
     */
    public static int[] add(int[] source, int value) {
        int[] arr = new int[source.length + 1];
        System.arraycopy(source, 0, arr, 0, source.length);
        arr[source.length] = value;
        return arr;
    }

}
