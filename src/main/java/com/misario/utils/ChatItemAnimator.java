package com.misario.utils;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the chat list. Messages are rebound in place when their status or text
 * changes, so a changed row keeps its view and does not cross-fade; adds, removes and moves
 * animate as usual.
 */
public class ChatItemAnimator extends DefaultItemAnimator {

    public ChatItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
