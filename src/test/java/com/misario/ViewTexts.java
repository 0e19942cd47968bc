package com.misario;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The texts a view shows, in order, each in brackets: "[Ola][Thu][Hi]". */
public final class ViewTexts {

    public static String of(View v) {
        if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(of(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
