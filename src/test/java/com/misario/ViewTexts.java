/*
 * Reads a view tree's texts as one string and finds an on-screen popup by the text it shows. popup
 * advances the main looper a second per round and scans the window manager's views until a
 * matching popup turns up.
 */
package com.misario;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.misario.view.inner.InnerPopup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** The texts a view shows, in order, each in brackets: "[Ola][Thu][Hi]". */
public final class ViewTexts {

    public static String of(View v) {
        // A TextView ends the descent. Views that are neither TextViews nor groups add nothing.
        if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
        StringBuilder b = new StringBuilder();
        // Children come in index order, so a row of TextViews "Ola" and "Hi" around an ImageView
        // gives "[Ola][Hi]"; hidden children count too.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(of(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The in-app popup on screen whose texts hold the given text. */
    public static InnerPopup popup(String text) throws Exception {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        InnerPopup[] found = new InnerPopup[1];
        Wait.until(() -> {
            // Moving the clock a second per round lets popups that are posted with a delay appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                // Only shown popups count, and if several match, the last window in the list wins.
                if (v instanceof InnerPopup && v.isShown() && of(v).contains(text)) found[0] = (InnerPopup) v;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
