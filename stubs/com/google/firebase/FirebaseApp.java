// Stand-in for the Firebase app handle (Firebase is not served): one per running application,
// holding that install's clients of the in-process backend.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The real one is set up with the application's context before Application.onCreate; this one
 * finds the running application itself, so each application run gets its own clients (fetched
 * config, topics, analytics) while the backend's data stays shared in the process.
 */
public class FirebaseApp {

    /**
     * Makes one client for an app.
     */
    public interface Factory<T> {
        T create();
    }

    private static final Map<Context, FirebaseApp> apps = new WeakHashMap<>();

    private final Map<Class<?>, Object> components = new HashMap<>();

    /**
     * The app of the running application, or one for the whole process when none runs.
     */
    public static FirebaseApp getInstance() {
        // An app is made here when none exists, unlike Firebase, where getInstance() throws
        // IllegalStateException before initializeApp.
        return getInstance(currentApplication());
    }

    /**
     * The app of the application that context belongs to.
     */
    public static synchronized FirebaseApp getInstance(Context context) {
        Context application = context != null ? context.getApplicationContext() : null;
        FirebaseApp app = apps.get(application);
        if (app == null) {
            app = new FirebaseApp();
            apps.put(application, app);
        }
        return app;
    }

    /**
     * This app's client of the given type, made by factory on first use.
     */
    public synchronized <T> T get(Class<T> type, Factory<T> factory) {
        Object component = components.get(type);
        if (component == null) {
            component = factory.create();
            components.put(type, component);
        }
        return type.cast(component);
    }

    /**
     * ActivityThread.currentApplication() is not in the public SDK, so it is looked up by name.
     */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
