/*
 * Works like the details update but sends to the me endpoint: the ProfileUpdateParams are turned
 * into strings and sent as multipart parts, and an ApiError result counts as an error.
 */
package com.misario.redesign.usecases

import com.misario.core.Amr
import com.misario.redesign.utils.result

import maestro123.easyapp.network.ApiError
import maestro123.pxclean.base.UseCase

import org.json.JSONObject

class MeProfileUpdateUseCase : UseCase() {

    override fun doInBackground(params: Params): Any? {
        // This reuses the params class of MeProfileDetailsUpdateUseCase, so callers must pass that
        // type.
        val profileDetails = (params as MeProfileDetailsUpdateUseCase.ProfileUpdateParams).transformForRequest()

        val amr = Amr.get()
        val result = amr.api.editMe(profileDetails).result()
        val isSuccess = result is JSONObject

        return result
    }

    override fun isErrorResult(result: Any?): Boolean {
        return result is ApiError
    }
}
