/*
 * Parses the whole response body text into a JSONObject and returns it through an unchecked cast
 * to T.
 */
package com.misario.redesign.utils

import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter

@Suppress("UNCHECKED_CAST")
class RetrofitResponseConverter<T> : Converter<ResponseBody, T> {
    override fun convert(value: ResponseBody?): T = JSONObject(value?.string()) as T
}
