/*
 * Builds the launch intent for this profile screen and hosts a UserProfileFragment. The container
 * that intent() puts in the extras is read back in onCreate and passed to
 * UserProfileFragment.create.
 */
package com.misario.redesign.components.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.misario.R
import com.misario.activity.BaseActivity
import com.misario.core.model.ProfileInfoContainerModel

class UserProfileActivity : BaseActivity() {

  companion object {

    fun intent(context: Context, container: ProfileInfoContainerModel): Intent {
      return Intent(context, UserProfileActivity::class.java).apply {
        // The extra reuses the fragment's argument key, so one constant names the value in both
        // the intent and the fragment's arguments.
        putExtra(UserProfileFragment.ARG_CONTAINER, container)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.user_profile_activity)
    // Only on first creation: after recreation the fragment manager restores the fragment under
    // TAG, so adding it again would stack a duplicate.
    if (savedInstanceState == null) {
      val transaction = supportFragmentManager.beginTransaction()
      val container: ProfileInfoContainerModel = intent.getParcelableExtra(UserProfileFragment.ARG_CONTAINER)
      val fragment = UserProfileFragment.create(container)
      transaction.replace(R.id.fragment_container, fragment, UserProfileFragment.TAG).commitAllowingStateLoss()
    }
  }
}
