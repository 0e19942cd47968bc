/*
 * Builds a JSON-typed request body from the value's toString text, such as a JSONObject's
 * serialized form.
 */
package com.misario.redesign.utils

import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Converter

class RetrofitRequestConverter<T> : Converter<T, RequestBody> {

    val mediaType = MediaType.parse("application/json; charset=UTF-8")

    override fun convert(value: T): RequestBody = RequestBody.create(mediaType, "$value")
}
