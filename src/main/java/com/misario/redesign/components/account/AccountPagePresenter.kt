/*
 * Pushes the current user's profile into AccountPageFragment when it binds and again on each
 * start, and keeps no saved state. Both calls use !!, so they throw if there is no current user.
 */
package com.misario.redesign.components.account

import android.os.Bundle
import com.misario.core.Amr
import maestro123.pxclean.base.Presenter

class AccountPagePresenter : Presenter<AccountPageFragment>() {

	override fun onBind(view: AccountPageFragment, savedInstanceState: Bundle?) {
		view.onProfileChange(Amr.get().getCurrentUser()!!)
	}

	override fun onRestoreInstanceState(savedInstanceState: Bundle) {}

	override fun onSaveInstanceState(outState: Bundle) {}

	override fun onStart() {
		super.onStart()
		view?.onProfileChange(Amr.get().getCurrentUser()!!)
	}
}
