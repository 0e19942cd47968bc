/*
 * Loads and edits the signed-in user's profile. It listens to Amr for profile updates and rebuilds
 * the displayed entries on each one. Edits go through submitUpdate. The "about" key is sent with
 * one use case and every other key with a details use case. Their callbacks change the profile
 * locally and store it as soon as the request starts, then put back a saved value and store again
 * if the request fails.
 */
package com.misario.redesign.components.profile

import android.os.Bundle
import com.misario.core.Amr
import com.misario.core.model.MeProfile
import com.misario.redesign.usecases.MeProfileDetailsUpdateUseCase
import com.misario.redesign.usecases.MeProfileUpdateUseCase
import maestro123.easyapp.network.ApiError
import maestro123.pxclean.base.UseCase
import maestro123.pxclean.base.UseCaseCallback
import org.json.JSONException
import org.json.JSONObject

class MeProfilePresenter : BaseProfilePresenter<MeProfile, MeProfileFragment>(), Amr.OnProfileUpdateListener {

    override fun isEditable() = true

    init {
        // Registers as a profile listener at construction and again on every bind. The listener is
        // removed only in onCleared.
        Amr.get().attach(this)
    }

    override fun onBind(view: MeProfileFragment, savedInstanceState: Bundle?) {
        super.onBind(view, savedInstanceState)
        // Asks Amr for a fresh profile; the result arrives through onProfileUpdate.
        Amr.get().requestProfile()
        Amr.get().attach(this)
    }

    override fun onCleared() {
        super.onCleared()
        Amr.get().detach(this)
    }

    override fun onProfileUpdate(profile: MeProfile?) {
        // Replaces the shown profile wholesale (null included) and rebuilds the list entries from
        // it.
        profileInfo = profile
        buildEntries()
    }

    override fun onProfileUpdateError(error: ApiError?) {

    }

    override fun submitUpdate(key: String, value: Any?) {
        // For example, submitUpdate("about", "Hi") runs MeProfileUpdateUseCase, while
        // submitUpdate("height", 180) puts 180 under "height" in the details JSON.
        if ("about" == key) {
            val updateUseCase = MeProfileUpdateUseCase()
            val params = MeProfileDetailsUpdateUseCase.ProfileUpdateParams()
            params.put(key, value)
            updateUseCase.execute(params, AboutUpdateCallback())
        } else {
            val detailsUpdateUseCase = MeProfileDetailsUpdateUseCase()
            val params = MeProfileDetailsUpdateUseCase.ProfileUpdateParams()
            params.put(key, value)
            detailsUpdateUseCase.execute(params, ProfileDetailsUpdateCallback())
        }
    }

    // Applies the new "about" text locally when the request starts and restores the previous one on error.
    private inner class AboutUpdateCallback : UseCaseCallback<Any, ApiError> {

        /**
         * Holds the "about" text from before the edit so onError can restore it.
         */
        var initialState: String? = null

        override fun onStart(useCase: UseCase, params: UseCase.Params?) {
            // Read before the overwrite below, so it keeps the old text.
            initialState = profileInfo?.about
            val profileInfo = this@MeProfilePresenter.profileInfo
            if (profileInfo != null) {
                val recordParams = params as? MeProfileDetailsUpdateUseCase.ProfileUpdateParams
                // If params is not ProfileUpdateParams or has no "about" entry, the text is set to
                // null.
                val targetValue = recordParams?.get("about")?.toString()
                profileInfo.about = targetValue
            }
            Amr.get().storeCurrentUser()
        }

        override fun onError(useCase: UseCase, params: UseCase.Params?, error: ApiError) {
            val amr = Amr.get()
            val user = amr.getCurrentUser()
            // Restores onto Amr's current user object, then stores it again.
            user?.about = initialState
            amr.storeCurrentUser()
        }

        override fun onComplete(useCase: UseCase, params: UseCase.Params?, result: Any?) {

        }
    }

    // Writes the changed details locally when the request starts and restores a copy of the old details on error.
    private inner class ProfileDetailsUpdateCallback : UseCaseCallback<Any, ApiError> {

        /**
         * A separate copy of the details taken at request start, kept apart from the live object
         * that onStart edits.
         */
        private var originDetailsJson: JSONObject? = null

        override fun onStart(useCase: UseCase, params: UseCase.Params?) {
            if (params != null) {
                val profileInfo = this@MeProfilePresenter.profileInfo
                if (profileInfo != null) {
                    val details = profileInfo.details
                    if (details != null) {
                        // Round-trips through a string so the later put calls on the live details
                        // do not change this snapshot.
                        originDetailsJson = JSONObject(details.toString())
                        if (originDetailsJson != null) {
                            val profileInfo = this@MeProfilePresenter.profileInfo
                            val detailsObject = profileInfo?.details
                            // An unchecked cast: params of any other type throws
                            // ClassCastException here.
                            val values = (params as MeProfileDetailsUpdateUseCase.ProfileUpdateParams).entries
                            for ((key, value) in values) {
                                if (detailsObject != null) {
                                    try {
                                        // A JSONException on one key is only logged; the loop
                                        // carries on with the remaining keys.
                                        detailsObject.put(key, value)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                }
                            }
                            Amr.get().storeCurrentUser()
                        }
                    }
                }
            }
        }

        override fun onError(useCase: UseCase, params: UseCase.Params?, error: ApiError) {
            if (params != null) {
                val amr = Amr.get()
                val user = amr.getCurrentUser()
                user?.details = originDetailsJson
                amr.storeCurrentUser()
            }
        }

        override fun onComplete(useCase: UseCase, params: UseCase.Params?, result: Any?) {

        }
    }
}
