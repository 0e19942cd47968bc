/*
 * Fills in an image's width and height on submitted data by reading the content through
 * ImageHelper: first its type, then its orientation, then its dimensions, each read from the start
 * of the content. Content of unknown image type yields null, which the submit pipeline reports as
 * an error.
 */
package maestro123.easyapp.submit;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;

import maestro123.easyapp.ImageHelper;

public class ImageSubmitResolver extends SubmitHelper.SubmitAdditionalResolver {

    @Override
    public SubmitData resolve(Context context, SubmitData data) {

        BufferedInputStream inputStream = null;
        try {

            inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(data.getUri()));

            ImageHelper imageHelper = new ImageHelper(inputStream);
            ImageHelper.ImageType imageType = imageHelper.getType();
            if (imageType == ImageHelper.ImageType.UNKNOWN) {
                return null;
            }

            // Rewinds for the orientation read. If reset fails, the content is opened again and a
            // new ImageHelper is built on the fresh stream.
            try {
                inputStream.reset();
            } catch (Throwable st) {
                closeQuietly(inputStream);
                inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(data.getUri()));
                imageHelper = new ImageHelper(inputStream);
            }

            int exifangle = ImageHelper.getExifOrientationDegrees(imageHelper.getOrientation());

            try {
                inputStream.reset();
            } catch (Throwable st) {
                closeQuietly(inputStream);
                inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(data.getUri()));
            }

            int[] bounds = imageHelper.getDimensions(inputStream, null);
            // A 90 or 270 degree orientation swaps the sides: a stored 4000x3000 image rotated 90
            // degrees is recorded as 3000 wide and 4000 high.
            if (exifangle == 0 || exifangle == 180) {
                data.setWidth(bounds[0]);
                data.setHeight(bounds[1]);
            } else {
                data.setWidth(bounds[1]);
                data.setHeight(bounds[0]);
            }

        } catch (IOException e) {
            // On an I/O failure the data is still returned, possibly without dimensions set.
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }

        return data;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

}
