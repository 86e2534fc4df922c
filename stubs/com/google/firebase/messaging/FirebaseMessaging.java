// Stand-in for Firebase Cloud Messaging (served only as a shell that needs a configured Google
// project): this install's topic subscriptions, kept in memory for runs and tests to read.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class FirebaseMessaging {

    private static final String TAG = FirebaseMessaging.class.getSimpleName();

    private final Set<String> topics = new ConcurrentSkipListSet<>();

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class, FirebaseMessaging::new);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        Log.d(TAG, "Subscribed to topic: " + topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.d(TAG, "Unsubscribed from topic: " + topic);
        return Tasks.forResult(null);
    }

    /**
     * Stand-in hook for runs and tests: the topics this install is subscribed to.
     */
    public Set<String> getSubscribedTopics() {
        return new TreeSet<>(topics);
    }
}
