/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry here serves and
 * no machine here reaches. It holds the documents of a JSON data file (see FirebaseFirestore) and
 * answers queries from them. Only the members the app calls exist.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String id;
    private final Map<String, Object> fields;

    DocumentReference(FirebaseFirestore firestore, String id, Map<String, Object> fields) {
        this.firestore = firestore;
        this.id = id;
        this.fields = fields;
    }

    /**
     * Completes on the main thread with the document, or with one that does not exist.
     */
    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        firestore.postToMainThread(() -> source.setResult(new DocumentSnapshot(id, fields)));
        return source.getTask();
    }
}
