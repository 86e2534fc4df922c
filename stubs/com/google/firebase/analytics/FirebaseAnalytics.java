// Stand-in for Firebase Analytics (served only as a shell that needs a configured Google
// project): this install's analytics client. The app instance id is kept in the app's private
// preferences; logged events go to the debug log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseAnalytics {

    private static final String TAG = FirebaseAnalytics.class.getSimpleName();

    private final SharedPreferences prefs;

    private FirebaseAnalytics(Context context) {
        prefs = context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
    }

    public static FirebaseAnalytics getInstance(Context context) {
        final Context application = context.getApplicationContext();
        return FirebaseApp.getInstance(application)
                .get(FirebaseAnalytics.class, () -> new FirebaseAnalytics(application));
    }

    /**
     * A random id made on the install's first call and the same one on every later call.
     */
    public synchronized Task<String> getAppInstanceId() {
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).apply();
        }
        return Tasks.forResult(id);
    }

    public void logEvent(String name, Bundle params) {
        // Events only go to the debug log here, while Firebase Analytics queues them for upload.
        Log.d(TAG, "Logging event: " + name + " " + params);
    }

    /**
     * Logged as a "screen_view" event; the class is the activity's unless screenClassOverride
     * names one.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClassOverride != null
                ? screenClassOverride : activity.getClass().getSimpleName());
        logEvent("screen_view", params);
    }
}
