/*
 * Keeps the data object, stable id and list index that the adapter assigns to one row, and passes
 * newly attached data to hooks that subclasses override. The constructor stores the holder in its
 * item view's tag, so click handlers can find it from the clicked view.
 */
package maestro123.easyapp.recycle;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder<DataType> extends RecyclerView.ViewHolder {

    public static final String TAG = "BaseViewHolder";
    private DataType mDataObject;
    private long mId;
    private int mItemPosition;
    public View ItemView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        ItemView = itemView;
        itemView.setTag(this);
    }

    public void setItemPosition(int itemPosition) {
        mItemPosition = itemPosition;
    }

    public int getItemPosition() {
        return mItemPosition;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setData(DataType data) {
        mDataObject = data;
    }

    /**
     * setData only stores the object, while forceSetData also runs the attach hooks.
     */
    public void forceSetData(DataType data) {
        setData(data);
        applyData(data);
    }

    public void forceApplyData() {
        applyData(mDataObject);
    }

    /**
     * Null data goes to onEmptyDataAttach instead of onDataAttach.
     */
    public void applyData(DataType data) {
        if (data == null) {
            onEmptyDataAttach();
        } else {
            onDataAttach(data);
        }
    }

    public DataType getAttachedData() {
        return mDataObject;
    }

    public void onCreate() {

    }

    public void onDataAttach(DataType data) {

    }

    public void onEmptyDataAttach() {

    }
}
