package com.renvera.visorbox.detector.android.ibeacon;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Constructs an iBeacon from a UUID, major and a minor version.
 * </p>
 * <p>
 * UUID: a 128-bit (16 byte) number that identifies an app or company
 * </p>
 * <p>
 * Major: a 16-bit (2 byte) number used to identify a subset of iBeacons
 * within a particular app or company
 * </p>
 * <p>
 * Minor: a 16-bit (2 byte) number used to further specify a particular
 * iBeacon within the subset identified by the UUID and major
 * </p>
 */
public class IBeacon {

	/**
	 * toJson and the JSON constructor share these keys, so changing one breaks reading what the
	 * other writes.
	 */
	private static final String KEY_UUID = "uuid";
	private static final String KEY_MAJOR = "major";
	private static final String KEY_MINOR = "minor";
	public static final String JSON_SERIALIZED = "jsonIBeaconSerialized";

	private UUID uuid;
	private int major;
	private int minor;

	/**
	 * Constructs an iBeacon from a UUID, major and a minor version.
	 *
	 * @param uuid  UUID: a 128-bit (16 byte) number that identifies an app or
	 *              company
	 * @param major Major: a 16-bit (2 byte) number used to identify a subset of
	 *              iBeacons within a particular app or company
	 * @param minor Minor: a 16-bit (2 byte) number used to further specify a
	 *              particular iBeacon within the subset identified by the UUID and
	 *              major
	 */
	public IBeacon(UUID uuid, int major, int minor) {
		// uuid is not checked here. A null makes hashCode, equals, toString and toJson throw
		// NullPointerException.
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
	}

	public IBeacon(JSONObject jsonSerialized) throws JSONException {
		// Every key is required. A missing key throws JSONException, and a malformed UUID string
		// throws IllegalArgumentException.
		uuid = UUID.fromString(jsonSerialized.getString(KEY_UUID));
		major = jsonSerialized.getInt(KEY_MAJOR);
		minor = jsonSerialized.getInt(KEY_MINOR);
	}

	/**
	 * @return the UUID: a 128-bit (16 byte) number that identifies an app or company
	 */
	public UUID getUUID() {
		return uuid;
	}

	/**
	 * @return the Major: a 16-bit (2 byte) number used to identify a subset of iBeacons
	 * within a particular app or company
	 */
	public int getMajor() {
		return major;
	}

	/**
	 * @return the Minor: a 16-bit (2 byte) number used to further specify a particular
	 * iBeacon within the subset identified by the UUID and major
	 */
	public int getMinor() {
		return minor;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jsonSerialized = new JSONObject();
		jsonSerialized.put(KEY_UUID, uuid.toString());
		jsonSerialized.put(KEY_MAJOR, major);
		jsonSerialized.put(KEY_MINOR, minor);

		return jsonSerialized;
	}

	@Override
	public String toString() {
		// Locale.ROOT keeps the digits of major and minor in ASCII whatever the device locale is.
		return String.format(Locale.ROOT, "iBeacon: %1$s / %2$d / %3$d", uuid.toString(), major, minor);
	}

	@Override
	public int hashCode() {
		// Using prime values to avoid collisions
		int prime = 31;

		int hashCode = 17;
		// Hashes the same three fields that equals compares, so equal beacons get equal hashes.
		hashCode = prime * hashCode + uuid.hashCode();
		hashCode = prime * hashCode + major;
		hashCode = prime * hashCode + minor;

		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof IBeacon)) {
			return false;
		} else {
			// Two beacons are equal only when UUID, major and minor all match.
			return uuid.equals(((IBeacon) obj).getUUID()) && major == ((IBeacon) obj).getMajor() && minor == ((IBeacon) obj).getMinor();
		}
	}

}
