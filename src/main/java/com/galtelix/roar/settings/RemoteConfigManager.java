/*
 * Wraps Firebase Remote Config and Firestore for remote settings and an instant-win check. The
 * constructor installs in-app defaults and subscribes to the push topic named by the currently
 * active config. fetchRemoteConfig refreshes the values and moves the subscription to the new
 * topic. checkForWin watches a Firestore document and turns on the instant-win flow when it names
 * the stored user id. Both callbacks run on a new single-thread executor created per call, not on
 * the main thread.
 */
package com.galtelix.roar.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.galtelix.roar.ui.urls.UserStageUtils;

import java.util.HashMap;
import java.util.concurrent.Executors;

public class RemoteConfigManager {

    private FirebaseRemoteConfig remoteConfig;
    private FirebaseFirestore firestore;

    public RemoteConfigManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // With developer mode off, the library applies its normal fetch throttling.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(settings);

        // Used until fetched values are activated: the scan threshold of 3, the links, the contact
        // email and subject, and the instant-win switch.
        HashMap<String, Object> defaultConfig = new HashMap<>();
        defaultConfig.put("number_scans_for_won_prize", 3);
        defaultConfig.put("powered_by_roar_link", "https://vendor.example");
        defaultConfig.put("sw_vodka_tos_link", "http://www.brand.example/#terms-of-use");
        defaultConfig.put("sw_vodka_pp_link", "http://www.brand.example/#privacy-policy");
        defaultConfig.put("sw_vodka_merch_link", "http://contest.example");
        defaultConfig.put("sw_vodka_signup_link", "http://signup.example/home");
        defaultConfig.put("sw_vodka_email_link", "winner@contest.example");
        // Stored as the string "true"; Remote Config's getBoolean parses it, so instant win is on
        // by default.
        defaultConfig.put("is_iw_activated", "true");
        defaultConfig.put("sw_vodka_email_subject", "Brand Instant Win");
        remoteConfig.setDefaults(defaultConfig);

        // There is no default for this key, so a subscription here depends on a value activated
        // earlier.
        final String channelId = remoteConfig.getString("push_notification_channel");

        if (!TextUtils.isEmpty(channelId))
            FirebaseMessaging.getInstance().subscribeToTopic(channelId);
    }

    public void fetchRemoteConfig() {
        // In seconds: values fetched less than an hour ago are served from the cache without a
        // network call.
        long cacheExpiration = 3600;
        remoteConfig.fetch(cacheExpiration)
                .addOnSuccessListener(Executors.newSingleThreadExecutor(), new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // move the topic subscription from the old channel to the newly fetched one
                        final String oldChannel = remoteConfig.getString("push_notification_channel");
                        if (!TextUtils.isEmpty(oldChannel))
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(oldChannel);
                        // Must sit between the two reads: before it getString returns the old
                        // active value, after it the fetched one. Example: old "news", new "promo"
                        // unsubscribes news and subscribes promo; an unchanged topic is
                        // unsubscribed and then subscribed again.
                        remoteConfig.activateFetched();
                        final String newChannel = remoteConfig.getString("push_notification_channel");
                        if (!TextUtils.isEmpty(newChannel))
                            FirebaseMessaging.getInstance().subscribeToTopic(newChannel);
                    }
                });
    }

    /**
     * Does nothing when is_iw_activated is false. The user id is read once here, so an id stored
     * later is not compared.
     */
    public void checkForWin(Context context) {
        firestore = FirebaseFirestore.getInstance();
        final String userId = PrefsHelper.getUserId(context);
        if (remoteConfig.getBoolean("is_iw_activated"))
            firestore.collection("winners")
                    .document("winner")
                    .addSnapshotListener(Executors.newSingleThreadExecutor(), new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@javax.annotation.Nullable DocumentSnapshot snapshot, @javax.annotation.Nullable FirebaseFirestoreException e) {
                            // A null snapshot comes with an error, and then nothing happens.
                            if (snapshot != null) {
                                String winnerId = (String) snapshot.get("user_id");
                                // The emptiness check keeps equals off a null winner id; a null
                                // stored user id never matches.
                                if (!TextUtils.isEmpty(winnerId) && winnerId.equals(userId)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("VALUE", userId);
                                    // The match is logged with the user id under VALUE before the
                                    // flow flag is set.
                                    FirebaseAnalytics.getInstance(context).logEvent("IW_RECEIVED", bundle);
                                    UserStageUtils.setIwFlow(true);
                                }
                            }
                        }
                    });
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }
}
