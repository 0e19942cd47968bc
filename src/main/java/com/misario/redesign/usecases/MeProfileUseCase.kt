/*
 * Fetches the current user's profile with the default field set. A JSONObject reply goes to
 * Amr.updateProfile and whatever that returns becomes the result, while other results, such as an
 * ApiError, pass through unchanged.
 */
package com.misario.redesign.usecases

import com.misario.core.Amr
import com.misario.redesign.utils.result

import maestro123.easyapp.network.ApiError
import maestro123.pxclean.base.UseCase

import org.json.JSONObject

class MeProfileUseCase : UseCase() {

    override fun doInBackground(params: Params): Any? {
        val amr = Amr.get()
        val result = amr.api.meProfile().result()
        return if (result is JSONObject) {
            Amr.get().updateProfile(result)
        } else {
            result
        }
    }

    override fun isErrorResult(result: Any?): Boolean {
        return result is ApiError
    }
}
