/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry here serves and
 * no machine here reaches. It holds the documents of a JSON data file (see FirebaseFirestore) and
 * answers queries from them. Only the members the app calls exist.
 */
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, Map<String, Map<String, Object>> documents) {
        super(firestore, documents, new LinkedHashMap<>());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, documentPath, documents.get(documentPath));
    }
}
