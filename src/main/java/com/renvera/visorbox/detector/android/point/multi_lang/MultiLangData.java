package com.renvera.visorbox.detector.android.point.multi_lang;

import android.text.TextUtils;

import com.renvera.visorbox.detector.android.point.multi_lang.objects.Link;
import com.renvera.visorbox.detector.android.point.multi_lang.objects.PlainText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that holds language-specific data, either plain text labels or links.
 *
 */
public class MultiLangData implements Serializable {
	/** Change this when the serialization changes. **/
	private static final long serialVersionUID = 1L;

	/** Holds the data for each language. */
	private HashMap<Locale, PlainText> data;
	
	/** Basic constructor. */
	public MultiLangData(HashMap<Locale, PlainText> content) {
		// The map is kept as given, not copied, so later changes by the caller show up in this
		// object.
		data = content;
	}
	
	/** 
	 * Deserialization constructor.
	 * 
	 * @param jsonObject The language-to-label map as a JSON object.
	 * @throws JSONException If the JSON wasn't correct.
	 */
	public MultiLangData(JSONObject jsonObject) throws JSONException {
		// Each key must be a language code in the form Locale normalizes to (lower case, such as
		// "en"). The value is read back under locale.getLanguage(), not the raw key, and a key it
		// cannot find makes getString throw.
		data = new HashMap<Locale, PlainText>();

		if (jsonObject != null) {
			String key;
			Iterator<String> keys = jsonObject.keys();

			while (keys.hasNext()) {
				key = keys.next();
				
				Locale locale = new Locale(key);
				String label = jsonObject.getString(locale.getLanguage());

				// Languages with an empty label are dropped. If every label is empty, the check
				// below throws.
				if (TextUtils.isEmpty(label)) {
					continue;
				}

				JSONObject smartLabel = null;
				// Any label that parses as a JSON object becomes a Link, and everything else stays
				// plain text. A Link missing label, type or url throws, and that fails the whole
				// constructor.
				try {
					smartLabel = new JSONObject(label);
				}
				catch (JSONException e) {
					// This is a plain text object.
					data.put(locale, new PlainText(label));
					continue;
				}
				// This is a 'link' object.
				data.put(locale, new Link(smartLabel));
			}
		}

		// A null or empty input also ends here, so an object built from JSON always holds at least
		// one language.
		if (data.isEmpty()) {
			throw new JSONException("No languages found");
		}
	}
	
	/**
	 * Sorted by display name in the device's default locale, so the order can change with the
	 * device language.
	 */
	public ArrayList<Locale> getLanguageList() {
		ArrayList<Locale> languageList = new ArrayList<Locale>(data.keySet());
		Collections.sort(languageList, new Comparator<Locale>() {
			@Override
			public int compare(Locale lhs, Locale rhs) {
				return lhs.getDisplayLanguage().compareTo(rhs.getDisplayLanguage());
			}
		});
		return languageList;
	}

	/**
	 * Get data for a specific language.
	 * 
	 * @param locale The language-locale.
	 * @return Content or null, if it doesn't exist. 
	 */
	public PlainText getObjectFor(Locale locale) {
		return data.get(locale);
	}
	
	/**
	 * Does an object exist for the specific language? 
	 * 
	 * @param localeToHaveObjectForIt The language-locale.
	 * @return True, if there is an object.
	 */
	public boolean hasObjectFor(Locale localeToHaveObjectForIt) {
		return getObjectFor(localeToHaveObjectForIt) != null;
	}
	
	/**
	 * Gets the label of the object, if it exists.
	 * 
	 * @param localeForLabel The locale of the language.
	 * @return The label or null.
	 */
	public String getObjectLabelFor(Locale localeForLabel) {
		if (hasObjectFor(localeForLabel)) {
			return getObjectFor(localeForLabel).getLabel();
		}
		
		return null;
	}

	/**
	 * Converts the language-map into JSON object.
	 * Links are written as nested JSON objects, plain texts as their label.
	 * 
	 * @return The JSON object.
	 * @throws JSONException If a value couldn't be written.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		PlainText content;

		for (Locale locale : data.keySet()) {
			content = data.get(locale);
			// A Link is written as a nested object. The JSON constructor reads it back through
			// getString as its text form, which then parses into a Link again.
			jsonObject.put(locale.getLanguage(), (content instanceof Link) ? ((Link) content).toJson() : content.getLabel());
		}

		return jsonObject;
	}

	@Override
	public int hashCode() {
		int hash = 17;
		// Summed, so equal maps give the same hash whatever order their keys iterate in.
		for (Locale locale : data.keySet()) {
			hash += locale.hashCode()*31 + data.get(locale).hashCode();
		}
		
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) { 
			return true; 
		} 

		if (obj == null) { 
			return false; 
		}

		if (!(obj instanceof MultiLangData)) { 
			return false; 
		} 

		MultiLangData data = (MultiLangData) obj;

		// With equal sizes, a match for every key of this map means both maps hold the same
		// languages.
		if (getLanguageList().size() != data.getLanguageList().size()) {
			return false; 
		}

		for (Locale locale : this.data.keySet()) {
			if (!getObjectFor(locale).equals(data.getObjectFor(locale))) {
				return false;
			}
		}
		
		return true;
	}

}
