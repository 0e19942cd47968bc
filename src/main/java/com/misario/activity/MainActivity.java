/*
 * Hosts the signed-in main screen: a left navigation drawer plus one content fragment chosen by an
 * integer screen id. changeFragment(int) records the requested id in mReplaceFragment, has the
 * FragmentController prepare the fragment, and applyTransaction commits it, waiting for the drawer
 * to close first if it is open. Only a successful commit moves the pending id into
 * mCurrentFragment and refreshes the drawer fragment. onCreate must build mController and the
 * layout before the first screen change, and intents carrying EXTRA_SCREEN, at launch or as
 * activity results, pick the screen to show.
 */
package com.misario.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.misario.R;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.fragments.NavigationFragment;
import com.misario.fragments.SettingsFragment;
import com.misario.fragments.ShoutoutFragment;
import com.misario.fragments.account.AccountFragment;
import com.misario.fragments.chats.ChatsFragment;
import com.misario.fragments.radar.RadarFragment;
import com.misario.fragments.user.MeProfileFragment;
import com.misario.gcm.GCMManager;
import com.misario.utils.FragmentController;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

public class MainActivity extends BaseActivity implements NavigationFragment.OnNavigationItemClickListener, BaseActivity.ToolbarDelegate {

    public static final String EXTRA_SCREEN = "fragment_extra";
    public static final String EXTRA_REFRESH_SEARCH = "refreshSearch";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Builds an intent that reorders an existing MainActivity to the front and carries the screen
     * id; handleIntent later passes that id to changeFragment(int).
     */
    public static Intent newScreenIntent(Context context, int screen) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    private FragmentController mController;
    /**
     * Id of the screen whose transaction last committed; -1 until the first commit succeeds.
     */
    private int mCurrentFragment = -1;
    /**
     * Id requested but not yet committed; -1 when nothing is pending. changeFragment(int) sets it
     * and commitTransaction moves it into mCurrentFragment.
     */
    private int mReplaceFragment = -1;

    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When verifyUser() returns false, onCreate stops here, so mController, the layout and
        // drawerLayout are never set up.
        if (!verifyUser()) {
            return;
        }
        // Must exist before the changeFragment and handleIntent calls below, since both go through
        // the controller.
        mController = new FragmentController(getSupportFragmentManager(), RadarFragment.TAG);

        // Setting the content view triggers onContentChanged, which adds the NavigationFragment to
        // the left drawer.
        setContentView(R.layout.activity_main);
        startAlarm();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Analytics.Screen("Dashboard");
            }
        });

        // The rating prompt's install-day, launch-count and reminder thresholds come from integer
        // resources; monitor() must run before showRateDialogIfMeetsConditions checks them.
        AppRate.with(this)
                .setInstallDays(getResources().getInteger(R.integer.rate_install_days))
                .setLaunchTimes(getResources().getInteger(R.integer.rate_launch_times))
                .setRemindInterval(getResources().getInteger(R.integer.rate_remind_interval))
                .setShowNeverButton(false)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        Log.d(com.misario.redesign.MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String userHash = Amr.get().getCurrentUserHash();
        // Crash reports carry both the device ANDROID_ID and the current user hash, one per line.
        Crashlytics.getInstance().core.setUserIdentifier("Android id: " + deviceId + "\nUser hash: " + userHash);

        //resetting app restarting flag
        getSharedPreferences("prefs", MODE_PRIVATE).edit().putBoolean("is_app_restarted", false).apply();

        // Push registration happens only when Play services report SUCCESS; otherwise
        // checkPlayServices may already have shown an error dialog.
        if (checkPlayServices()) {
            GCMManager.register(this);
        }

        // Only on a fresh start, because after recreation the fragment manager restores the
        // content fragment itself.
        if (savedInstanceState == null) {
            changeFragment(0);
            // The shoutout screen replaces radar right after launch; clearing the flag makes this
            // happen once.
            if (Amr.get().shouldDisplayShoutoutOnLaunch()) {
                changeFragment(6);
                Amr.get().setShouldDisplayShoutoutOnLaunch(false);
            }
        }
        // Runs on every create, so an EXTRA_SCREEN in the launching intent overrides the initial
        // radar screen.
        handleIntent(getIntent());
        Amr.get().requestSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result intent that names a screen is treated as navigation and consumed; any other
        // result is passed on to dispatchActivityResult.
        if (!handleIntent(data)) {
            dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The tag lookup keeps a restored NavigationFragment from being added a second time.
        if (getSupportFragmentManager().findFragmentByTag(NavigationFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.left_drawer, new NavigationFragment(), NavigationFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public CharSequence getToolbarTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public void onNavigationItemClick(NavigationFragment.NavigationItem item) {
        changeFragment(item.getId());
    }

    @Override
    public boolean isCurrent(int id) {
        return mCurrentFragment == id;
    }

    /**
     * Ids: 0 radar, 1 chats, 2 account, 3 settings, 4 account built with makeInstance(1), 5 own
     * profile, 6 shoutout. Picking the current id just closes the drawer, and any other id still
     * sets mReplaceFragment but starts no transaction.
     */
    @Override
    public void changeFragment(int id) {
        if (mCurrentFragment != id) {
            mReplaceFragment = id;
            switch (id) {
                case 0: {
                    changeFragment(new RadarFragment(), RadarFragment.TAG);
                    break;
                }
                case 1: {
                    changeFragment(new ChatsFragment(), ChatsFragment.TAG);
                    break;
                }
                case 6: {
                    changeFragment(new ShoutoutFragment(), ShoutoutFragment.TAG);
                    break;
                }
                case 5: {
                    changeFragment(new MeProfileFragment(), MeProfileFragment.TAG);
                    break;
                }
                case 3: {
                    changeFragment(new SettingsFragment(), SettingsFragment.TAG, true);
                    break;
                }
                case 2: {
                    changeFragment(new AccountFragment(), AccountFragment.TAG);
                    break;
                }
                case 4: {
                    changeFragment(AccountFragment.makeInstance(1), AccountFragment.TAG);
                    break;
                }
                default: {
                    break;
                }
            }
        } else if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Posting through Amr defers the switch instead of changing fragments inside the caller's
     * current call.
     */
    public void jumpToFragment(final int id) {
        Amr.get().post(new Runnable() {
            @Override
            public void run() {
                changeFragment(id);
            }
        });
    }

    public boolean changeFragment(Fragment fragment, String tag) {
        return changeFragment(fragment, tag, false);
    }

    /**
     * Prepares the fragment for content_root and applies it; always reports true, even if the
     * commit is deferred until the drawer closes.
     */
    public boolean changeFragment(Fragment fragment, String tag, boolean addToBackStack) {
        mController.prepareFragment(R.id.content_root, fragment, tag);
        applyTransaction();
        return true;
    }

    /**
     * With the drawer open, the commit waits for onDrawerClosed via a one-shot listener that
     * removes itself; the drawer view is disabled during the close and re-enabled before
     * committing.
     */
    public void applyTransaction() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    drawerLayout.removeDrawerListener(this);
                    drawerLayout.setEnabled(true);
                    commitTransaction();
                }
            });
            drawerLayout.setEnabled(false);
            drawerLayout.closeDrawers();
        } else {
            commitTransaction();
        }
    }

    public void commitTransaction() {
        // If the controller reports no commit, mCurrentFragment stays as it was and the requested
        // id stays pending.
        if (mController.commitTransaction()) {
            mCurrentFragment = mReplaceFragment;
            mReplaceFragment = -1;
            invalidateNavigationFragment();
        }
    }

    /**
     * Updates the current id without a transaction, for when the content was switched by other
     * means, and refreshes the drawer.
     */
    public void forceSetCurrentFragment(int id) {
        if (mCurrentFragment != id) {
            mCurrentFragment = id;
            invalidateNavigationFragment();
        }
    }

    private void invalidateNavigationFragment() {
        final NavigationFragment navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentByTag(NavigationFragment.TAG);
        if (navigationFragment != null) {
            navigationFragment.invalidate();
        }
    }

    @Override
    protected boolean handleIntent(Intent intent) {
        super.handleIntent(intent);
        boolean result = false;
        if (intent != null) {
            if (intent.hasExtra(EXTRA_SCREEN)) {
                changeFragment(intent.getIntExtra(EXTRA_SCREEN, 0));
                result = true;
            }
            if (intent.hasExtra(EXTRA_REFRESH_SEARCH)) {
                Amr.get().refreshRadarUsers();
            }
        }
        return result;
    }

    private void startAlarm() {
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void toggleDrawer() {
        // The null checks cover the case where onCreate returned early and drawerLayout was never
        // assigned.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
        }
    }

    public void setDrawerEnable(boolean enable) {
        if (drawerLayout != null) {
            // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks swipe opening until
            // unlocked again.
            drawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Returns true only for SUCCESS; a user-recoverable error shows Google's resolution dialog
     * with request code 9000, anything else is only logged.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("Amoretto", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean shouldChangeToolbarAppearance() {
        return true;
    }
}
