/*
 * Declares the Retrofit endpoints that the use cases call, and each one returns a Call with a
 * JSONObject body. The multipart methods send each argument or map entry as its own form part, and
 * the GET methods send their arguments as query parameters.
 */
package com.misario.redesign.net

import org.json.JSONObject

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface AmorettoApi {

    /**
     * The hash fills the {user_hash} path segment, while value and force travel as multipart
     * parts.
     */
    @Multipart
    @POST("user/{user_hash}/vote")
    fun vote(
            @Path("user_hash") userHash: String,
            @Part("value") value: String,
            @Part("force") force: Int
    ): Call<JSONObject>

    @GET("search/radar")
    fun radarSearch(@Query("ignore") ignore: String? = null): Call<JSONObject>

    @GET("user/voted/list")
    fun votedList(
            @Query("mode") mode: String,
            @Query("pg_direction") pgDirection: String,
            @Query("pg_count") pgCount: Int,
            @Query("pg_offset") pgOffset: Int,
            @Query("pg_mode") pgMode: String = "auto"
    ): Call<JSONObject>

    @GET("me/profile")
    fun meProfile(
            @Query("fields") fields: String = "main,photos,friends,groups,details"
    ): Call<JSONObject>

    @Multipart
    @PATCH("me/details")
    fun editMeDetails(@PartMap details: Map<String, String>): Call<JSONObject>

    @Multipart
    @PATCH("me")
    fun editMe(@PartMap details: Map<String, String>): Call<JSONObject>
}
