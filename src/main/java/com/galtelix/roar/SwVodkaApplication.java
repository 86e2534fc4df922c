/*
 * Sets up process-wide services when the app starts: vector drawable support, a third-party SDK
 * with a logging callback, remote config, the image loader and analytics. Remote config is created
 * before the user-id check because both paths of that check call checkForWin on it. With a stored
 * user id, checkForWin runs at once. Otherwise the Firebase app instance id is fetched
 * asynchronously and saved as the user id, and only then is checkForWin called.
 */
package com.galtelix.roar;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tornerix.androidsdk.aggregator.c;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.settings.RemoteConfigManager;

public class SwVodkaApplication extends MultiDexApplication {

    private static final String TAG = SwVodkaApplication.class.getSimpleName();

    private RemoteConfigManager remoteConfig;

    static {
        // Runs once when the class loads, so vector resources are enabled before any activity
        // inflates a layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Handed to the SDK initialisation in onCreate; its only action is logging the segment string
     * it receives.
     */
    private c kruxListener = new c() {
        @Override
        public void a(String kruxSegments) {
            Log.d(TAG, "Krux formatted segments: " + kruxSegments);
        }
    };

    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();

        // Initialize Krux
        com.tornerix.androidsdk.aggregator.b.a(this, "CONFIG_ID", kruxListener, false);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }

        initRemoteConfig();
        initImageLoader();

        // initial Firebase
        if (TextUtils.isEmpty(PrefsHelper.getUserId(this))) {
            // Reached only when no user id is stored. A failed fetch saves nothing, so the next
            // launch tries again.
            FirebaseAnalytics.getInstance(this).getAppInstanceId()
                    .addOnCompleteListener(task -> onAppIdComplete(task));

        } else {
            remoteConfig.checkForWin(getApplicationContext());
        }

    }

    /**
     * Completion handler for the app-instance-id task; it runs after onCreate has returned, when
     * remoteConfig is already set.
     */
    private void onAppIdComplete(Task task) {
        if (task.isSuccessful()) {
            String id = (String) task.getResult();
            Log.d(TAG, "success receive app id: " + id);
            PrefsHelper.setUserId(getApplicationContext(), id);
            remoteConfig.checkForWin(getApplicationContext());
        } else {
            Log.e(TAG, "fail receive app id: ", task.getException());
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
    }

    private void initRemoteConfig() {
        remoteConfig = new RemoteConfigManager();
        remoteConfig.fetchRemoteConfig();
    }

    /**
     * Delegates to the manager created in onCreate, so it must not be called before onCreate has
     * run.
     */
    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig.getRemoteConfig();
    }

    private void initImageLoader() {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .build();
        // Two loader threads per core, e.g. 4 cores give 8 threads; the memory cache below is 25 *
        // 1024 * 1024 = 26,214,400 bytes.
        builder.threadPoolSize(Runtime.getRuntime().availableProcessors() * 2);
        builder.threadPriority(Thread.MAX_PRIORITY);
        builder.memoryCacheSize(25 * 1024 * 1024); // 25 Mb
        // Keeps one decoded size per image in the memory cache instead of several.
        builder.denyCacheImageMultipleSizesInMemory();
        builder.defaultDisplayImageOptions(defaultOptions);
        ImageLoader.getInstance().init(builder.build());

        // Analytics setup runs here, after the image loader is initialised, and not in onCreate
        // directly.
        AnalyticsTracker.init(getApplicationContext());
    }

}
