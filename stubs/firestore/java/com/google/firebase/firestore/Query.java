/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry here serves and
 * no machine here reaches. It holds the documents of a JSON data file (see FirebaseFirestore) and
 * answers queries from them. Only the members the app calls exist.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Documents of one collection whose fields equal every whereEqualTo value.
 */
public class Query {
    final FirebaseFirestore firestore;
    final Map<String, Map<String, Object>> documents;
    private final Map<String, Object> conditions;

    Query(FirebaseFirestore firestore, Map<String, Map<String, Object>> documents, Map<String, Object> conditions) {
        this.firestore = firestore;
        this.documents = documents;
        this.conditions = conditions;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> moreConditions = new LinkedHashMap<>(conditions);
        moreConditions.put(field, value);
        return new Query(firestore, documents, moreConditions);
    }

    /**
     * Delivers, on the main thread, one snapshot whose changes are the matching documents.
     */
    public void addSnapshotListener(EventListener<QuerySnapshot> listener) {
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            if (matches(document.getValue())) {
                changes.add(new DocumentChange(new QueryDocumentSnapshot(document.getKey(), document.getValue())));
            }
        }
        QuerySnapshot snapshot = new QuerySnapshot(changes);
        firestore.postToMainThread(() -> listener.onEvent(snapshot, null));
    }

    private boolean matches(Map<String, Object> fields) {
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            if (!fields.containsKey(condition.getKey()) || !Objects.equals(fields.get(condition.getKey()), condition.getValue())) {
                return false;
            }
        }
        return true;
    }
}
