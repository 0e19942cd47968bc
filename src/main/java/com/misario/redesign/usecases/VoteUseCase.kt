/*
 * Sends a vote for one user. VoteParams supply the user hash, the action that is sent as the value
 * part, and a force flag, and the raw API result is returned, with an ApiError treated as failure.
 */
package com.misario.redesign.usecases

import com.misario.core.Amr
import com.misario.redesign.utils.result

import maestro123.easyapp.network.ApiError
import maestro123.pxclean.base.UseCase

class VoteUseCase : UseCase() {

    override fun doInBackground(params: Params): Any? {
        params as VoteParams
        val amr = Amr.get()
        return amr.api.vote(params.userHash, params.action, params.force).result()
    }

    override fun isErrorResult(result: Any?): Boolean {
        return result is ApiError
    }

    class VoteParams(
            val userHash: String,
            val action: String,
            val force: Int = 0
    ) : Params
}
