/*
 * Screen for the chat list, acting as a ListContentView of MatchUser items paired with
 * ChatsPresenter through BaseFragment. It reports its presenter type to the base class via
 * getPresenterClass, returning a class reference kept in a field.
 */
package com.misario.redesign.components.chats

import androidx.recyclerview.widget.DiffUtil

import com.misario.core.model.MatchUser
import com.misario.redesign.base.BaseFragment

import maestro123.pxcomponent.views.ListContentView
import maestro123.pxcomponent.views.ViewState

class ChatsFragment : BaseFragment<ChatsFragment, ChatsPresenter>(), ListContentView<MatchUser> {

    val TAG = ChatsFragment::class.java.simpleName

    private val presenterClass = ChatsPresenter::class.java

    override fun getPresenterClass(): Class<ChatsPresenter> {
        return presenterClass
    }

    /**
     * Receives the new list together with an optional precomputed diff; the signature allows a
     * null diffResult.
     */
    override fun setListData(items: List<MatchUser>, diffResult: DiffUtil.DiffResult?) {

    }

    override fun setState(state: ViewState, error: maestro123.pxclean.base.Error?, diffRequest: Boolean) {

    }
}
