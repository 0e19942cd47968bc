/*
 * Sets up process-wide services when the app process starts, then schedules or cancels three
 * background workers depending on login state. onCreate initializes the SDKs, the error texts, two
 * named image caches, the chat and shoutout providers, network tracking and billing in order, then
 * fires launch requests and calls startScheduleTasks. Each scheduling method reads Amr.get() login
 * and notification flags and turns an AppConfig hour and minute into a delay in milliseconds.
 * logout and onSuccessLogin switch between the not-logged-in worker and the radar and shoutout
 * workers.
 */
package com.misario;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.misario.activity.BaseActivity;
import com.misario.billing.BillingManager;
import com.misario.core.Amr;
import com.misario.core.Analytics;
import com.misario.core.ChatProvider;
import com.misario.core.EventHelper;
import com.misario.core.ShoutoutProvider;
import com.misario.core.network.ExternalNetworkReceiver;
import com.misario.core.network.repeating.NotLoggedInWorker;
import com.misario.core.network.repeating.RadarAlarmWorker;
import com.misario.core.network.repeating.ShoutoutAlarmWorker;
import com.misario.core.network.repeating.SocialUpdateWorker;
import com.misario.fb.FBManager;
import com.misario.gcm.GCMManager;
import com.misario.redesign.utils.Res;
import com.misario.utils.ActivityMonitor;
import com.misario.utils.DeviceUtils;
import com.misario.utils.MIMSplitMaker;
import com.misario.utils.NetworkTracker;
import com.crashlytics.android.Crashlytics;
import com.dream.android.mim.MIM;
import com.dream.android.mim.MIMDiskCache;
import com.dream.android.mim.MIMManager;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.rohitarya.picasso.facedetection.transformation.core.PicassoFaceDetector;
import com.squareup.picasso.Picasso;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AmorettoApplication extends MultiDexApplication implements Configuration.Provider {

    public static final String TAG = AmorettoApplication.class.getSimpleName();
    /**
     * Assigned once in onCreate. It is built from this Application, which lives as long as the
     * process.
     */
    @SuppressLint("StaticFieldLeak")
    public static Picasso picasso;

    private final VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            // A null new token means the VK session has ended, so any receiver registered for the
            // LOGOUT action is told.
            if (newToken == null) sendBroadcast(new Intent("LOGOUT"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);

        ApiError.setUnknownText(R.string.oops_plain_text, R.string.something_went_wrong);
        ApiError.setConnectionText(R.string.oops_plain_text, R.string.no_internet_connection_plain_text);

        Res.INSTANCE.setContext(this);

        // Amr has to be configured here, before Amr.get() is used later in this method and by the
        // scheduling methods.
        Amr.Configure(this);

        ApiRequest.setDebug(BuildConfig.DEBUG);

        Fabric.with(this, new Crashlytics());

        vkAccessTokenTracker.startTracking();

        // An instance is added only when none exists under the name, so an existing registration
        // is kept. The disk cache limit is 20 * 1024 * 1000 = 20,480,000 bytes.
        if (MIMManager.getInstance().getMIM("mim_network") == null) {
            MIM mim = new MIM(this);
            mim.maker(new MIMSplitMaker());
            mim.setDiskCache(MIMDiskCache.getInstance().init(getCacheDir(), 20 * 1024 * 1000));
            MIMManager.getInstance().addMIM("mim_network", mim);
        }
        if (MIMManager.getInstance().getMIM("mim_stickers") == null) {
            MIM mim = new MIM(this);
            mim.maker(new MIMSplitMaker());
            // Unlike the shared MIMDiskCache instance above, this is a separate cache in a
            // stickers subdirectory, so the two caches keep apart on disk.
            mim.setDiskCache(new MIMDiskCache().init(new File(getCacheDir(), "stickers"), 20 * 1024 * 1000));
            MIMManager.getInstance().addMIM("mim_stickers", mim);
        }

        ChatProvider.get().initialize(this);
        ShoutoutProvider.get().initialize(this);

        NetworkTracker.getInstance().initialize(this);
        // Android 7 and later deliver no connectivity change to the manifest's receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(new ExternalNetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // An analytics failure is only printed, so startup goes on without it.
        try {
            Analytics.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActivityMonitor.getInstance().register(this);

        VKSdk.initialize(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        EventHelper.with(this).start();

        BillingManager.getInstance().configure(this);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                .build()
        );
        Amr.get().performLaunchRequests();
        // Runs after launch requests. Each start method checks login state itself, so only the
        // workers that match the current session get scheduled.
        startScheduleTasks();

        new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .cache(new Cache(getCacheDir(), 50 * 1024 * 1024))
                .build();

        PicassoFaceDetector.initialize(this);
        picasso = new Picasso.Builder(this)
                .build();

        // Clean up the files directory, keeping only Fabric data and the analytics client id
        new Thread() {
            // Runs on its own thread, so the file deletion does not hold up onCreate.
            @Override
            public void run() {
                super.run();
                for (File file : getFilesDir().listFiles()) {
                    if (!".Fabric".equals(file.getName()) && !"gaClientId".equals(file.getName()))
                        file.delete();
                }
            }
        }.start();
    }

    /**
     * User data is cleared first: GCM preferences, the Amr session, default shared preferences and
     * the Facebook session. The app is then restarted and the workers are cancelled.
     */
    public void logout(BaseActivity baseActivity) {
        GCMManager.INSTANCE.clearGCMPreferences(baseActivity);
        Amr.get().logout();
        PreferenceManager.getDefaultSharedPreferences(AmorettoApplication.this).edit().clear().apply();
        FBManager.INSTANCE.logout();
        DeviceUtils.restartAnApplication(baseActivity);

        NotLoggedInWorker.cancel(this);
        RadarAlarmWorker.cancel(AmorettoApplication.this, true, true);
        ShoutoutAlarmWorker.cancel(AmorettoApplication.this, true, true);

        SocialUpdateWorker.cancel(this);

        // This schedules only if Amr reports no login, and it checks after Amr.get().logout() has
        // already run.
        startNotLoggedInAlarm();
    }

    public void startScheduleTasks() {
        startRadarAlarm();
        startShoutoutAlarm();
        startNotLoggedInAlarm();
    }

    public void startRadarAlarm() {
        if (Amr.get().isLoggedIn() && Amr.get().isNotifyAboutNewPeople())
            RadarAlarmWorker.schedule(this, getInitialDelay(AppConfig.RADAR_SCHEDULE_HOURS, AppConfig.RADAR_SCHEDULE_MINUTES));
    }

    public void stopRadarAlarm() {
        RadarAlarmWorker.cancel(this, true, true);
        Amr.get().clearLastNewPeopleNotifyTime();
    }

    public void startShoutoutAlarm() {
        if (Amr.get().isLoggedIn() && Amr.get().isNotifyAboutNewShoutouts())
            ShoutoutAlarmWorker.schedule(getApplicationContext(), getInitialDelay(AppConfig.SHOUTOUT_SCHEDULE_HOURS, AppConfig.SHOUTOUT_SCHEDULE_MINUTES));
    }

    public void stopShoutoutAlarm() {
        ShoutoutAlarmWorker.cancel(this, true, true);
    }

    public void startNotLoggedInAlarm() {
        if (!Amr.get().isLoggedIn()) {
            long delay = getInitialDelay(AppConfig.NOT_LOGGED_IN_SCHEDULE_HOURS, AppConfig.NOT_LOGGED_IN_SCHEDULE_MINUTES);
            // A delay of zero or less means 19:00 has passed today, so one day is added. For
            // example, at 20:30 the delay is -1.5 h, giving 24 h - 1.5 h = 22.5 h, which is 19:00
            // the next day.
            NotLoggedInWorker.schedule(this, delay > 0 ? delay : TimeUnit.DAYS.toMillis(1) + delay);
        }
    }

    /**
     * Both start methods re-check isLoggedIn, so Amr must already report the login when this is
     * called.
     */
    public void onSuccessLogin() {
        NotLoggedInWorker.cancel(this);
        startShoutoutAlarm();
        startRadarAlarm();
    }

    /**
     * Returns an absolute epoch time for the next h:m, keeping the current seconds and
     * milliseconds. If that time has already passed today, it moves a day ahead and runs the
     * callback. For example, at 13:10 with h=12, m=0, it gives 12:00 tomorrow. Log here is
     * com.misario.Log, so these calls print nothing.
     */
    private long configScheduleTime(int h, int m, Runnable onTimeAOut) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        if (c.getTimeInMillis() < System.currentTimeMillis()) {
            Log.e(TAG, "increase day because we of of time: " + onTimeAOut);
            c.add(Calendar.DAY_OF_MONTH, 1);
            if (onTimeAOut != null) onTimeAOut.run();
        }
        Log.e(TAG, "schedule alarm: " + DateFormat.getInstance().format(c.getTimeInMillis()));
        return c.getTimeInMillis();
    }

    /**
     * Only the hour and minute of the current time are replaced, so the seconds carry over and
     * cancel out. For example, at 10:15:20 with target 12:00, the result is 6,300,000 ms. Once the
     * time has passed, the result is negative and is never rolled to the next day here.
     */
    public Long getInitialDelay(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        return calendar.getTimeInMillis() - System.currentTimeMillis();
    }


    /**
     * WorkManager starts on first use with this configuration, as no initializer is merged in.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The default builder sets no custom worker factory or executor.
        return new Configuration.Builder().build();
    }
}
