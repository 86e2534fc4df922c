// Stand-in for Cloud Firestore (not served): one read of a document's fields.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    /**
     * Null for a missing document.
     */
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Null when the field or the document is missing.
     */
    public Object get(String field) {
        return data != null ? data.get(field) : null;
    }
}
