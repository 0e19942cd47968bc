/*
 * Sends changed profile details to me/details. The ProfileUpdateParams map is turned into a string
 * map and sent as multipart parts, and the raw API result is returned, where an ApiError marks
 * failure.
 */
package com.misario.redesign.usecases

import com.misario.core.Amr
import com.misario.redesign.utils.result

import maestro123.easyapp.network.ApiError
import maestro123.pxclean.base.UseCase

import org.json.JSONObject

class MeProfileDetailsUpdateUseCase : UseCase() {

    override fun doInBackground(params: Params): Any? {
        // The params must be a ProfileUpdateParams; any other Params type throws a
        // ClassCastException here.
        val profileDetails = (params as MeProfileDetailsUpdateUseCase.ProfileUpdateParams).transformForRequest()

        val amr = Amr.get()
        val result = amr.api.editMeDetails(profileDetails).result()
        val isSuccess = result is JSONObject

        return result
    }

    override fun isErrorResult(result: Any?): Boolean {
        return result is ApiError
    }

    /**
     * A mutable map of field names to values, so callers fill it like any HashMap before they run
     * the use case.
     */
    class ProfileUpdateParams : Params, HashMap<String, Any?>() {

        fun transformForRequest(): HashMap<String, String> {
            val detailsTransformed = HashMap<String, String>()
            forEach { (key, value) ->
                detailsTransformed[key] = "${value ?: ""}"
            }
            return detailsTransformed
        }
    }
}
