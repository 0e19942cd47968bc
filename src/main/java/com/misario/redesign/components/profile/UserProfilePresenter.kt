/*
 * A read-only profile presenter: it cannot edit, ignores updates and derives profileInfo from the
 * container.
 */
package com.misario.redesign.components.profile

import com.misario.core.model.ProfileInfoContainerModel
import com.misario.core.model.UserInfo

class UserProfilePresenter: BaseProfilePresenter<UserInfo, UserProfileFragment>() {

  var userInfo: ProfileInfoContainerModel? = null
    set(value) {
      // Setting the same container again leaves profileInfo untouched, and null clears it.
      if (field != value) {
        field = value
        profileInfo = value?.userInfo
      }
    }

  override fun isEditable() = false

  override fun submitUpdate(key: String, value: Any?) {
  }
}
