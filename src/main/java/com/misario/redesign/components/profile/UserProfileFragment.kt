/*
 * Carries a ProfileInfoContainerModel from the fragment's arguments into UserProfilePresenter.
 * create() must be used, since onCreate requires the arguments it stores.
 */
package com.misario.redesign.components.profile

import android.os.Bundle
import com.misario.core.model.ProfileInfoContainerModel
import com.misario.core.model.UserInfo

class UserProfileFragment: BaseProfileFragment<UserInfo, UserProfileFragment, UserProfilePresenter>() {

  companion object {
    val TAG = UserProfileFragment::class.java.simpleName

    const val ARG_CONTAINER = "container"

    fun create(container: ProfileInfoContainerModel): UserProfileFragment {
      return UserProfileFragment().apply {
        arguments = Bundle().apply {
          putParcelable(ARG_CONTAINER, container)
        }
      }
    }
  }

  /**
   * The base class receives the presenter type through this class reference.
   */
  override fun getPresenterClass() = UserProfilePresenter::class.java

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Throws if the fragment was built without create(), because arguments would be null.
    presenter.userInfo = arguments!!.getParcelable(ARG_CONTAINER)
  }

}
