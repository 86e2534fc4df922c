// Stand-in for Cloud Firestore (not served): the in-process backend's documents, shared by every
// client in the process, and the live listeners on them. Runs and tests write through the real
// API's name, document(..).set(Map).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A listener gets the document's current snapshot on its executor when it is added, and a new
 * one after each write of that document.
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /**
     * Document data by path, e.g. "winners/winner"; a path with no entry is a missing document.
     */
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final Map<String, List<Listening>> listeners = new HashMap<>();

    /**
     * Ignores FirebaseApp here; Firestore's getInstance binds to the default app and throws if
     * that app is not initialized.
     */
    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized void listen(String path, Executor executor, EventListener<DocumentSnapshot> listener) {
        Listening listening = new Listening(executor, listener);
        List<Listening> pathListeners = listeners.get(path);
        if (pathListeners == null) {
            pathListeners = new ArrayList<>();
            listeners.put(path, pathListeners);
        }
        pathListeners.add(listening);
        listening.deliver(new DocumentSnapshot(documents.get(path)));
    }

    /**
     * Replaces the document's data, as set(Map) does.
     */
    synchronized void write(String path, Map<String, ?> data) {
        Map<String, Object> copy = new HashMap<>(data);
        documents.put(path, copy);
        List<Listening> pathListeners = listeners.get(path);
        if (pathListeners != null) {
            for (Listening listening : pathListeners) {
                listening.deliver(new DocumentSnapshot(copy));
            }
        }
    }

    private static class Listening {

        private final Executor executor;
        private final EventListener<DocumentSnapshot> listener;

        Listening(Executor executor, EventListener<DocumentSnapshot> listener) {
            this.executor = executor;
            this.listener = listener;
        }

        void deliver(final DocumentSnapshot snapshot) {
            executor.execute(() -> listener.onEvent(snapshot, null));
        }
    }
}
