/*
 * Presenter side of the chat list, typed to MatchUser items and the ChatsFragment view; it
 * overrides the list request, diff, state save and restore, and bind hooks of
 * ListContentPresenter.
 */
package com.misario.redesign.components.chats

import android.os.Bundle

import com.misario.core.model.MatchUser

import maestro123.pxcomponent.presenters.ListContentPresenter

class ChatsPresenter : ListContentPresenter<MatchUser, ChatsFragment>() {
    override fun requestList(more: Boolean) {

    }

    override fun requestDiff() {

    }

    override fun onSaveInstanceState(outState: Bundle) {

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {

    }

    override fun onBind(view: ChatsFragment, savedInstanceState: Bundle?) {

    }
}
