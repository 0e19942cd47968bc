/*
 * Hosts the app's five main pages in a view pager that can't be swiped, driven by a tab strip with
 * tinted icons, and stacks overlay fragments in a separate frame above it. Navigation ids from
 * intents or callers map to pager positions or overlay fragments in navigateTo, and the radar page
 * at position 2 acts as the home page. Back presses unwind the overlays first, then return to
 * radar, and only then leave the activity. Creating the view also starts side tasks: the rate
 * prompt, the crash-report user identifier, push registration, and a daily check of Facebook
 * permissions that can schedule the social update worker.
 */
package com.misario.redesign

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.util.StateSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager
import com.misario.R
import com.misario.activity.BaseActivity
import com.misario.activity.login.LocationResolveActivity
import com.misario.core.Amr
import com.misario.core.Analytics
import com.misario.core.network.repeating.SocialUpdateWorker
import com.misario.fb.FBManager
import com.misario.fragments.SettingsFragment
import com.misario.fragments.ShoutoutFragment
import com.misario.fragments.account.AccountFragment
import com.misario.fragments.account.PointsVariant
import com.misario.fragments.chats.ChatsFragment
import com.misario.fragments.radar.RadarFragment
import com.misario.fragments.user.MeProfileFragment
import com.misario.gcm.GCMManager
import com.misario.redesign.components.account.AccountPageFragment
import com.misario.redesign.utils.color
import com.misario.utils.LocationHelper
import com.misario.utils.ReqCode
import com.misario.view.StateViewPager
import com.crashlytics.android.Crashlytics
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.material.tabs.TabLayout
import hotchemi.android.rate.AppRate
import hotchemi.android.rate.OnClickButtonListener
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity() {
    /**
     * Gets Facebook login results through onActivityResult, which the LoginManager callback
     * registered in startAlarm depends on.
     */
    private val facebookCallbackManager = CallbackManager.Factory.create()
    private lateinit var viewPager: StateViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var preferences: SharedPreferences

    companion object {
        private var PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        const val EXTRA_SCREEN = "screen"
        const val EXTRA_REFRESH_SEARCH: String = "refreshSearch"

        /**
         * Builds a launch intent whose EXTRA_SCREEN value is a navigation id (the cases in
         * navigateTo), not a pager position; for example, id 1 opens pager position 4.
         */
        fun screenIntent(context: Context, id: Int): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(EXTRA_SCREEN, id)
            return intent
        }

        @JvmStatic
        fun newScreenIntent(context: Context, screenId: Int): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(EXTRA_SCREEN, screenId)
            // Brings an existing instance of this activity to the front instead of stacking a new
            // one.
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            return intent
        }

        /**
         * The list order sets the pager positions 0 to 4, so it must match the order of the
         * addTabItem calls and the position numbers used in navigateTo, isNavigatedTo, isCurrent
         * and the analytics switch.
         */
        val mainEntries = arrayListOf(
                PageEntry("profile") {
                    AccountPageFragment()
                },
                PageEntry("account") {
                    AccountFragment()
                },
                PageEntry("radar") {
                    RadarFragment()
                },
                PageEntry("shoutout") {
                    ShoutoutFragment()
                },
                PageEntry("messages") {
                    ChatsFragment()
                }
        )

        class PageEntry(var name: String?, var create: () -> Fragment)

    }

    override fun createView(savedInstanceState: Bundle?) {
        super.createView(savedInstanceState)
        setContentView(R.layout.activity_main_redesign)
        // Must be assigned before startAlarm, which reads and writes these preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(application)
        startAlarm()

        val activity = this

        AppRate.with(activity).apply {
            setInstallDays(resources.getInteger(R.integer.rate_install_days))
            setLaunchTimes(resources.getInteger(R.integer.rate_launch_times))
            setRemindInterval(resources.getInteger(R.integer.rate_remind_interval))

            setShowNeverButton(false)
            setDebug(false)
            setOnClickButtonListener { which -> Log.d(MainActivity::class.java.name, which.toString()) }
            // monitor records this launch toward the launch-count and install-day limits, and the
            // dialog is shown only once those limits are met.
            monitor()
        }

        AppRate.showRateDialogIfMeetsConditions(activity)

        val android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val userHash = Amr.get().currentUserHash
        // Tags crash reports with the device's Android id and the current user hash, separated by
        // a newline.
        Crashlytics.getInstance().core.setUserIdentifier("Android id: $android_id\nUser hash: $userHash")

        val sharedPref = this.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        sharedPref.edit().putBoolean("is_app_restarted", false).apply()

        // Push registration is skipped when Play Services is missing or out of date;
        // checkPlayServices may show a fix-up dialog in that case.
        if (checkPlayServices()) {
            GCMManager.register(activity)
        }

        viewPager = findViewById(R.id.view_pager) as StateViewPager

        val fragmentManager = supportFragmentManager

        viewPager.adapter = PagesPagerAdapter(fragmentManager)

        // Only a fresh start opens on radar; after recreation the pager keeps its restored page.
        if (savedInstanceState == null) {
            viewPager.currentItem = 2
            Analytics.Screen("Radar")
        }
        viewPager.setPageTransformer(true, DepthPageTransformer())
        // Users can't swipe between pages, so pages change only through tabs and code.
        viewPager.setPagingEnabled(false)

        tabLayout = findViewById(R.id.tab_layout) as TabLayout

        addTabItem(R.drawable.ic_profile, color(R.color.primary_color_profile))
        addTabItem(R.drawable.ic_credits, color(R.color.primary_color_credits))
        addTabItem(R.drawable.ic_radar, color(R.color.primary_color_radar))
        addTabItem(R.drawable.ic_shoutouts, color(R.color.primary_color_shoutouts))
        addTabItem(R.drawable.ic_messages, color(R.color.primary_color_messages))

        // Selects the tab for the current page before the listeners are attached, so this first
        // selection doesn't move the pager or log a screen.
        tabLayout.getTabAt(viewPager.currentItem)?.select()

        // The tab listener and the page listener keep the tabs and the pager in step in both
        // directions; the page listener also logs one analytics screen for each position.
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))
        viewPager.addOnPageChangeListener(object : TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                when (position) {
                    0 -> {
                        com.misario.core.Analytics.Screen("Account")
                    }
                    1 -> {
                        com.misario.core.Analytics.Screen("My Points")
                    }
                    2 -> {
                        com.misario.core.Analytics.Screen("Radar")
                    }
                    3 -> {
                        com.misario.core.Analytics.Screen("Shoutout")
                    }
                    4 -> {
                        com.misario.core.Analytics.Screen("Match List")
                    }
                }
            }
        })

        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        val location = LocationHelper.get(this)
        if (location.isLocationAvailable) {
            location.forceRequest()
        }
    }

    override fun handleIntent(intent: Intent?): Boolean {
        if (intent != null && intent.hasExtra(EXTRA_SCREEN)) {
            navigateTo(intent.getIntExtra(EXTRA_SCREEN, 0))
            // The extras are removed once handled, so handling this same intent object again
            // doesn't repeat the navigation or the radar refresh.
            intent.removeExtra(EXTRA_SCREEN)
        }
        if (intent != null && intent.getBooleanExtra(EXTRA_REFRESH_SEARCH, false)) {
            Amr.get().requestRadarUsers()
            intent.removeExtra(EXTRA_REFRESH_SEARCH)
        }
        return super.handleIntent(intent)
    }

    /**
     * Ids 0, 1 and 2 clear every overlay and show the radar, messages or account page; ids 3, 4
     * and 5 open the settings, points or profile overlay; id 6 pops only the top overlay and shows
     * the shoutout page. Other ids do nothing.
     */
    fun navigateTo(target: Int) {
        when (target) {
            0 -> {
                closeAllOverlayFragments()
                viewPager.currentItem = 2
            }
            1 -> {
                closeAllOverlayFragments()
                viewPager.currentItem = 4
            }
            2 -> {
                closeAllOverlayFragments()
                viewPager.currentItem = 1
            }
            3 -> {
                openOverlayFragment(SettingsFragment())
            }
            4 -> {
                val variant = PointsVariant.obtain(1)
                val fragment = Fragment.instantiate(this, variant.fragmentClass)
                fragment.arguments = Bundle().apply {
                    putSerializable("variant", variant)
                }
                openOverlayFragment(fragment, variant.fragmentTag)
            }
            5 -> {
                openOverlayFragment(MeProfileFragment())
            }
            6 -> {
                closeOverlayFragment()
                viewPager.currentItem = 3
            }
        }
    }

    /**
     * Follows the same id-to-position mapping as navigateTo for ids that select a page; ids that
     * open overlays always give false.
     */
    fun isNavigatedTo(navigationType: Int): Boolean {
        return when (navigationType) {
            0 -> viewPager.currentItem == 2
            2 -> viewPager.currentItem == 1
            1 -> viewPager.currentItem == 4
            6 -> viewPager.currentItem == 3
            else -> false
        }
    }

    override fun isRequiredLocation(): Boolean {
        return true;
    }

    override fun onBackPressed() {
        // Each fallback runs only if the earlier step didn't handle the press: the delegate, then
        // the overlay back stack, then a jump back to radar, and finally the default finish.
        if(!delegateBackPress()) {
            if (!supportFragmentManager.popBackStackImmediate()) {
                if (viewPager.currentItem != 2) {
                    viewPager.currentItem = 2
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * Only ids 3 and 4 open anything here. Settings is tagged with SettingsFragment.TAG, while
     * navigateTo(3) uses the default class-name tag.
     */
    fun openOverlayFragment(id: Int) {
        when (id) {
            3 -> {
                openOverlayFragment(SettingsFragment(), SettingsFragment.TAG)
            }
            4 -> {
                val variant = PointsVariant.obtain(1)
                val fragment = Fragment.instantiate(this, variant.fragmentClass)
                fragment.arguments = Bundle().apply {
                    putSerializable("variant", variant)
                }
                openOverlayFragment(fragment, variant.fragmentTag)
            }
        }
    }

    /**
     * The tag identifies the overlay on the back stack and defaults to the fragment's simple class
     * name. The callback receives the transaction before the animations, replace and commit are
     * applied, so it can add its own steps.
     */
    fun openOverlayFragment(fragment: Fragment,
                            tag: String = fragment.javaClass.simpleName,
                            transactionCallback: ((transaction: FragmentTransaction, fragment: Fragment) -> Unit)? = null) {

        val existedFragment = supportFragmentManager.findFragmentByTag(tag)
        // If an overlay with this tag is already on the stack, the entries above it are popped and
        // it returns to the top; the new fragment instance is discarded.
        if (existedFragment != null) {
            supportFragmentManager.popBackStack(tag, 0)
            return
        }


        val transaction = supportFragmentManager.beginTransaction()
        transactionCallback?.invoke(transaction, fragment)

        transaction.setCustomAnimations(R.anim.fragment_enter,
                R.anim.fragment_exit,
                R.anim.fragment_pop_enter,
                R.anim.fragment_pop_exit)
        transaction.replace(R.id.fragment_overlay_frame, fragment, tag)
        transaction.addToBackStack(tag)
        // Lets the commit go through even after the activity state has been saved, where a plain
        // commit would throw; the change may then be lost on restore.
        transaction.commitAllowingStateLoss()
    }

    fun closeOverlayFragment() {
        supportFragmentManager.popBackStack()
    }

    private fun addTabItem(iconResId: Int, activeColor: Int) {
        val tabItem = tabLayout.newTab().apply {
            setCustomView(R.layout.tab_item_view)
            icon = createIcon(iconResId, activeColor)
        }
        tabLayout.addTab(tabItem)
    }

    /**
     * Selected tabs use the page's color and every other state uses grey. States are matched in
     * order, so the wildcard has to come last.
     */
    private fun createIcon(resId: Int, activeColor: Int): Drawable {
        val sl = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_selected), StateSet.WILD_CARD),
                intArrayOf(activeColor, Color.parseColor("#d5d8de"))
        )
        val drawable = ContextCompat.getDrawable(this, resId)!!
        // mutate separates this drawable from others loaded from the same resource, so the tint
        // doesn't carry over to them.
        val mutableDrawable = drawable.mutate()
        val wrappedDrawable = DrawableCompat.wrap(mutableDrawable)
        DrawableCompat.setTintList(wrappedDrawable, sl)

        return wrappedDrawable
    }

    class DepthPageTransformer : ViewPager.PageTransformer {
        private val MIN_SCALE = 0.75f
        /**
         * Only alpha changes. A position between -1 and 0 (leaving to the left) stays opaque, a
         * position between 0 and 1 fades, for example 0.25 gives alpha 0.75, and pages beyond ±1
         * are hidden.
         */
        override fun transformPage(view: View, position: Float) {
            if (position < -1) {
                view.alpha = 0f
            } else if (position <= 0) {
                view.alpha = 1f

            } else if (position <= 1) {
                view.alpha = 1 - position

            } else {
                view.alpha = 0f

            }
        }
    }

    /**
     * Each call to getItem builds a new fragment from the entry's factory; the state adapter saves
     * and destroys pages that move out of range.
     */
    inner class PagesPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return mainEntries[position].create()
        }

        override fun getCount(): Int {
            return mainEntries.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Tabs show icons only, so there are no page titles.
            return null
        }
    }

    private fun startAlarm() {
        val lastSocialSyncTime = preferences.getLong("lastSocialSyncTime", 0)
        // When there is no stored time, the default 0 makes the difference equal to the current
        // epoch time, so the check always runs on the first launch.
        val isSyncTime = System.currentTimeMillis() - lastSocialSyncTime >= TimeUnit.HOURS.toMillis(24)

        LoginManager.getInstance().registerCallback(
                facebookCallbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        // Runs after any successful Facebook login that comes back through
                        // onActivityResult, passing only the permissions granted in that login.
                        SocialUpdateWorker.schedule(this@MainActivity, loginResult.recentlyGrantedPermissions.toTypedArray())
                    }

                    override fun onCancel() {
                    }

                    override fun onError(error: FacebookException) {
                    }
                })

        // The sync time is stored only when permissions are requested. When both permissions are
        // already granted, the worker is scheduled and the timestamp stays the same, so this check
        // runs again on every create.
        if (isSyncTime) {
            FBManager.INSTANCE.getGrantedPermissions(object : FBManager.OnPermissionsReceivedCallback {
                override fun onPermissionsReceived(permissions: Set<String>) {
                    if (permissions.containsAll(listOf("user_friends", "user_likes"))) {
                        SocialUpdateWorker.schedule(this@MainActivity, arrayOf("user_friends", "user_likes"))
                    } else {
                        FBManager.INSTANCE.requestPermissions(this@MainActivity, listOf("user_friends", "user_likes"))
                        preferences.edit().putLong("lastSocialSyncTime", System.currentTimeMillis()).apply()
                    }
                }
            })
        }

    }

    private fun checkPlayServices(): Boolean {
        // Returns true only when Play Services reports success. A recoverable error shows the
        // platform's resolution dialog, and both error cases return false.
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show()
            } else {
                Log.i("Amoretto", "This device is not supported.")
            }
            return false
        }
        return true
    }

    override fun showLocationErrorScreen(title: Int, message: Int) {
        // The title and message are not passed on.
        startActivityForResult(Intent(this, LocationResolveActivity::class.java), ReqCode.LOCATION_RESOLVE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun closeAllOverlayFragments() {
        // The count is read once at the start. Each popBackStack call queues an asynchronous pop,
        // so the stack is empty only once the queued pops have run.
        repeat(supportFragmentManager.backStackEntryCount) {
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * Checks only ids 0 (radar) and 6 (shoutout); every other id gives false.
     */
    fun isCurrent(id: Int): Boolean = when (id) {
        0 -> viewPager.currentItem == 2
        6 -> viewPager.currentItem == 3
        else -> false
    }
}
