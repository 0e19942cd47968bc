/*
 * Starts the app as far as its first screen and writes that screen out as a picture and as a text
 * list. It brings up the server, optionally signs a user in from the start.user property and
 * creates the main activity. If that activity finishes during onCreate, it follows the intent it
 * started. The reached screen's decor view is laid out at 720 by 1280 pixels, drawn into a bitmap,
 * and its visible texts are listed under the activity's class name.
 */
package com.misario;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run by build/start.sh and not by the test suite: the server stand-in runs, the
 * launcher starts (signed in as -Dstart.user when given), and the screen it reaches is written to
 * target/start.txt (its visible texts) and target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        TestBackend.get();
        // An empty value, the default, skips sign-in, so the app starts signed out.
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            SignedIn.as(user);
            // The profile's name is filled in only once the launch requests have answered.
            Wait.until(() -> com.misario.core.Amr.get().getCurrentUser().getName() != null);
        }
        // Only onCreate runs here, which is enough to learn whether the launcher sends the user
        // elsewhere and finishes.
        Activity activity = Robolectric.buildActivity(com.misario.redesign.MainActivity.class).create().get();
        if (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The started screen is rebuilt with its own intent and taken through the full setup.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } else {
            // A new main activity goes through the full setup, since the first one stopped after
            // onCreate.
            activity = Robolectric.buildActivity(com.misario.redesign.MainActivity.class).setup().get();
        }
        Wait.until(() -> true);
        View root = activity.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360 by 640 dp at the xhdpi density of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/start.txt")) {
            // The first line is the class name, then one line per text, indented by two spaces.
            out.println(activity.getClass().getName());
            printTexts(root, out);
        }
    }

    /**
     * Walks depth first in child order; a view that is not shown hides its whole subtree. Buttons
     * and other TextView subclasses are listed too, while a TextView clipped entirely off screen
     * fails getGlobalVisibleRect and is skipped.
     */
    private static void printTexts(View view, PrintWriter out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
