/*
 * Process-wide store of radar candidates, plus the vote flow that changes it. vote removes the
 * user from the list at once and commits, sends VoteUseCase, and requests more items when fewer
 * than 5 remain. VoteCallback clears the pending hash and either records a match and stats, or, on
 * some errors, puts the user back. pendingHashes is shared by vote and the callbacks, so a hash
 * cannot be voted on again while its vote is still running.
 */
package com.misario.redesign.components.radar

import com.misario.core.Amr
import com.misario.core.model.ProfileInfoContainerModel
import com.misario.core.model.UndoUser
import com.misario.redesign.usecases.RadarSearchUseCase
import com.misario.redesign.usecases.VoteUseCase
import maestro123.easyapp.network.ApiError
import maestro123.pxclean.base.UseCase
import maestro123.pxclean.base.UseCaseCallback
import maestro123.pxcomponent.data.DataList
import org.json.JSONObject
import java.util.Collections

object RadarHolder {

    /**
     * Each hash is added by vote and removed on either completion or error of that vote.
     */
    val pendingHashes = Collections.synchronizedCollection(arrayListOf<String>())

    /**
     * Loading is delegated to RadarSearchUseCase, which init installs as the interceptor.
     */
    val dataList = object : DataList<ProfileInfoContainerModel, String>() {
        override val items = arrayListOf<ProfileInfoContainerModel>()
        override var syncStamp: String? = null
    }

    init {
        dataList.interceptor = RadarSearchUseCase
    }

    fun request() {
        dataList.request(false)
    }

    fun vote(user: ProfileInfoContainerModel,
             action: Amr.PointsAction,
             canDisplayMatchAfterRequest: Boolean) {

        // Check and add run in one block locked on the collection, so two threads cannot both pass
        // contains for the same hash; a duplicate vote returns without changing anything.
        synchronized(pendingHashes) {
            if (pendingHashes.contains(user.hash)) return
            pendingHashes.add(user.hash)
        }
        // The card leaves the list before the server answers; restoreUser adds it back when
        // needed.
        dataList.removeItem(user)
        dataList.commitSync(DataList.UpdateFrom.External)
        VoteUseCase().execute(
                VoteUseCase.VoteParams(user.hash,
                        action.getServerValue(),
                        if (user is UndoUser) 1 else 0),
                VoteCallback(user, action, canDisplayMatchAfterRequest))

        // Example: with 5 items, one vote leaves 4, so a new request starts.
        if (dataList.size < 5) {
            request()
        }
    }

    /**
     * Keeps the user, action and flag, because VoteParams carries only the hash.
     */
    private class VoteCallback(
            val user: ProfileInfoContainerModel,
            val action: Amr.PointsAction,
            val canDisplayMatchAfterRequest: Boolean) : UseCaseCallback<JSONObject, ApiError> {

        override fun onStart(uc: UseCase, params: UseCase.Params?) {}

        override fun onComplete(uc: UseCase, params: UseCase.Params?, result: JSONObject?) {
            // Only created in vote with VoteParams, so the cast holds.
            params as VoteUseCase.VoteParams
            pendingHashes.remove(params.userHash)
            result?.let {
                val data = it.optJSONObject("data")
                if (data.optBoolean("is_match")) {
                    // A match is always stored; showing it depends on canDisplayMatchAfterRequest.
                    Amr.get()
                            .insertMatchUser(params.userHash, data.optJSONObject("match"))
                            .let {
                                if (canDisplayMatchAfterRequest) {
                                    Amr.get().notifyMatch(it, false)
                                }
                            }
                }
                Amr.get().updateProfileCurrentStats(data)
            }
        }

        override fun onError(uc: UseCase, params: UseCase.Params?, error: ApiError) {
            params as VoteUseCase.VoteParams
            pendingHashes.remove(params.userHash);
            // A missing or inaccessible user is deleted and not restored.
            if (error.isReason("err_user_not_found") || error.isReason("err_access")) {
                Amr.get().deleteUser(params.userHash)
            } else if (error.isReason("err_limit") || error.isReason("err_forbidden_by_plan")) {
                // On limit or plan errors the card returns, stats are refreshed from the error's
                // data when present, and the out-of-points notice is sent.
                restoreUser()
                error.originJson?.let {
                    it.optJSONObject("data")?.let {
                        Amr.get().updateProfileCurrentStats(it)
                    }
                }
                Amr.get().notifyOutOfPoints(user.userInfo, action)
            } else if (!error.isReason("err_already_voted") && !error.isConnection() && !error.isServer()) {
                restoreUser();
            }
        }

        fun restoreUser() {
            dataList.addItem(user)
            dataList.commitAsync(DataList.UpdateFrom.External)
        }
    }
}
