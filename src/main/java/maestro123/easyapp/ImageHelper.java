package maestro123.easyapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an image's type from its first bytes and, for a JPEG, its EXIF orientation, from the
 * stream it is given; the stream is read on, so a caller that decodes afterwards opens another.
 */
public class ImageHelper {

    public enum ImageType {
        JPEG, PNG, GIF, WEBP, UNKNOWN
    }

    private final ImageType mType;
    private int mOrientation = ExifInterface.ORIENTATION_NORMAL;

    public ImageHelper(InputStream stream) throws IOException {
        byte[] header = new byte[12];
        int count = 0;
        int read;
        while (count < header.length && (read = stream.read(header, count, header.length - count)) > 0) {
            count += read;
        }
        mType = resolveType(header, count);
        if (mType == ImageType.JPEG) {
            ExifInterface exif = new ExifInterface(new SequenceInputStream(new ByteArrayInputStream(header, 0, count), stream));
            mOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
    }

    private static ImageType resolveType(byte[] header, int count) {
        if (count >= 3 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xFF) == 0xD8 && (header[2] & 0xFF) == 0xFF) {
            return ImageType.JPEG;
        }
        String text = new String(header, 0, count, StandardCharsets.ISO_8859_1);
        if (text.startsWith("\u0089PNG")) {
            return ImageType.PNG;
        }
        if (text.startsWith("GIF8")) {
            return ImageType.GIF;
        }
        if (text.startsWith("RIFF") && text.startsWith("WEBP", 8)) {
            return ImageType.WEBP;
        }
        return ImageType.UNKNOWN;
    }

    public ImageType getType() {
        return mType;
    }

    /**
     * One of ExifInterface's ORIENTATION_ values; ORIENTATION_NORMAL where the image has none.
     */
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * The width and height that the stream's image is stored with.
     */
    public int[] getDimensions(InputStream stream, BitmapFactory.Options options) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    public static int getExifOrientationDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Turns the bitmap upright by its EXIF orientation; the source is recycled when asked and a new
     * bitmap was made.
     */
    public static Bitmap rotateImageExif(Bitmap bitmap, int orientation, boolean recycle) {
        int degrees = getExifOrientationDegrees(orientation);
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (recycle && rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
