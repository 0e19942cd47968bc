/*
 * Caches a push-messaging registration token in private shared preferences, tagged with the app's
 * version code, and sends it to a server. register reads the cached token on an IO coroutine. A
 * token saved under a different version code counts as missing, so a fresh one is requested from
 * FirebaseInstanceId, stored, set on Amr and sent through GCMIntentService. Otherwise the cached
 * token is sent again. clearGCMPreferences wipes the stored values.
 */
package com.misario.gcm

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.misario.Log
import com.misario.core.Amr
import com.google.firebase.iid.FirebaseInstanceId
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object GCMManager {

	val EXTRA_MESSAGE = "message"
	val PROPERTY_REG_ID = "registration_id"
	private val PROPERTY_APP_VERSION = "appVersion"

	/**
	 * The missing-package case is rethrown unchecked, so storeRegistrationId and getRegistrationId
	 * pass it on to their callers.
	 */
	@Throws(RuntimeException::class)
	private fun getAppVersion(context: Context): Int {
		try {
			val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
			return packageInfo.versionCode
		} catch (e: PackageManager.NameNotFoundException) {
			throw RuntimeException("Could not get package name: $e")
		}
	}

	@JvmStatic
	fun register(context: Context) {
		val applicationCtx = context.applicationContext
		GlobalScope.launch(Dispatchers.IO) {
			val registrationId = getRegistrationId(applicationCtx)
			// An empty result from getRegistrationId, meaning no token or a stale one, leads here
			// to a new token request.
			if (registrationId.isBlank()) {
				// Waits until Firebase hands out a token before the coroutine completes
				suspendCoroutine<Unit> { continuation ->
					val instanceId = FirebaseInstanceId.getInstance()
					instanceId.instanceId.addOnSuccessListener {
						val newRegId = it.token
						Amr.get().adId = newRegId
						storeRegistrationId(applicationCtx, newRegId)
						storeRegistrationId(applicationCtx, newRegId)
						GCMIntentService.sendTokenToServer(newRegId)
						// Both listeners resume, so the coroutine ends whether or not the fetch
						// succeeds. After a failure nothing is stored, and the next register call
						// asks again.
						continuation.resume(Unit)
					}.addOnFailureListener {
						Log.i("Amoretto", "GCM - Token fetch failed: $it")
						continuation.resume(Unit)
					}
				}
			} else {
				GCMIntentService.sendTokenToServer(registrationId)
			}
		}
	}

	internal fun storeRegistrationId(context: Context, regId: String) {
		val prefs = getGCMPreferences(context)
		val appVersion = getAppVersion(context)
		Log.i("Amoretto", "Amoretto - GCM Saving regId on app version $appVersion")
		prefs.edit()
				.putString(PROPERTY_REG_ID, regId)
				.putInt(PROPERTY_APP_VERSION, appVersion)
				.apply()
	}

	internal fun getRegistrationId(context: Context): String {
		val prefs = getGCMPreferences(context)
		val registrationId = prefs.getString(PROPERTY_REG_ID, "")!!
		if (registrationId.isEmpty()) {
			Log.i("Amoretto", "GCM - Registration not found.")
			return ""
		}
		// If no version was saved, the MIN_VALUE default makes the token look stale.
		val registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
		val currentVersion = getAppVersion(context)
		// For example, a token saved at version 12 with the app now at 13 returns "", which forces
		// a new token.
		if (registeredVersion != currentVersion) {
			Log.i("Amoretto", "GCM - App version changed.")
			return ""
		}
		return registrationId
	}

	private fun getGCMPreferences(context: Context): SharedPreferences {
		return context.getSharedPreferences("Amoretto GCM", Context.MODE_PRIVATE)
	}

	fun clearGCMPreferences(context: Context) {
		val pref = context.getSharedPreferences("Amoretto GCM", Context.MODE_PRIVATE)
		// commit writes synchronously, while storeRegistrationId uses the asynchronous apply.
		pref.edit().clear().commit()
	}

}
