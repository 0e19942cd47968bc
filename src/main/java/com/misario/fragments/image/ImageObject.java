/*
 * An image or album entry that supplies an id, a title, a count and URLs for a given size.
 */
package com.misario.fragments.image;

public interface ImageObject {

    boolean isAlbum();

    String getId();

    String getTitle();

    String getUrl(int width, int height);

    String getCount();

    String getMaxUrl();

}
