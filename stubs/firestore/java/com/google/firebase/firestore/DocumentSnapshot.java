/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry here serves and
 * no machine here reaches. It holds the documents of a JSON data file (see FirebaseFirestore) and
 * answers queries from them. Only the members the app calls exist.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /**
     * Null for a document that does not exist.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getString(String field) {
        Object value = data != null ? data.get(field) : null;
        return value instanceof String ? (String) value : null;
    }
}
