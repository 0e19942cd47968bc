/*
 * Fills a DataList with radar search results. requestList calls doInBackground directly, and
 * doInBackground sends RadarHolder's pending hashes as a JSON array in the ignore query and maps
 * the reply's data.items into RadarUser objects. On success the items are added to the list and
 * null is returned; otherwise the non-list result, such as an ApiError, goes back to the caller.
 * Because this is an object, all callers share one instance.
 */
package com.misario.redesign.usecases

import com.misario.core.Amr
import com.misario.core.model.ProfileInfoContainerModel
import com.misario.core.model.RadarUser
import com.misario.redesign.components.radar.RadarHolder
import com.misario.redesign.utils.result

import maestro.fastline.data.jsonone.JsonOne

import maestro123.easyapp.network.ApiError
import maestro123.pxclean.base.UseCase
import maestro123.pxcomponent.data.DataList
import maestro123.pxcomponent.data.DataListInterceptor

import org.json.JSONArray
import org.json.JSONObject

object RadarSearchUseCase : UseCase(), DataListInterceptor<ProfileInfoContainerModel> {

    /**
     * The more flag is not read, so every call sends the same request built from the current
     * pending hashes.
     */
    override fun requestList(list: DataList<ProfileInfoContainerModel, *>, more: Boolean): Any? {
        val result = doInBackground(RadarSearchParams())
        if (result is List<*>) {
            @Suppress("UNCHECKED_CAST")
            val items = result as List<ProfileInfoContainerModel>
            list.addItems(items)
            // Null tells the caller the load succeeded, and any non-null return carries the
            // failure result.
            return null
        } else {
            return result
        }
    }

    override fun requestDiff(list: DataList<ProfileInfoContainerModel, *>): Any? {
        //TODO: implement
        return requestList(list, more = false)
    }

    override fun doInBackground(params: Params): Any? {
        params as RadarSearchUseCase.RadarSearchParams
        val amr = Amr.get()
        val result = amr.api.radarSearch(params.buildIgnores()).result()
        return if (result is JSONObject) {
            // JsonOne turns each element of data.items into a RadarUser, and requestList then
            // casts that list to ProfileInfoContainerModel items without a check.
            JsonOne.fromJson<RadarUser>(RadarUser::class.java, result.optJSONObject("data").optJSONArray("items"))
        } else {
            result
        }
    }

    override fun isErrorResult(result: Any?): Boolean {
        return result is ApiError
    }

    class RadarSearchParams : Params {

        /**
         * Turns the pending hashes into a JSON array string, so hashes a and b give ["a","b"].
         * With none pending it returns "[]" rather than null, so the ignore query is still sent.
         */
        fun buildIgnores(): String? {
            val pendingHashes = RadarHolder.pendingHashes
            val array = JSONArray()
            pendingHashes.forEach { hash ->
                array.put(hash)
            }
            return array.toString()
        }
    }

}
