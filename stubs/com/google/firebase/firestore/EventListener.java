// Stand-in for Cloud Firestore (not served): the listener of snapshot updates.
package com.google.firebase.firestore;

public interface EventListener<T> {

    /**
     * Either value or error is null.
     */
    void onEvent(T value, FirebaseFirestoreException error);
}
