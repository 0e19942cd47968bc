// Stands in for picasso-transformations' GPU filter transformation, which is served only for GPUImage 2.x.
package jp.wasabeef.picasso.transformations.gpu;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A Picasso transformation that renders the bitmap through a GPUImage 1.x filter.
 */
public class GPUFilterTransformation implements Transformation {

    private final Context mContext;
    private final GPUImageFilter mFilter;

    public GPUFilterTransformation(Context context, GPUImageFilter filter) {
        mContext = context.getApplicationContext();
        mFilter = filter;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        GPUImage gpuImage = new GPUImage(mContext);
        gpuImage.setImage(source);
        gpuImage.setFilter(mFilter);
        Bitmap bitmap = gpuImage.getBitmapWithFilterApplied();
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return getClass().getName();
    }
}
