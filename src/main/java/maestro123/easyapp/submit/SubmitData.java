/*
 * A plain mutable holder with one getter and setter per field and no checks; fields start at null
 * or zero, so width and height stay 0 unless they are set.
 */
package maestro123.easyapp.submit;

import android.net.Uri;

/**
 * A picked file: its uri, display name and size, and for images the width and height.
 */
public class SubmitData {

    private Uri uri;
    private String name;
    /**
     * A long, so sizes past the int range of about 2 GB still fit.
     */
    private long size;
    private int width;
    private int height;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
