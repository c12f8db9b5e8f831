/*
 * Holds one object shown inside a box: multi-language names, optional descriptions and a list of
 * multi-language URLs, read from JSON and written back by toJson under the same keys. Link lists
 * are resolved per language and sorted by link type order, then by label. Equality and hashing use
 * only the names, so two objects with equal names but different URLs or descriptions count as the
 * same.
 */
package com.renvera.visorbox.detector.android.point;

import com.renvera.visorbox.detector.android.point.multi_lang.MultiLangData;
import com.renvera.visorbox.detector.android.point.multi_lang.objects.Link;
import com.renvera.visorbox.detector.android.point.multi_lang.objects.PlainText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String KEY_NAME = "names";
	private static final String KEY_DESCRIPTION = "descriptions";
	private static final String KEY_URL_LIST = "urls";

	private MultiLangData names;
	private MultiLangData descriptions;
	private ArrayList<MultiLangData> multiLangUrlList;

	/**
	 * The names object is required: if it is missing or not an object, a JSONException is thrown
	 * and no object is built. Descriptions stay null when absent or unreadable. A malformed URL
	 * entry also throws out of this constructor.
	 */
	public BoxObject(JSONObject jsonSerialized) throws JSONException {
		names = new MultiLangData(jsonSerialized.getJSONObject(KEY_NAME));

		try {
			descriptions = new MultiLangData(jsonSerialized.getJSONObject(KEY_DESCRIPTION));
		} catch (JSONException ignored) {
		}

		multiLangUrlList = new ArrayList<>();
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// leaves the URL list empty rather than null.
		if (!jsonSerialized.isNull(KEY_URL_LIST)) {
			JSONArray jsonUrlArray = jsonSerialized.getJSONArray(KEY_URL_LIST);
			for (int i = 0; i < jsonUrlArray.length(); i++) {
				multiLangUrlList.add(new MultiLangData(jsonUrlArray.getJSONObject(i)));
			}
		}
	}

	public MultiLangData getNames() {
		return names;
	}

	public String getNameFor(Locale language) {
		return names.getObjectLabelFor(language);
	}

	public String getDescriptionFor(Locale language) {
		return descriptions != null ? descriptions.getObjectLabelFor(language) : null;
	}

	/**
	 * Builds a new list on each call. An entry is dropped when it has no object for the language
	 * or when that object is not a Link.
	 */
	public ArrayList<Link> getLinkListFor(Locale language) {
		ArrayList<Link> linkList = new ArrayList<>();

		for (MultiLangData multiLangData : multiLangUrlList) {
			PlainText plainText = multiLangData.getObjectFor(language);
			if (plainText != null && plainText instanceof Link) {
				linkList.add((Link) plainText);
			}
		}

		Collections.sort(linkList, new SortLinkList());

		return linkList;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jsonSerialized = new JSONObject();

		jsonSerialized.put(KEY_NAME, names.toJson());

		if (descriptions != null) {
			jsonSerialized.put(KEY_DESCRIPTION, descriptions.toJson());
		}

		// An empty URL list is left out of the JSON, and the constructor reads a missing key back
		// as an empty list.
		if (!multiLangUrlList.isEmpty()) {
			JSONArray jsonUrlArray = new JSONArray();
			for (MultiLangData multiLangData : multiLangUrlList) {
				jsonUrlArray.put(multiLangData.toJson());
			}
			jsonSerialized.put(KEY_URL_LIST, jsonUrlArray);
		}

		return jsonSerialized;
	}

	@Override
	public int hashCode() {
		// Using prime values to avoid collisions
		int prime = 31;

		int hashCode = 17;
		hashCode = prime * hashCode + names.hashCode();

		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof BoxObject)) {
			return false;
		} else {
			return names.equals(((BoxObject) obj).getNames());
		}
	}

	/**
	 * Orders links by the order value of their type. Links of the same type are ordered by label
	 * in natural String order.
	 */
	private static class SortLinkList implements Comparator<Link> {

		@Override
		public int compare(Link link1, Link link2) {
			if (link1.getType() != link2.getType()) {
				// An unknown type (null) sorts after the known ones.
				return Integer.compare(link1.getType() != null ? link1.getType().order : Integer.MAX_VALUE, link2.getType() != null ? link2.getType().order : Integer.MAX_VALUE);
			} else {
				return link1.getLabel().compareTo(link2.getLabel());
			}
		}

	}

}
