// Stand-in for Cloud Firestore (not served): a document of the in-process backend.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.Executor;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /**
     * The current snapshot comes on executor at once, and again after each write.
     */
    public void addSnapshotListener(Executor executor, EventListener<DocumentSnapshot> listener) {
        firestore.listen(path, executor, listener);
    }

    /**
     * Replaces the document's fields with data; listeners get the new snapshot.
     */
    public Task<Void> set(Map<String, ?> data) {
        firestore.write(path, data);
        // Completes at once, unlike Firestore, whose task completes when the backend commits the
        // write.
        return Tasks.forResult(null);
    }
}
