/*
 * Fetches a page of voted users with the given mode, direction, count and offset, and leaves
 * pg_mode at its API default. On a JSONObject reply it first passes data's pg_total to each
 * registered VotedListUseCaseCallback, then returns data.items mapped to RadarUser objects. Any
 * other result, such as an ApiError, is returned unchanged.
 */
package com.misario.redesign.usecases

import com.misario.core.Amr
import com.misario.core.model.RadarUser
import com.misario.redesign.utils.result

import maestro.fastline.data.jsonone.JsonOne

import maestro123.easyapp.network.ApiError
import maestro123.pxclean.base.UseCase
import maestro123.pxclean.base.UseCaseCallback

import org.json.JSONObject

class VotedListUseCase : UseCase() {

    override fun doInBackground(params: Params): Any? {
        params as VotedListParams
        val amr = Amr.get()
        val result = amr.api.votedList(params.mode, params.pgDirection, params.pgCount, params.pgOffset).result()
        if (result is JSONObject) {
            val data = result.optJSONObject("data")
            // The total is pushed through the callbacks because the return value carries only the
            // list of items.
            iterateCallbacks {
                if (it is VotedListUseCaseCallback<*>) {
                    // optInt gives 0 when pg_total is missing or is not a number.
                    it.onTotalCountChanged(data.optInt("pg_total"))
                }
            }
            return JsonOne.fromJson<RadarUser>(RadarUser::class.java, data.optJSONArray("items"))
        } else {
            return result
        }
    }

    override fun isErrorResult(result: Any?): Boolean {
        return result is ApiError
    }

    class VotedListParams(
            val mode: String,
            val pgDirection: String,
            val pgCount: Int,
            val pgOffset: Int
    ) : Params

    /**
     * Adds a total-count notification to the normal result and error callback; callbacks of other
     * UseCaseCallback types registered here are skipped when the total arrives.
     */
    interface VotedListUseCaseCallback<T : Any> : UseCaseCallback<T, ApiError> {

        fun onTotalCountChanged(totalCount: Int)
    }

}
