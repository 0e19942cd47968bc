// Stands in for picasso-transformations' GPU filter transformation, which is served only for GPUImage 2.x.
package jp.wasabeef.picasso.transformations.gpu;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A Picasso transformation that renders the bitmap through a GPUImage 1.x filter, where OpenGL ES
 * 2.0 is there to run it.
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
        GPUImage gpuImage;
        try {
            gpuImage = new GPUImage(mContext);
        } catch (IllegalStateException e) {
            // GPUImage refuses a device without OpenGL ES 2.0 (as the JVM host is): the image
            // stays as it is.
            return source;
        }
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
