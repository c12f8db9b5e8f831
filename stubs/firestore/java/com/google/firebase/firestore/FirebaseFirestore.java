/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry here serves and
 * no machine here reaches. It holds the documents of a JSON data file (see FirebaseFirestore) and
 * answers queries from them. Only the members the app calls exist.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The database: collection -> document id -> fields, read once from the JSON file that the system
 * property "visorbox.firestore.data" names (no property: an empty database). A field written as
 * {"seconds": s, "nanoseconds": n} is a Timestamp, as Firestore holds lastEdited.
 */
public class FirebaseFirestore {
    public static final String DATA_FILE_PROPERTY = "visorbox.firestore.data";

    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore(System.getProperty(DATA_FILE_PROPERTY));
        }
        return instance;
    }

    private FirebaseFirestore(String dataFile) {
        if (dataFile == null || dataFile.isEmpty()) {
            return;
        }
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
            for (Iterator<String> names = data.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject documents = data.getJSONObject(name);
                Map<String, Map<String, Object>> collection = new LinkedHashMap<>();
                for (Iterator<String> ids = documents.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    collection.put(id, toMap(documents.getJSONObject(id)));
                }
                collections.put(name, collection);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Firestore data file " + dataFile + " unreadable", e);
        }
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() == 2 && object.has("seconds") && object.has("nanoseconds")) {
                return new Timestamp(object.getLong("seconds"), object.getInt("nanoseconds"));
            }
            return toMap(object);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public CollectionReference collection(String collectionPath) {
        Map<String, Map<String, Object>> documents = collections.get(collectionPath);
        return new CollectionReference(this, documents != null ? documents : new LinkedHashMap<>());
    }

    void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
