/*
 * Shared Kotlin extension helpers for the redesign screens. A Retrofit call wrapper runs the
 * request on the calling thread, blocking it, and turns every outcome into either the response
 * body or an ApiError. Other helpers show and hide the keyboard for a view and convert dp, sp,
 * dimension and color resources through a context. Two more load profile or photo images with
 * Picasso.
 */
package com.misario.redesign.utils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

import com.misario.AmorettoApplication
import com.misario.core.model.BaseProfileInfo
import com.misario.core.model.Photo
import com.misario.utils.Utils

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import maestro.fastline.data.json.FastlineJson

import maestro123.easyapp.network.ApiError

import org.json.JSONObject

import retrofit2.Call

/**
 * Executes the call synchronously and returns either the response body or an [ApiError].
 */
fun <T> Call<T>.result(): Any {
    // Starts as Unknown, so a null response leaves Unknown as the result.
    var result: Any = ApiError.Unknown
    try {
        val response = execute()
        response?.apply {
            if (response.isSuccessful) {
                result = response.body()!!
                // A JSONObject body without a "data" key counts as a server error; bodies of any
                // other type are returned unchanged.
                if (result is JSONObject && !(result as JSONObject).has("data")) {
                    result = ApiError.Server
                }
            } else {
                // An error body that is missing or not valid JSON yields Unit, so the next step
                // falls back to ApiError.Unknown.
                val json: Any = try {
                    JSONObject(response.errorBody()?.string())
                } catch (ignored: Exception) {
                    Unit
                }
                Log.e("TEST", "result json : $json")
                // A JSON error body is mapped field by field into an ApiError through
                // FastlineJson.
                result = if (json is JSONObject) FastlineJson.fromJson(ApiError::class.java, json) else ApiError.Unknown
                (result as? ApiError)?.isReason("err_authorization")
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // A refused connection maps to Server, while a timeout, a failed host lookup or a TLS
        // failure maps to Connection; any other exception, including one from the body handling
        // above, becomes Unknown.
        result = when (e) {
            is ConnectException -> ApiError.Server
            is SocketTimeoutException, is UnknownHostException, is SSLException -> ApiError.Connection
            else -> ApiError.Unknown
        }
    }
    // Every request's URL and outcome is logged, on success and on failure alike.
    Log.e("requestResult", "(${this.request().url()})\n${result.toString()}")
    return result
}
fun View.showKeyboard() {
    // Focus is requested first so the input method has a focused view to attach to.
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(this, InputMethodManager.SHOW_FORCED)
}

fun View.hideKeyboard(){
    // Clears focus before hiding, so the view does not keep the cursor after the keyboard closes.
    clearFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)!!.hideSoftInputFromWindow(windowToken, 0)
}

fun Context.color(colorRes: Int) = ContextCompat.getColor(this, colorRes)

fun View.dp(size: Float) = context.dp(size)

fun Activity.dp(size: Float) = (this as Context).dp(size)

/**
 * applyDimension multiplies by the display density and toInt truncates; for example, 3f at density
 * 1.5 gives 4.5, which becomes 4 pixels.
 */
fun Context.dp(size: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, resources.displayMetrics).toInt()

fun Context.sp(size: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.displayMetrics).toInt()

fun Context.dimenWithCheck(resId: Int): Int {
    return when (resId) {
        // Id 0 stands for no resource, so it returns 0 rather than passing 0 to
        // getDimensionPixelSize, which throws for an id it cannot find.
        0 -> 0
        else -> dimen(resId)
    }
}

fun View.dimen(@DimenRes resource: Int) = context.dimen(resource)

fun Context.dimen(@DimenRes resource: Int) = resources.getDimensionPixelSize(resource)

fun View.color(resId: Int) = context.color(resId)

fun ImageView.loadImage(profile : BaseProfileInfo){

    var url = Utils.resolvePhoto(profile)

    if (TextUtils.isEmpty(url)) {
        url = Utils.resolvePhoto(profile)
    }

    if (url.isNullOrEmpty()) {
        // Cancels any pending load and clears the view, so a reused view never keeps an earlier
        // image.
        AmorettoApplication.picasso.cancelRequest(this)
        setImageDrawable(null)
    } else {
        // The placeholder depends on the profile's gender character and shows while the image
        // loads.
        val sex = Utils.Sex.ofChar(profile.gender)
        AmorettoApplication.picasso
            .load(url)
            .placeholder(sex.bigResource)
            .into(this)
    }
}

fun ImageView.loadImage (photo: Photo){
    var url = Utils.resolvePhoto(photo)

    if (TextUtils.isEmpty(url)) {
        url = Utils.resolvePhoto(photo)
    }

    if (url.isNullOrEmpty()) {
        AmorettoApplication.picasso.cancelRequest(this)
        setImageDrawable(null)
    } else {
        // Unlike the profile overload, photos get no placeholder.
        AmorettoApplication.picasso.load(url).into(this)
    }
}
