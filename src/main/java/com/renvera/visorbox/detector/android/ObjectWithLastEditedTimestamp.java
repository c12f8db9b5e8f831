/*
 * Holds a last-edited Date for serializable subclasses, taken either directly or from a JSON
 * object's "lastEdited" value read as epoch milliseconds.
 */
package com.renvera.visorbox.detector.android;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for objects with the timestamp they were last edited
 */
public abstract class ObjectWithLastEditedTimestamp implements Serializable {

    public final static String KEY_LAST_EDITED = "lastEdited";

    private Date lastEdited;

    private static final long serialVersionUID = 1L;


    public ObjectWithLastEditedTimestamp(Date lastEdited) {
        this.lastEdited = lastEdited;
    }


    public ObjectWithLastEditedTimestamp(JSONObject jsonObject) throws JSONException {
        // A missing or non-numeric key makes getLong throw; the catch leaves this at 0, so the
        // date becomes the epoch start.
        long epochDate = 0;
        try {
            epochDate = jsonObject.getLong(KEY_LAST_EDITED);
        } catch (JSONException jsone) {
        }
        lastEdited = new Date(epochDate);
    }



    /**
     * Returns the stored Date object itself.
     */
    public Date getLastEdited() {
        return lastEdited;
    }

}
