package com.misario;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The system's picture picker, as a test answers it: the picture as a PNG behind the app's own
 * FileProvider (whose provider Android starts with the process; Robolectric leaves it to the test).
 */
public final class Gallery {

    /** The picker's result for the picture: its content URI. */
    public static Intent picked(Activity activity, Bitmap picture) throws Exception {
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picked(activity, photo);
    }

    /** The picker's result for a file of the app's pictures folder: its content URI. */
    public static Intent picked(Activity activity, File file) throws Exception {
        Robolectric.buildContentProvider(FileProvider.class).create(activity.getPackageManager().getProviderInfo(
                new ComponentName(activity, FileProvider.class), PackageManager.GET_META_DATA));
        return new Intent().setData(FileProvider.getUriForFile(activity, "com.misario.fileprovider", file));
    }
}
