/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry here serves and
 * no machine here reaches. It holds the documents of a JSON data file (see FirebaseFirestore) and
 * answers queries from them. Only the members the app calls exist.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
