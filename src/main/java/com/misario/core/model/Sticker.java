package com.misario.core.model;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlTable;

/**
 * A sticker from sticker/list. The size is in sticker units, and format lists the image formats
 * the server offers, comma separated (for example "png,webp").
 */
@SqlTable()
public class Sticker {

    /**
     * Picks the format to download from a comma-separated list: webp when it is offered, otherwise
     * the first one listed. "png,webp" gives "webp" and "png" gives "png".
     */
    public static String getPreferredFormat(String formats) {
        String[] list = formats.split(",");
        for (String format : list) {
            if ("webp".equals(format.trim())) {
                return "webp";
            }
        }
        return list[0].trim();
    }

    @SqlColumn(value = "hash", primary = true)
    private String mHash;
    @SqlColumn("width")
    private int mWidth;
    @SqlColumn("height")
    private int mHeight;
    @SqlColumn("format")
    private String mFormat;

    public Sticker() {

    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String mHash) {
        this.mHash = mHash;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String mFormat) {
        this.mFormat = mFormat;
    }
}
