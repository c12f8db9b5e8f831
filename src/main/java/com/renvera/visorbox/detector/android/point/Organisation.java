/*
 * Describes an organisation that owns points: an id, multi-language names and descriptions, and
 * optional contact fields read from JSON. Its points, and whether any of them is in range, are
 * looked up through DataCache on each call rather than stored. A built-in unclaimed-points
 * organisation with a fixed id stands in for points with no known owner. Identity is the id alone,
 * and sorting puts organisations with a point in range first, then orders by name in the selected
 * language.
 */
package com.renvera.visorbox.detector.android.point;

import android.text.TextUtils;

import com.renvera.visorbox.detector.android.R;
import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.point.multi_lang.MultiLangData;
import com.renvera.visorbox.detector.android.point.multi_lang.objects.PlainText;
import com.renvera.visorbox.detector.android.util.Helper;
import com.renvera.visorbox.detector.android.util.LibraryInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class Organisation implements Comparable<Organisation>, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "names";
	public static final String KEY_DESCRIPTION = "descriptions";
	public static final String KEY_CITY = "city";
	public static final String KEY_STREET_ADDRESS = "streetAddress";
	public static final String KEY_EMAIL_ADDRESS = "email";
	public static final String KEY_PHONE_NUMBER = "phoneNumber";
	public static final String KEY_WEBSITE = "web";

	private String id;
	private MultiLangData names;
	private MultiLangData descriptions;
	private String city;
	private String streetAddress;
	private String emailAddress;
	private String phoneNumber;
	private String website;

	public static final String ID_UNCLAIMED_POINTS = "UNCLAIMED_POINTS";

	/**
	 * Builds a new instance on each call, with German and English names taken from string
	 * resources. Because equality uses the id, all such instances are equal to each other.
	 */
	public static Organisation unclaimedPoints() {
		HashMap<Locale, PlainText> map = new HashMap<>();
		map.put(new Locale("de"), new PlainText(LibraryInstance.getStringResource(R.string.organisationNameUnclaimedPointsGerman)));
		map.put(new Locale("en"), new PlainText(LibraryInstance.getStringResource(R.string.organisationNameUnclaimedPointsEnglish)));

		return new Organisation(ID_UNCLAIMED_POINTS, new MultiLangData(map));
	}

	/**
	 * Leaves every optional field null, which matches what the JSON constructor stores for absent
	 * data.
	 */
	private Organisation(String id, MultiLangData name) {
		this.id = id;
		this.names = name;

		descriptions = null;
		city = null;
		streetAddress = null;
		emailAddress = null;
		phoneNumber = null;
		website = null;
	}

	public Organisation(JSONObject jsonSerialized) throws JSONException {
		id = jsonSerialized.getString(KEY_ID);
		names = new MultiLangData(jsonSerialized.getJSONObject(KEY_NAME));

		// Descriptions are optional: an absent or unreadable value leaves them null, and
		// getDescription then returns null.
		try {
			descriptions = new MultiLangData(jsonSerialized.getJSONObject(KEY_DESCRIPTION));
		} catch (JSONException ignored) {
		}

		// Each contact field falls back to null when it is missing, and an empty string is also
		// stored as null, so callers need only a null check.
		String city = jsonSerialized.optString(KEY_CITY, null);
		this.city = TextUtils.isEmpty(city) ? null : city;

		String streetAddress = jsonSerialized.optString(KEY_STREET_ADDRESS, null);
		this.streetAddress = TextUtils.isEmpty(streetAddress) ? null : streetAddress;

		String emailAddress = jsonSerialized.optString(KEY_EMAIL_ADDRESS, null);
		this.emailAddress = TextUtils.isEmpty(emailAddress) ? null : emailAddress;

		String phoneNumber = jsonSerialized.optString(KEY_PHONE_NUMBER, null);
		this.phoneNumber = TextUtils.isEmpty(phoneNumber) ? null : phoneNumber;

		String website = jsonSerialized.optString(KEY_WEBSITE, null);
		this.website = TextUtils.isEmpty(website) ? null : website;
	}

	public String getId() {
		return id;
	}

	public boolean isSpecialOrganisationUnclaimedPoints() {
		return id.equals(ID_UNCLAIMED_POINTS);
	}

	/**
	 * Picks one of the languages the names exist in. getName and getDescription both resolve their
	 * text with this same locale.
	 */
	public Locale getSelectedLanguage() {
		return Helper.getSelectedLanguage(names.getLanguageList(), false);
	}

	public String getName() {
		return names.getObjectLabelFor(getSelectedLanguage());
	}

	public String getDescription() {
		return descriptions != null ? descriptions.getObjectLabelFor(getSelectedLanguage()) : null;
	}

	public String getCity() {
		return city;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getWebsite() {
		return website;
	}

	public ArrayList<Point> getPointList() {
		return DataCache.getInstance().getPointList(this);
	}

	public ArrayList<Point> getPointsInRangeList() {
		// Filters the cached point list on every call, so the result follows the current range
		// state of each point's box.
		return getPointList().stream().filter(Point::isInRange).collect(Collectors.toCollection(ArrayList::new));
	}

	public boolean isPointInRange() {
		return !getPointsInRangeList().isEmpty();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int hashCode() {
		// Using prime values to avoid collisions
		int prime = 31;

		int hashCode = 17;
		hashCode = prime * hashCode + id.hashCode();

		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof Organisation)) {
			return false;
		} else {
			return id.equals(((Organisation) obj).getId());
		}
	}

	/**
	 * isPointInRange queries the cache each time it is called, so the order can change between
	 * sorts as boxes come into and go out of range.
	 */
	@Override
	public int compareTo(Organisation that) {
		// Sort logic:
		// Organisations with a point in range first, then alphabetically

		if (this.isPointInRange() && !that.isPointInRange()) {
			return -1;
		} else if (!this.isPointInRange() && that.isPointInRange()) {
			return 1;
		} else {
			return this.getName().compareTo(that.getName());
		}
	}

}
