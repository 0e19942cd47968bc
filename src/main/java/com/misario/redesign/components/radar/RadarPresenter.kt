/*
 * Supplies radar cards from the shared RadarHolder list, subscribing when created and
 * unsubscribing when cleared. Binding shows the cached items, syncs the undo button and asks for
 * new data; list, paging and diff requests all end in the same RadarHolder.request call. vote
 * chooses whether a vote is sent and keeps the last disliked user for undo.
 */
package com.misario.redesign.components.radar

import android.os.Bundle

import com.misario.core.Amr
import com.misario.core.model.ProfileInfoContainerModel
import com.misario.core.model.RadarUser
import com.misario.core.model.UndoUser

import maestro123.pxcomponent.presenters.ListContentPresenter

class RadarPresenter : ListContentPresenter<ProfileInfoContainerModel, RadarFragment>() {

    var undoUser: UndoUser? = null
        set(value) {
            // The view is told only when the value changes, and only if one is bound.
            if (field != value) {
                field = value
                view?.setUndoVisibility(value != null)
            }
        }

    init {
        RadarHolder.dataList.subscribe(dataListCallback)
    }

    override fun onBind(view: RadarFragment, savedInstanceState: Bundle?) {

        setListData(RadarHolder.dataList.listItems)

        view.setUndoVisibility(undoUser != null)

        requestDiff()
    }

    override fun onCleared() {
        super.onCleared()
        RadarHolder.dataList.unsubscribe(dataListCallback)
    }

    override fun requestList(more: Boolean) {

        RadarHolder.request()
    }

    override fun requestDiff() {
        requestList(false)
    }

    /**
     * Returns false only when this user's hash is already pending; in every other case it returns
     * true, even when points run out.
     */
    fun vote(user: RadarUser, action: Amr.PointsAction): Boolean {

        var ret = true

        if (RadarHolder.pendingHashes.contains(user.hash)) {

            ret = false

        } else {

            val shouldVote = when {

                !Amr.get().isEnoughPoints(action) -> {

                    Amr.get().notifyOutOfPoints(user.userInfo, action)
                    // Returns before RadarHolder.vote, so no vote is sent when points are short.
                    return true
                }

                else -> {
                    when (action) {

                        Amr.PointsAction.Like, Amr.PointsAction.SuperLike -> {

                            // A like or super-like makes the last dislike no longer undoable.
                            undoUser = null
                            // A user who already liked back is a match: the match is announced and
                            // shouldVote is false.
                            if (user.userInfo.isLike || user.userInfo.isSuperlike) {

                                Amr.get().notifyMatch(user.userInfo, true)
                                false

                            } else {

                                true
                            }
                        }

                        // The disliked user is copied into an UndoUser so the undo button can
                        // bring them back.
                        Amr.PointsAction.Dislike -> {

                            val newUndoUser = UndoUser()
                            newUndoUser.hash = user.hash
                            newUndoUser.userInfo = user.userInfo
                            undoUser = newUndoUser

                            true
                        }

                        Amr.PointsAction.Undo -> {

                            // Undo requires an UndoUser; any other RadarUser makes the cast throw.
                            user as UndoUser
                            true
                        }

                        else -> true
                    }
                }
            }

            RadarHolder.vote(user, action, shouldVote)
        }

        return ret
    }

    /**
     * Nothing is saved, so undoUser lasts only as long as this presenter.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    }

    override fun onSaveInstanceState(outState: Bundle) {
    }
}
