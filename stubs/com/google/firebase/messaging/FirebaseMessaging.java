// Stand-in for Firebase Cloud Messaging (served only as a shell that needs a configured Google
// project): this install's topic subscriptions, which only reach the debug log.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseMessaging {

    private static final String TAG = FirebaseMessaging.class.getSimpleName();

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class, FirebaseMessaging::new);
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Accepts any topic name; Firebase Cloud Messaging rejects a name outside its allowed
        // characters with IllegalArgumentException.
        Log.d(TAG, "Subscribed to topic: " + topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Log.d(TAG, "Unsubscribed from topic: " + topic);
        return Tasks.forResult(null);
    }
}
