/*
 * An abstract source of image lists keyed by a string argument, with a loading path and a cached
 * path.
 */
package com.misario.fragments.image;

import android.content.Context;

import java.util.ArrayList;

public abstract class PhotoLoader {

    public abstract ArrayList<ImageObject> load(Context context, String arg);

    public abstract ArrayList<ImageObject> getCached(Context context, String arg) ;

}
