/*
 * Keeps one process-wide in-memory cache of public organisations, their points and box hardware,
 * filled by Firestore snapshot listeners. A SQLite table of JSON rows is read when memory has
 * nothing, and the cache also tracks which VisorBoxes were sighted recently. The constructor
 * registers the organisation listener, and queryPointListForOrganisation registers the point and
 * box listeners once per organisation id. Snapshot changes are parsed on a fresh background
 * thread, and the registered DataCacheListener is then told on the main thread. setVisorBoxInRange
 * is called per sighting and resolves and announces points, while cleanupVisorBoxesInRange drops
 * stale sightings and unclaimed points that are out of range.
 */
package com.renvera.visorbox.detector.android.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.renvera.visorbox.detector.android.point.Organisation;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.util.Helper;
import com.renvera.visorbox.detector.android.util.LibraryInstance;
import com.renvera.visorbox.detector.android.visorbox.BoxHardware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A singleton reached through getInstance. The private constructor reads the library context from
 * LibraryInstance, opens the database and starts listening, all on the thread of the first call.
 */
public class DataCache {

    /**
     * A sighting whose lastSeen is more than this many milliseconds (20 s) old is removed by
     * cleanupVisorBoxesInRange.
     */
    private static final long VISORBOX_VISIBILITY_TIME = 20000;

    /**
     * volatile so that the unsynchronized null check in getInstance sees the fully constructed
     * instance written by getInstanceSynchronized.
     */
    private static volatile DataCache dataCacheInstance;

    private SQLiteHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Maps each organisation to its points. addPointObject replaces a list as a whole with put
     * instead of changing it in place, because getPointList hands out copies.
     */
    private Map<Organisation, ArrayList<Point>> organisationAndPointList;
    /**
     * Holds the organisation ids whose point and box listeners are registered, so that duplicate
     * snapshot listeners are not attached. It is only read or changed inside the synchronized
     * queryPointListForOrganisation, and ids are never removed.
     */
    private List<String> firebasePointListQueryListenerForOrganisationsAlreadyRegistered;
    /**
     * Holds box hardware by id, filled by the boxes snapshot listener. getBoxHardwareObject checks
     * it before SQLite.
     */
    private Map<String, BoxHardware> firebaseBoxHardware;
    /* key: VisorBox MAC address */
    private Map<String, JSONObject> mapVisorBoxMustReadHeaderAndBodySeparately;
    /* key: VisorBox id */
    private Map<String, VisorBoxInRangeInformation> visorBoxesInRange;
    /**
     * Holds the points already passed to onPointInRange. Nothing removes entries, so each equal
     * point is announced at most once for the life of the instance.
     */
    private List<Point> announcedPointList;

    /**
     * A main-thread handler plus one reusable runnable, used for debouncing. removeCallbacks can
     * only cancel a pending post because the same Runnable instance is posted each time.
     */
    private Handler onCacheUpdatedOnVisorBoxInRangeHandler;
    private Runnable onCacheUpdatedOnVisorBoxInRangeRunnable;

    /**
     * onPointInRange fires for each newly announced point, and onCacheUpdated fires whenever lists
     * may have changed. Snapshot and debounced notifications arrive on the main thread, while
     * requestOnCacheUpdated, cleanup and onPointInRange run on the caller's thread.
     */
    public interface DataCacheListener{
        void onPointInRange(Point point);
        void onCacheUpdated();
    }

    /**
     * Thrown by setVisorBoxInRange when a sighted box's point is found neither in the unclaimed
     * list nor in a usable SQLite row.
     */
    public class PointMissingException extends Exception{

    }
    private FirebaseFirestore firebaseDb = null;
    private DataCacheListener dataCacheListener = null;
    private boolean firebaseCacheInitialized = false;

    /**
     * Lazy initialisation with a double check. Once the instance exists, the fast path skips
     * locking, and only early callers enter the synchronized method, which checks again.
     */
    public static DataCache getInstance(){
        if(DataCache.dataCacheInstance == null){
            DataCache.dataCacheInstance = DataCache.getInstanceSynchronized();
        }
        return DataCache.dataCacheInstance;
    }

    private synchronized static DataCache getInstanceSynchronized(){
        if(DataCache.dataCacheInstance == null){
            DataCache.dataCacheInstance = new DataCache();
        }
        return DataCache.dataCacheInstance;
    }

    private DataCache(){
        this.mapVisorBoxMustReadHeaderAndBodySeparately = new ConcurrentHashMap<>();
        // Bound to the main looper, so the debounced onCacheUpdated always runs on the UI thread,
        // whichever thread calls setVisorBoxInRange.
        this.onCacheUpdatedOnVisorBoxInRangeHandler = new Handler(Looper.getMainLooper());
        this.onCacheUpdatedOnVisorBoxInRangeRunnable = new Runnable() {
            @Override
            public void run() {
                if(dataCacheListener != null) {
                    dataCacheListener.onCacheUpdated();
                }
            }
        };
        this.firebaseDb = FirebaseFirestore.getInstance();

        // Opening the helper creates or upgrades the SQLite file synchronously on the constructing
        // thread, through SQLiteHelper's onCreate and onUpgrade.
        this.dbHelper = new SQLiteHelper(LibraryInstance.getLibraryContext());
        this.database = this.dbHelper.getWritableDatabase();

        this.organisationAndPointList = new ConcurrentHashMap<Organisation, ArrayList<Point>>();
        this.firebasePointListQueryListenerForOrganisationsAlreadyRegistered = new ArrayList<String>();
        this.firebaseBoxHardware = new ConcurrentHashMap<>();
        this.visorBoxesInRange = new ConcurrentHashMap<>();
        this.announcedPointList = new ArrayList<>();


        // Firestore calls this on the main thread. Parsing is moved to a new thread, and the
        // notification is then posted back to the main looper.
        EventListener organisationListener = new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(final QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
                Timber.d("get organisations from firebase");
                if (e != null) {
                    Timber.e("Query organisations failed: %1$s", e);
                    return;
                }
                Executors.newSingleThreadExecutor().execute(() -> {
                    // Every change type, removals included, is passed to addOrganisation. That
                    // method only inserts keys that are not yet present and never removes any.
                    for (DocumentChange documentChange : querySnapshot.getDocumentChanges()) {
                        DataCache.this.addOrganisation(documentChange.getDocument().getId(), DataCache.documentDataToJson(documentChange.getDocument()));
                    }
                    Timber.d("%1$d organisations added.", DataCache.this.organisationAndPointList.keySet().size());
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if(DataCache.this.dataCacheListener != null) {
                            DataCache.this.dataCacheListener.onCacheUpdated();
                        }
                    });
                });
            }
        };

        this.firebaseDb.collection("organizations")
                .whereEqualTo("isPublic", true)
                .addSnapshotListener(organisationListener);
    }

    /**
     * Registers two live Firestore listeners, at most once per organisation id: one for public
     * points with that organizationID and one for boxes with that organizationID. The method is
     * synchronized, so the contains-then-add check on the registration list is atomic. It is
     * called from setVisorBoxInRange's completion callback.
     */
    public synchronized void queryPointListForOrganisation(final String organisationId){
        if (Organisation.unclaimedPoints().getId().equals(organisationId)){
            /* the unclaimed points organisation is not queried */
            return;
        }
        if(this.firebasePointListQueryListenerForOrganisationsAlreadyRegistered.contains(organisationId)){
            return;
        }
        // The id is recorded before the listeners are attached. Every later call for the same id
        // therefore returns early, and the listeners stay for the life of the process.
        this.firebasePointListQueryListenerForOrganisationsAlreadyRegistered.add(organisationId);

        EventListener pointListener = new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
                Timber.d("get points from firebase for organisation %1$s", organisationId);
                if (e != null) {
                    Timber.e("Query points failed: %1$s", e);
                    return;
                }
                Executors.newSingleThreadExecutor().execute(() -> {
                    int pointCount = 0;
                    for (DocumentChange documentChange : querySnapshot.getDocumentChanges()) {
                        // false keeps snapshot points in memory only, without writing the
                        // point_cache table. pointCount counts only points that parsed
                        // successfully.
                        boolean pointAdded = DataCache.this.addPointObject(documentChange.getDocument().getId(), DataCache.documentDataToJson(documentChange.getDocument()), false);
                        if(pointAdded){
                            pointCount++;
                        }
                    }
                    Timber.d("%1$d points added for organisation %2$s", pointCount, organisationId);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if(DataCache.this.dataCacheListener != null) {
                            DataCache.this.dataCacheListener.onCacheUpdated();
                        }
                    });
                });
            }
        };
        this.firebaseDb.collection("points")
                .whereEqualTo("isPublic", true)
                .whereEqualTo("organizationID", organisationId)
                .addSnapshotListener(pointListener);

        EventListener boxListener = new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
                Timber.d("get boxes from firebase for organisation %1$s", organisationId);
                if (e != null) {
                    Timber.e("Query boxes failed: %1$s", e);
                    return;
                }
                Executors.newSingleThreadExecutor().execute(() -> {
                    int boxHardwareCount = 0;
                    for (DocumentChange documentChange : querySnapshot.getDocumentChanges()) {
                        // As with points, box hardware from snapshots is kept in memory only. A
                        // later change for the same id replaces the earlier entry.
                        boolean addedBoxHardware = DataCache.this.addBoxHardwareObject(documentChange.getDocument().getId(), DataCache.documentDataToJson(documentChange.getDocument()), false);
                        if(addedBoxHardware){
                            boxHardwareCount++;
                        }
                    }
                    Timber.d("%1$d boxes added for organisation %2$s", boxHardwareCount, organisationId);
                    new Handler(Looper.getMainLooper()).post(() -> {
                    });
                });
            }
        };
        this.firebaseDb.collection("boxes")
                .whereEqualTo("organizationID", organisationId)
                .addSnapshotListener(boxListener);
    }

    /**
     * Copies the document fields into JSON and replaces the Firestore Timestamp under lastEdited
     * with epoch milliseconds, the form getFromLocalDatabase compares with currentTimeMillis. For
     * example, 1200 seconds becomes 1200000.
     */
    private static JSONObject documentDataToJson(QueryDocumentSnapshot document) {
        JSONObject json = new JSONObject(document.getData());

        Timestamp lastEditedTimestamp = (Timestamp) document.getData().get("lastEdited");
        // If the field is absent, the cast yields null and getSeconds throws NullPointerException,
        // caught below, so the JSON has no lastEdited key. A row stored from such JSON later fails
        // getLong in getFromLocalDatabase and is deleted.
        try {
            json.put("lastEdited", lastEditedTimestamp.getSeconds() * 1000L);
        } catch (JSONException | NullPointerException e) {
            // no usable lastEdited timestamp, keep the data as it is
        }

        return json;
    }

    /**
     * Only one listener is held. A later call replaces the earlier one, and passing null silences
     * all notifications.
     */
    public void listenForEvents(DataCacheListener dataCacheListener){
        this.dataCacheListener = dataCacheListener;
    }

    /**
     * Notifies at once on the calling thread, bypassing the 2 s debounce.
     */
    public void requestOnCacheUpdated(){
        if(this.dataCacheListener != null){
            this.dataCacheListener.onCacheUpdated();
        }
    }

    /**
     * Returns a sorted copy of the organisations, using Organisation's natural order. The
     * unclaimed points organisation is left out while its point list is empty.
     */
    public ArrayList<Organisation> getOrganisationList(){
        synchronized (this.organisationAndPointList){
            Organisation unclaimedPoints = Organisation.unclaimedPoints();
            return this.organisationAndPointList.keySet().stream()
                    .filter(organisation -> {
                        if(organisation.equals(unclaimedPoints) && unclaimedPoints.getPointList().isEmpty()){
                            /* ignore unclaimed points organisation, if no points inside */
                            return false;
                        }else{
                            return true;
                        }
                    })
                    .sorted()
                    .collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * The document id is written into the JSON so Organisation reads it along with the fields. An
     * organisation equal to an existing key leaves that entry and its points untouched. Returns
     * false only when Organisation cannot parse the JSON.
     */
    public boolean addOrganisation(String organisationId, JSONObject organisationJson){
        Timber.d("organisation: %1$s", organisationJson.toString());
        try {
            organisationJson.put("id", organisationId);
        } catch (JSONException e) {
            // ignore
        }

        Organisation organisation = null;
        try{
            organisation = new Organisation(organisationJson);
        } catch (JSONException e) {
            Timber.e("Can't parse organisation: %1$s", e);
            return false;
        }

        if(!this.organisationAndPointList.containsKey(organisation)){
            this.organisationAndPointList.put(organisation, new ArrayList<Point>());
        }

        return true;
    }

    /**
     * As a side effect, creates an empty entry for an unknown organisation. It then returns a
     * sorted copy, so callers may change the result without touching the cache.
     */
    public ArrayList<Point> getPointList(Organisation organisation){
        if(!this.organisationAndPointList.containsKey(organisation)){
            this.organisationAndPointList.put(organisation, new ArrayList<Point>());
        }

        synchronized (this.organisationAndPointList) {
            return this.organisationAndPointList.get(organisation).stream().sorted().collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * Parses the point with its document id and adds it to memory through addPointObject(Point).
     * When asked, it also stores the JSON in point_cache. Returns false on a parse failure or a
     * failed insert, and true otherwise.
     */
    public boolean addPointObject(String pointId, JSONObject boxJsonObject, boolean addToLocalDatabase){
        try {
            boxJsonObject.put("id", pointId);
        } catch (JSONException e) {
            // ignore
        }

        Point point = null;
        try {
            point = new Point(boxJsonObject);
        }catch(JSONException e){
            Timber.e("Can't parse point: %1$s", e);
            return false;
        }

        this.addPointObject(point);

        if(addToLocalDatabase) {
            return this.addToLocalDatabase(SQLiteHelper.TABLE_POINT_CACHE, pointId, boxJsonObject);
        }else{
            return true;
        }
    }

    /**
     * getPointList hands out a copy, so the updated copy must be put back into the map. A point
     * equal to one already listed is not added again. Synchronized, so two threads adding to the
     * same organisation do not put back copies that lack each other's point.
     */
    public synchronized void addPointObject(Point point){
        ArrayList<Point> pointList = this.getPointList(point.getOrganisation());
        if (!pointList.contains(point)) {
            pointList.add(point);
        }
        this.organisationAndPointList.put(point.getOrganisation(), pointList);
    }

    /**
     * Looks first in the in-memory map, then in the SQLite box_hardware_cache row, then falls back
     * to BoxHardware.fallback(id). A row that is outdated or does not parse is deleted, so the
     * next lookup skips it, and the fallback is returned in those cases.
     */
    public BoxHardware getBoxHardwareObject(String boxHardwareId){
        if(this.firebaseBoxHardware.containsKey(boxHardwareId)){
            return this.firebaseBoxHardware.get(boxHardwareId);
        }else{
            try {
                JSONObject jsonObject = this.getFromLocalDatabase(SQLiteHelper.TABLE_BOX_HARDWARE_CACHE, boxHardwareId);
                return new BoxHardware(jsonObject);
            }catch (IllegalArgumentException e){
                /* outdated data, so delete it from cache */
                this.removeFromLocalDatabase(SQLiteHelper.TABLE_BOX_HARDWARE_CACHE, boxHardwareId);
            }catch (JSONException e){
                this.removeFromLocalDatabase(SQLiteHelper.TABLE_BOX_HARDWARE_CACHE, boxHardwareId);
            }catch (NullPointerException e){
                //ignore
            }
            return BoxHardware.fallback(boxHardwareId);
        }
    }

    public boolean addBoxHardwareObject(String boxHardwareId, JSONObject boxHardwareJsonObject, boolean addToLocalDatabase){
        try {
            boxHardwareJsonObject.put("id", boxHardwareId);
        } catch (JSONException e) {
            // ignore
        }

        try {
            this.firebaseBoxHardware.put(boxHardwareId, new BoxHardware(boxHardwareJsonObject));
        }catch (JSONException e){
            Timber.e("Can't add box hardware to firebase cache: %1$s", e);
            return false;
        }

        if(addToLocalDatabase) {
            return this.addToLocalDatabase(SQLiteHelper.TABLE_BOX_HARDWARE_CACHE, boxHardwareId, boxHardwareJsonObject);
        }else{
            return true;
        }
    }

    /* throws IllegalArgumentException when outdated */
    private JSONObject getFromLocalDatabase(String table, String id) throws IllegalArgumentException, JSONException{
        Cursor cursor = this.database.query(table, SQLiteHelper.TABLE_CACHE_ALL_COLUMNS,
                String.format("%1$s = ?", SQLiteHelper.CACHE_ID),
                new String[] { id }, null, null, null);

        JSONObject cachedValue = null;
        try {
            if(cursor.getCount() > 0){
                cursor.moveToFirst();

                String stringifiedJsonObject = cursor.getString(cursor.getColumnIndexOrThrow(SQLiteHelper.CACHE_DATA));
                cachedValue = new JSONObject(stringifiedJsonObject);

                long lastEdited = cachedValue.getLong("lastEdited");
                // 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic (the limit is
                // about 2.1 billion) before widening to long.
                if(System.currentTimeMillis() - lastEdited > 24 * 60 * 60 * 1000){
                    throw new IllegalArgumentException("outdated");
                }
            }
        } finally {
            // finally closes the cursor even when the outdated or parse exception propagates to
            // the caller.
            cursor.close();
        }

        return cachedValue;
    }

    private boolean addToLocalDatabase(String table, String id, JSONObject jsonObject){
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.CACHE_ID, id);
        values.put(SQLiteHelper.CACHE_DATA, jsonObject.toString());

        // CONFLICT_REPLACE turns a second write for the same id, the primary key, into an
        // overwrite. insertWithOnConflict returns -1 on failure, which becomes false.
        return this.database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    private void removeFromLocalDatabase(String table, String id){
        this.database.delete(table, SQLiteHelper.CACHE_ID + " = ?", new String[]{id});
    }

    public boolean hasVisorBoxMustReadHeaderAndBodySeparately(String visorBoxAddress){
        // Only checks for presence; unlike pop, it leaves the stored header in place.
        return this.mapVisorBoxMustReadHeaderAndBodySeparately.containsKey(visorBoxAddress);
    }

    public void addVisorBoxMustReadHeaderAndBodySeparately(String visorBoxAddress, JSONObject headerOnlyJson){
        // A null header is ignored, so has stays false for that address, while a non-null header
        // overwrites any earlier entry.
        if(headerOnlyJson != null){
            this.mapVisorBoxMustReadHeaderAndBodySeparately.put(visorBoxAddress, headerOnlyJson);
        }
    }

    /**
     * Removing hands the stored header out once; returns null if there is none.
     */
    public JSONObject popVisorBoxMustReadHeaderAndBodySeparately(String visorBoxAddress){
        return this.mapVisorBoxMustReadHeaderAndBodySeparately.remove(visorBoxAddress);
    }

    /**
     * Returns null for an id not currently tracked, for example one never sighted or one dropped
     * by cleanup after 20 s.
     */
    public VisorBoxInRangeInformation getInformationAboutVisorBoxInRange(String id){
        if(this.visorBoxesInRange.containsKey(id)){
            return this.visorBoxesInRange.get(id);
        }else {
            return null;
        }
    }

    /**
     * Refreshes the in-range record for the sighted id, keeping firstSeen and triedToQueryFirebase
     * from the previous record, and then resolves the point. It looks in memory first. Offline it
     * reads SQLite. Online it fetches the point document once to start the organisation's
     * listeners, and falls back to SQLite only after 8 s without a point.
     */
    public synchronized void setVisorBoxInRange(String id, String macAddress, int rssi) throws PointMissingException {
        VisorBoxInRangeInformation informationAboutVisorBoxInRange = this.getInformationAboutVisorBoxInRange(id);

        VisorBoxInRangeInformation visorBoxInRangeInformation = new VisorBoxInRangeInformation();
        visorBoxInRangeInformation.macAddress = macAddress;
        visorBoxInRangeInformation.rssi = rssi;
        // Keeping firstSeen across sightings is what times the 8 s wait below. For example, first
        // seen at t=0 and seen again at t=9000 ms without a point gives 9000 > 8000, so SQLite is
        // used.
        visorBoxInRangeInformation.firstSeen = informationAboutVisorBoxInRange != null ? informationAboutVisorBoxInRange.firstSeen : System.currentTimeMillis();
        visorBoxInRangeInformation.lastSeen = System.currentTimeMillis();
        visorBoxInRangeInformation.triedToQueryFirebase = informationAboutVisorBoxInRange != null? informationAboutVisorBoxInRange.triedToQueryFirebase : false;

        this.visorBoxesInRange.put(id, visorBoxInRangeInformation);

        /* look up the point in the firebase cache, unclaimed points organisation excluded */
        Point point = this.queryLocalFirebaseCacheForPointExceptInUnclaimedPointsOrganisation(id);
        boolean requestOnCacheUpdated = false;

        if(point == null){
            if(!Helper.isInternetAvailable()){
                point = this.queryLocalSqliteCacheForPointAndAddItIfSuccessfulOrThrowException(id);
            }else{
                // Only the first online sighting in a visibility period fetches the document. The
                // result arrives asynchronously, so this call returns without a point, and a later
                // sighting finds the point in memory once the organisation's point listener has
                // filled it.
                if(!visorBoxInRangeInformation.triedToQueryFirebase){
                    Timber.d("try to get document for point id %1$s", id);
                    visorBoxInRangeInformation.triedToQueryFirebase = true;
                    this.visorBoxesInRange.put(id, visorBoxInRangeInformation);

                    this.firebaseDb.collection("points")
                            .document(id).get()
                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(Task<DocumentSnapshot> task) {
                                    Timber.d("onComplete: %1$s, successful=%2$s", id, task.isSuccessful());
                                    if (task.isSuccessful()) {
                                        DocumentSnapshot document = task.getResult();
                                        if (document.exists()) {
                                            Timber.d("getPointList for %1$s", id);
                                            String organisationId = document.getString("organizationID");
                                            // The document is used only to learn its organisation.
                                            // The point itself enters memory through that
                                            // organisation's point listener, which also requires
                                            // isPublic.
                                            DataCache.this.queryPointListForOrganisation(organisationId);
                                        }
                                    }
                                }
                            });
                    return;
                }else if(System.currentTimeMillis() - informationAboutVisorBoxInRange.firstSeen > 8000){
                    point = this.queryLocalSqliteCacheForPointAndAddItIfSuccessfulOrThrowException(id);
                }else{
                    // Still within 8 s of the first sighting, so it waits for the Firestore
                    // listeners instead of using the SQLite row.
                    return;
                }
            }
        }else{
            // This is the first sighting of a box whose point is already in memory, so the list is
            // refreshed to show it in range.
            if(informationAboutVisorBoxInRange == null){
                requestOnCacheUpdated = true;
            }
            Organisation unclaimedPointsOrganisation = Organisation.unclaimedPoints();
            ArrayList<Point> unclaimedPoints = unclaimedPointsOrganisation.getPointList();
            // The point is now found in a real organisation, so it is taken out of the unclaimed
            // list. The unclaimed organisation is dropped from the map when that list becomes
            // empty.
            if (unclaimedPoints.contains(point)) {
                unclaimedPoints.remove(point);
                requestOnCacheUpdated = true;

                Timber.d("cleaned up properly found point from unclaimed points: %1$s", point);
                if (unclaimedPoints.isEmpty()) {
                    this.organisationAndPointList.remove(unclaimedPointsOrganisation);
                } else {
                    this.organisationAndPointList.put(unclaimedPointsOrganisation, unclaimedPoints);
                }
            }
        }

        /* inform dataCacheListener */
        if(this.dataCacheListener != null){
            // announcedPointList is only checked and changed while a listener is registered, so a
            // point sighted before listenForEvents is announced on a later sighting.
            if(point != null && !this.announcedPointList.contains(point)){
                this.announcedPointList.add(point);
                requestOnCacheUpdated = true;
                this.dataCacheListener.onPointInRange(point);
            }

            if(requestOnCacheUpdated){
                this.requestOnCacheUpdatedDebounced();
            }
        }
    }

    /**
     * Cancels any pending post and schedules a new one 2000 ms ahead, so a burst of requests
     * produces one onCacheUpdated. For example, requests at t=0, 500 and 1500 ms give a single
     * callback at about 3500 ms.
     */
    private void requestOnCacheUpdatedDebounced(){
        this.onCacheUpdatedOnVisorBoxInRangeHandler.removeCallbacks(this.onCacheUpdatedOnVisorBoxInRangeRunnable);
        this.onCacheUpdatedOnVisorBoxInRangeHandler.postDelayed(this.onCacheUpdatedOnVisorBoxInRangeRunnable, 2000);
    }

    /**
     * Scans the lists of every organisation except the unclaimed one and returns the first point
     * whose id matches, or null.
     */
    private Point queryLocalFirebaseCacheForPointExceptInUnclaimedPointsOrganisation(String pointId){
        for(Map.Entry<Organisation, ArrayList<Point>> organisationArrayListEntry: this.organisationAndPointList.entrySet()){
            if(organisationArrayListEntry.getKey().isSpecialOrganisationUnclaimedPoints()){
                continue;
            }
            for(Point point: organisationArrayListEntry.getValue()){
                if(point.getId().equals(pointId)){
                    return point;
                }
            }
        }
        return null;
    }

    /**
     * Looks in the unclaimed points list first, returning a match without reading SQLite or
     * changing memory. Otherwise it reads point_cache, deletes a row that is outdated or does not
     * parse, and throws PointMissingException when no point results.
     */
    private Point queryLocalSqliteCacheForPointAndAddItIfSuccessfulOrThrowException(String pointId) throws PointMissingException {
        Organisation unclaimedPoints = Organisation.unclaimedPoints();
        for(Point point: unclaimedPoints.getPointList()){
            if(point.getId().equals(pointId)){
                return point;
            }
        }

        Point point;
        try {
            JSONObject jsonObject = this.getFromLocalDatabase(SQLiteHelper.TABLE_POINT_CACHE, pointId);
            point = new Point(jsonObject);
        }catch (IllegalArgumentException e){
            /* outdated data, so delete it from cache */
            this.removeFromLocalDatabase(SQLiteHelper.TABLE_POINT_CACHE, pointId);
            point = null;
        }catch (JSONException e){
            this.removeFromLocalDatabase(SQLiteHelper.TABLE_POINT_CACHE, pointId);
            point = null;
        }catch (NullPointerException e){
            point = null;
        }
        if(point == null){
            throw new PointMissingException();
        }
        this.addPointObject(point);
        // Memory holds the point anew, as when it comes back into range after the cleanup dropped
        // it, so one list update is requested. Later sightings find it in memory and request none.
        this.requestOnCacheUpdatedDebounced();
        return point;
    }

    /**
     * Drops sightings not refreshed for more than 20 s and unclaimed points whose isInRange is
     * false, then notifies the listener on the calling thread if either changed. A returning box
     * whose record was dropped starts with a new firstSeen and a cleared triedToQueryFirebase.
     */
    public void cleanupVisorBoxesInRange(){
        boolean updateCacheNeeded = false;
        boolean unclaimedPointsChanged = false;

        /* cleanup visorboxesinrange map */
        Iterator<Map.Entry<String, VisorBoxInRangeInformation>> iterator = this.visorBoxesInRange.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, VisorBoxInRangeInformation> entry = iterator.next();
            // For example, a lastSeen 25,000 ms ago exceeds 20,000 and is removed, while one
            // 15,000 ms ago is kept.
            if (System.currentTimeMillis() - entry.getValue().lastSeen > VISORBOX_VISIBILITY_TIME) {
                iterator.remove();
                updateCacheNeeded = true;
            }
        }

        /* cleanup unclaimedpoints list */
        Organisation unclaimedPointsOrganisation = Organisation.unclaimedPoints();
        ArrayList<Point> unclaimedPoints = unclaimedPointsOrganisation.getPointList();
        ListIterator<Point> pointIterator = unclaimedPoints.listIterator();
        while (pointIterator.hasNext()) {
            Point point = pointIterator.next();
            if(!point.isInRange()) {
                pointIterator.remove();
                unclaimedPointsChanged = true;
                Timber.d("unclaimed point not longer in range, therefore remove from list too");
            }
        }
        if(unclaimedPointsChanged){
            // Follows the same rule as setVisorBoxInRange: an empty unclaimed organisation is
            // removed from the map instead of being kept with an empty list.
            if(unclaimedPoints.isEmpty()){
                this.organisationAndPointList.remove(Organisation.unclaimedPoints());
            }else {
                this.organisationAndPointList.put(Organisation.unclaimedPoints(), unclaimedPoints);
            }
        }

        if((updateCacheNeeded || unclaimedPointsChanged) && this.dataCacheListener != null){
            Timber.d("cleanup onCacheUpdated");
            this.dataCacheListener.onCacheUpdated();
        }
    }

    /**
     * A sighting record. firstSeen starts the current visibility period, lastSeen is the latest
     * sighting, and triedToQueryFirebase limits the document fetch to once per period.
     */
    public class VisorBoxInRangeInformation{
        public String macAddress;
        public int rssi;
        public long firstSeen;
        public long lastSeen;
        public boolean triedToQueryFirebase;
    }
}
