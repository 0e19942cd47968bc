/*
 * Shows the signed-in user's picture, with their name and gender below it, and wires the page's
 * buttons. Two buttons open the profile-editing activity, one asks MainActivity for overlay
 * fragment 3, and one starts the issue-report action. AccountPagePresenter supplies the data by
 * calling onProfileChange.
 */
package com.misario.redesign.components.account

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.misario.R
import com.misario.activity.MeProfileActivity
import com.misario.core.model.MeProfile
import com.misario.redesign.MainActivity
import com.misario.redesign.base.BaseFragment
import com.misario.redesign.utils.loadImage
import com.misario.utils.DialogUtils

class AccountPageFragment : BaseFragment<AccountPageFragment, AccountPagePresenter>() {

	override fun getPresenterClass() = AccountPagePresenter::class.java

	lateinit var image: ImageView
	lateinit var txtTitle: TextView

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// container!! throws if the fragment is inflated without a parent container.
		return inflater.inflate(R.layout.fragment_account_page, container!!, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		image = view.findViewById(R.id.image)
		txtTitle = view.findViewById(R.id.txt_title)
		// The edit and settings clicks only act when the host is MainActivity; under any other
		// host they are ignored.
		view.findViewById<View>(R.id.btn_edit_profile).setOnClickListener {
			val activity = activity
			if (activity is MainActivity) {
				startActivity(Intent(context, MeProfileActivity::class.java))
			}
		}
		view.findViewById<View>(R.id.img_edit).setOnClickListener {
			val activity = activity
			if (activity is MainActivity) {
				startActivity(Intent(context, MeProfileActivity::class.java))
			}
		}
		view.findViewById<View>(R.id.btn_settings).setOnClickListener {
			val activity = activity
			if (activity is MainActivity) {
				activity.openOverlayFragment(3)
			}
		}
		view.findViewById<View>(R.id.btn_support).setOnClickListener {
			DialogUtils.sendReportAnIssueAction(activity)
		}
		super.onViewCreated(view, savedInstanceState)
	}

	/**
	 * This reads the lateinit views, so it must not run before onViewCreated has assigned them.
	 */
	fun onProfileChange(profile: MeProfile) {
		image.loadImage(profile)
		val gender = profile.gender.toLowerCase()
		// The comparison ignores case, so "M" gives "Name (male)". Any other value, including an
		// empty one, is labelled female.
		if (gender == "m") {
			txtTitle.text = "${profile.name} (${resources.getString(R.string.male)})"
		} else {
			txtTitle.text = "${profile.name} (${resources.getString(R.string.female)})"
		}
	}
}
