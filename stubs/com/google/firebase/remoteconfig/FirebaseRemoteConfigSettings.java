// Stand-in for Firebase Remote Config (not served): its client settings.
package com.google.firebase.remoteconfig;

/**
 * Developer mode lifts the real service's fetch throttling; the in-process backend has none, so
 * the setting has no effect.
 */
public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
