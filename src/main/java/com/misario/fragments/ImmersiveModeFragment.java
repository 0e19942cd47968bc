/*
 * Hides the navigation and status bars with sticky immersive flags on the host activity's decor
 * view, and offers ways to flip or clear them. Each method reads the current system-UI flags,
 * changes only the flags whose API level the device reaches, and writes the value back, so flags
 * set elsewhere are kept. An activity must be attached, since getActivity() is dereferenced
 * without a check.
 */
package com.misario.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class ImmersiveModeFragment extends BaseFragment
{
    public static final String TAG = "ImmersiveModeFragment";

    @Override
    public void onStart()
    {
        super.onStart();

        // Applied again on every start, not only after activity creation, so the flags are set
        // each time the fragment comes back to the foreground.
        setImmersiveMode();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setImmersiveMode();
    }

    public void setImmersiveMode() {
        int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;


        // OR only sets bits, so calling this again when the flags are already on leaves the value
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    public void toggleImmersiveMode() {
        int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        // XOR flips each flag, so two calls in a row restore the flags as they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    public void closeImmersiveMode() {
        int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        // (uiOptions | flag) == uiOptions is true only when the sticky bit is already set; below
        // KitKat the check is false and the method returns without changing anything.
        boolean isImmersiveModeEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (!isImmersiveModeEnabled) return;
        int newUiOptions = uiOptions;

        // These steps flip rather than clear: a flag that is set is cleared, but a flag that was
        // not set, such as HIDE_NAVIGATION, becomes set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }
}
