/*
 * Holds a box's hardware profile, built either from a JSON object or as a fallback with default
 * values, and answers which commands its firmware version supports. Range data such as MAC address
 * and RSSI is not stored here. Each call looks it up in the DataCache singleton by id, so the
 * results follow whatever the cache holds at that moment.
 */
package com.renvera.visorbox.detector.android.visorbox;

import com.renvera.visorbox.detector.android.ObjectWithLastEditedTimestamp;
import com.renvera.visorbox.detector.android.cache.DataCache;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BoxHardware extends ObjectWithLastEditedTimestamp implements Serializable {
    private static final long serialVersionUID = 1L;

    public final static int DEFAULT_DIGITAL_VERSION = 0;
    public final static int DEFAULT_VOLUME_DENOMINATOR = 1;

    public static final UUID VISOR_BOX_SERVICE_ID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    public static final UUID VISOR_BOX_CHARACTERISTIC_UID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

    public static final String KEY_ID = "id";
    public static final String KEY_DIGITAL_VERSION = "digitalVersion";
    public static final String KEY_VOLUME_DENOMINATOR = "volumeDenominator";
    public static final String KEY_BATTERY_VOLTAGE = "batteryVoltage";

    private String id;
    private int digitalVersion;
    private int volumeDenominator;
    private Double batteryVoltage;

    public static byte[] getPassword(){
        return new byte[]{0x00, 0x00, 0x00, 0x00};
    }

    /**
     * Builds an instance for the id with default version and denominator, no battery voltage, and
     * a timestamp of epoch zero.
     */
    public static BoxHardware fallback(String id) {
        return new BoxHardware(id);
    }

    private BoxHardware(String id) {
        super(new Date(0));
        this.id = id;
        this.digitalVersion = DEFAULT_DIGITAL_VERSION;
        this.volumeDenominator = DEFAULT_VOLUME_DENOMINATOR;
        this.batteryVoltage = null;
    }

    /**
     * Only the id is mandatory: getString throws JSONException when it is missing. Version and
     * denominator fall back to 0 and 1.
     */
    public BoxHardware(JSONObject data) throws JSONException {
        super(data);
        id = data.getString(KEY_ID);
        digitalVersion = data.optInt(KEY_DIGITAL_VERSION, DEFAULT_DIGITAL_VERSION);
        volumeDenominator = data.optInt(KEY_VOLUME_DENOMINATOR, DEFAULT_VOLUME_DENOMINATOR);
        batteryVoltage = null;
        // getDouble throws when the key is absent or not numeric. The exception is swallowed, so
        // batteryVoltage stays null, meaning unknown.
        try {
            batteryVoltage = data.getDouble(KEY_BATTERY_VOLTAGE);
        } catch (JSONException err) {
        }
    }

    public String getId() {
        return id;
    }

    public int getVolumeDenominator() {
        return volumeDenominator;
    }

    /**
     * True only for versions 16 to 99. For example, the default 0 gives false, 40 gives true and
     * 100 gives false.
     */
    public boolean supportsPlayMelodyAndSpeakAnnouncementCommand() {
        Timber.d("digitalVersion: %1$s", digitalVersion);
        return (digitalVersion >= 16 && digitalVersion < 100);
    }

    /**
     * The range 18 to 99 lies inside the melody command's range, so any box that supports volume
     * adjustment also supports that command.
     */
    public boolean supportsAdjustPlaybackVolumeCommand() {
        return (digitalVersion >= 18 && digitalVersion < 100);
    }

    public boolean isInRange() {
        return getInRangeInformation() != null;
    }

    /**
     * Returns null whenever the cache has no entry for this id.
     */
    public String getMacAddress() {
        if (isInRange())
            return getInRangeInformation().macAddress;
        return null;
    }

    public Integer getRssi() {
        if (isInRange())
            return getInRangeInformation().rssi;
        return null;
    }

    /**
     * Looked up fresh on every call, since nothing from the cache is kept in this object.
     */
    private DataCache.VisorBoxInRangeInformation getInRangeInformation(){
        return DataCache.getInstance().getInformationAboutVisorBoxInRange(id);
    }
}
