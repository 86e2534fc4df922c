// Stand-in for Firebase Remote Config (not served): this install's client of the in-process
// backend. The backend serves only what a run or test publishes with publish(Map); nothing until
// then.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Values are read from the activated fetch, else from the defaults, else as "". A fetch copies
 * the backend's values unless the last fetch is younger than the cache expiry; activateFetched
 * then makes them the active ones.
 */
public class FirebaseRemoteConfig {

    /**
     * Values that getBoolean reads as true, ignoring case; any other value is false.
     */
    private static final Pattern TRUE_VALUES = Pattern.compile("^(1|true|t|yes|y|on)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * What the backend serves, as the last publish left it.
     */
    private static volatile Map<String, String> published = Collections.emptyMap();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    /**
     * Held only in memory, so a new process starts from the defaults; Remote Config keeps
     * activated values on disk.
     */
    private Map<String, String> active = Collections.emptyMap();
    private long fetchedAtMillis;

    public static FirebaseRemoteConfig getInstance() {
        return FirebaseApp.getInstance().get(FirebaseRemoteConfig.class, FirebaseRemoteConfig::new);
    }

    /**
     * Stand-in hook for runs and tests: replaces what the backend serves to every install's next
     * fetch (values are kept as strings, as the real service keeps them).
     */
    public static void publish(Map<String, ?> values) {
        Map<String, String> copy = new HashMap<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            copy.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        published = Collections.unmodifiableMap(copy);
    }

    /**
     * Empty body, so the settings are dropped; Remote Config keeps them for its later fetches.
     */
    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /**
     * Replaces the defaults; each value is kept as its string form.
     */
    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * Copies the backend's values unless a fetch younger than cacheExpirationSeconds exists, in
     * which case that one is kept. Completes at once.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        if (fetched == null || now - fetchedAtMillis >= cacheExpirationSeconds * 1000) {
            fetched = new HashMap<>(published);
            fetchedAtMillis = now;
        }
        // Always succeeds at once; Remote Config's fetch completes later and can fail, for example
        // when throttled.
        return Tasks.forResult(null);
    }

    /**
     * False when there is no fetch or the last one is already active.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null || fetched == active) {
            return false;
        }
        active = fetched;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        return TRUE_VALUES.matcher(getString(key)).matches();
    }
}
