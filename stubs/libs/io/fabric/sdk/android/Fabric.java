package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Fabric, the crash-reporting service's SDK: it keeps the kits it is started with and
 * sends nothing anywhere.
 */
public class Fabric {

    private static final List<Kit> sKits = new ArrayList<>();

    public static void with(Context context, Kit... kits) {
        sKits.addAll(Arrays.asList(kits));
    }
}
