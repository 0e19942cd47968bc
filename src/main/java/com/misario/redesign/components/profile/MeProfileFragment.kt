/*
 * Shows the signed-in user's own profile, using the base profile fragment with MeProfilePresenter.
 * On creation it gives the presenter the current user from Amr.
 */
package com.misario.redesign.components.profile

import android.os.Bundle
import com.misario.core.Amr
import com.misario.core.model.MeProfile

class MeProfileFragment : BaseProfileFragment<MeProfile, MeProfileFragment, MeProfilePresenter>() {

    override fun getPresenterClass() = MeProfilePresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate so the presenter already exists when the cached current user
        // is assigned.
        presenter.profileInfo = Amr.get().getCurrentUser()
    }

    companion object {
        val TAG = MeProfileFragment::class.java.simpleName
    }
}
