/*
 * Models one point read from JSON: multi-language names and texts, an indoor flag with a floor, an
 * optional ordinal number and version, and a list of box objects. Range state, the owning
 * organisation and the display language are not stored; they are looked up through DataCache, the
 * settings and Helper whenever a getter runs. Text getters resolve in the selected language, and
 * equality and hashing use the id alone.
 */
package com.renvera.visorbox.detector.android.point;

import com.renvera.visorbox.detector.android.ObjectWithLastEditedTimestamp;
import com.renvera.visorbox.detector.android.R;
import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.point.multi_lang.MultiLangData;
import com.renvera.visorbox.detector.android.util.Helper;
import com.renvera.visorbox.detector.android.util.LibraryInstance;
import com.renvera.visorbox.detector.android.util.VBDetectorSettings;
import com.renvera.visorbox.detector.android.visorbox.BoxHardware;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Point extends ObjectWithLastEditedTimestamp implements Comparable<Point>, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String KEY_ID = "id";
	public static final String KEY_ORGANISATION_ID = "organizationID";
	public static final String KEY_NAME = "names";
	public static final String KEY_SUBHEADING = "subheadings";
	public static final String KEY_INDOORS = "indoor";
	public static final String KEY_FLOOR = "floor";
	public static final String KEY_ORDINAL_NUMBER = "ordinalNumber";
	public static final String KEY_VERSION = "version";
	public static final String KEY_DESCRIPTION = "descriptions";
	public static final String KEY_NAVIGATION = "navigations";
	public static final String KEY_URL = "urls";
	public static final String KEY_BOX_OBJECT_LIST = "boxObjects";
	public static final String KEY_CORRESPONDING_BOX_EXPECTED = "correspondingBoxExpected";

	private String id;
	private String organisationId;
	private MultiLangData names;
	private MultiLangData subheadings;
	private boolean indoors;
	private Floor floor;
	private Integer ordinalNumber;
	private Integer version;
	private MultiLangData descriptions;
	private MultiLangData navigations;
	private MultiLangData urls;
	private ArrayList<BoxObject> boxObjectList;
	private boolean correspondingBoxExpected;

	public Point(JSONObject jsonSerialized) throws JSONException {
		// The parent class reads its last-edited value from the same JSON. compareTo falls back to
		// that value when neither point has an ordinal number.
		super(jsonSerialized);

		id = jsonSerialized.getString(KEY_ID);
		names = new MultiLangData(jsonSerialized.getJSONObject(KEY_NAME));

		// Each optional field is read in its own try block. A missing or malformed value leaves
		// just that field null instead of failing the whole point.
		try {
			subheadings = new MultiLangData(jsonSerialized.getJSONObject(KEY_SUBHEADING));
		} catch (JSONException ignored) {
		}

		Boolean tempIndoors = null;
		try {
			tempIndoors = jsonSerialized.getBoolean(KEY_INDOORS);
		} catch (JSONException ignored) {
		}

		Double tempFloor = null;
		try {
			tempFloor = jsonSerialized.getDouble(KEY_FLOOR);
		} catch (JSONException ignored) {
		}

		// Indoors and floor are derived together. With neither key, the point is outdoors on floor
		// 0. A floor alone implies indoors, so {"floor": -1} gives indoors true and Floor(-1). An
		// indoor flag alone keeps that flag and uses floor 0.
		if (tempIndoors == null && tempFloor == null) {
			indoors = false;
			floor = new Floor(0);
		} else if (tempIndoors == null && tempFloor != null) {
			indoors = true;
			floor = new Floor(tempFloor);
		} else if (tempIndoors != null && tempFloor == null) {
			indoors = tempIndoors;
			floor = new Floor(0);
		} else {
			indoors = tempIndoors;
			floor = new Floor(tempFloor);
		}

		try {
			ordinalNumber = jsonSerialized.getInt(KEY_ORDINAL_NUMBER);
		} catch (JSONException ignored) {
		}

		try {
			organisationId = jsonSerialized.getString(KEY_ORGANISATION_ID);
		} catch (JSONException ignored) {
		}

		try {
			version = jsonSerialized.getInt(KEY_VERSION);
		} catch (JSONException ignored) {
		}

		try {
			descriptions = new MultiLangData(jsonSerialized.getJSONObject(KEY_DESCRIPTION));
		} catch (JSONException ignored) {
		}

		try {
			navigations = new MultiLangData(jsonSerialized.getJSONObject(KEY_NAVIGATION));
		} catch (JSONException ignored) {
		}

		try {
			urls = new MultiLangData(jsonSerialized.getJSONObject(KEY_URL));
		} catch (JSONException ignored) {
		}

		// The list is never null. An entry that cannot be parsed, such as one without a names
		// object, is skipped while the other entries are kept.
		boxObjectList = new ArrayList<>();
		JSONArray jsonBoxObjectArray = null;
		try {
			jsonBoxObjectArray = jsonSerialized.getJSONArray(KEY_BOX_OBJECT_LIST);
		} catch (JSONException ignored) {
		}
		if (jsonBoxObjectArray != null) {
			for (int i = 0; i < jsonBoxObjectArray.length(); i++) {
				BoxObject boxObject = null;
				try {
					boxObject = new BoxObject(jsonBoxObjectArray.getJSONObject(i));
				} catch (JSONException ignored) {
				}
				if (boxObject != null) {
					boxObjectList.add(boxObject);
				}
			}
		}

		correspondingBoxExpected = jsonSerialized.optBoolean(KEY_CORRESPONDING_BOX_EXPECTED, false);
	}

	public String getId() {
		return id;
	}

	/**
	 * When no box is cached for this id, the point counts as out of range.
	 */
	public boolean isInRange() {
		BoxHardware correspondingBox = getCorrespondingVisorBox();

		return correspondingBox != null ? correspondingBox.isInRange() : false;
	}

	public BoxHardware getCorrespondingVisorBox() {
		return DataCache.getInstance().getBoxHardwareObject(id);
	}

	public boolean isCorrespondingBoxExpected() {
		return correspondingBoxExpected;
	}

	public ArrayList<Locale> getLanguageList() {
		return names.getLanguageList();
	}

	public Locale getSelectedLanguage() {
		return Helper.getSelectedLanguage(getLanguageList(), true);
	}

	/**
	 * Only languages the names exist in are recorded in the settings; any other locale is ignored.
	 */
	public void setSelectedLanguage(Locale language) {
		if (getLanguageList().contains(language)) {
			VBDetectorSettings.getInstance().addSelectedLanguage(language);
		}
	}

	/**
	 * When subheadings exist, the name has two lines, the short name then the subheading, both in
	 * the selected language.
	 */
	public String getName() {
		String name = getShortName();
		return subheadings != null ? String.format("%1$s\n%2$s", name, subheadings.getObjectLabelFor(getSelectedLanguage())) : name;
	}

	public String getShortName() {
		return names.getObjectLabelFor(getSelectedLanguage());
	}

	public boolean isIndoors() {
		return indoors;
	}

	public Floor getFloor() {
		return floor;
	}

	public Integer getOrdinalNumber() {
		return ordinalNumber;
	}

	/**
	 * Scans the cached organisations for a matching id. When none matches, including when the JSON
	 * had no organisation id, a new unclaimed-points organisation is returned, so the result is
	 * never null.
	 */
	public Organisation getOrganisation() {
		Organisation organisation = null;

		ArrayList<Organisation> organisationList = DataCache.getInstance().getOrganisationList();
		for (int i = 0; i < organisationList.size(); i++) {
			if (organisationList.get(i).getId().equals(organisationId)) {
				organisation = organisationList.get(i);
				break;
			}
		}

		return organisation != null ? organisation : Organisation.unclaimedPoints();
	}

	public Integer getVersion() {
		return version;
	}

	public String getDescription() {
		return descriptions != null ? descriptions.getObjectLabelFor(getSelectedLanguage()) : null;
	}

	public String getNavigation() {
		return navigations != null ? navigations.getObjectLabelFor(getSelectedLanguage()) : null;
	}

	public String getURL() {
		return urls != null ? urls.getObjectLabelFor(getSelectedLanguage()) : null;
	}

	/**
	 * Builds a new list on each call that holds only the box objects with a name in the selected
	 * language, kept in their JSON order.
	 */
	public ArrayList<BoxObject> getBoxObjectList() {
		ArrayList<BoxObject> correctLanguageBoxObjectList = new ArrayList<>();

		for (BoxObject boxObject : this.boxObjectList) {
			if (boxObject.getNameFor(getSelectedLanguage()) != null) {
				correctLanguageBoxObjectList.add(boxObject);
			}
		}

		return correctLanguageBoxObjectList;
	}

	@Override
	public String toString() {
		String pointInfo = getName() + "\n";
		pointInfo += indoors ?
				String.format("%1$s %2$s", LibraryInstance.getStringResource(R.string.labelFloorPrefix), floor.toString()) :
				LibraryInstance.getStringResource(R.string.labelNotIndoors);

		return pointInfo;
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
		} else if (!(obj instanceof Point)) {
			return false;
		} else {
			return id.equals(((Point) obj).getId());
		}
	}

	/**
	 * Points with ordinal numbers come first, in ascending order: ordinals 2 and 5 sort as 2 then
	 * 5, and both come before a point that has none. Points without ordinals are ordered by their
	 * last-edited values.
	 */
	@Override
	public int compareTo(Point that) {
		if (ordinalNumber != null && that.getOrdinalNumber() != null) {
			return ordinalNumber.compareTo(that.getOrdinalNumber());
		} else if (ordinalNumber != null && that.getOrdinalNumber() == null) {
			return -1;
		} else if (ordinalNumber == null && that.getOrdinalNumber() != null) {
			return 1;
		} else {
			return super.getLastEdited().compareTo(that.getLastEdited());
		}
	}

}
