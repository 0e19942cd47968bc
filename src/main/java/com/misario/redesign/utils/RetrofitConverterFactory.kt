/*
 * Supplies Retrofit with one shared request converter and one shared response converter for every
 * type and annotation set, so every request body is sent as JSON-typed text and every response is
 * parsed into a JSONObject.
 */
package com.misario.redesign.utils

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class RetrofitConverterFactory : Converter.Factory() {

    val requestConverter = RetrofitRequestConverter<Any>()
    val responseConverter = RetrofitResponseConverter<Any>()

    override fun requestBodyConverter(
        type: Type?,
        parameterAnnotations: Array<out Annotation>?,
        methodAnnotations: Array<out Annotation>?,
        retrofit: Retrofit?
    ): Converter<*, RequestBody>? = requestConverter

    override fun responseBodyConverter(
        type: Type?,
        annotations: Array<out Annotation>?,
        retrofit: Retrofit?
    ): Converter<ResponseBody, *>? = responseConverter
}
