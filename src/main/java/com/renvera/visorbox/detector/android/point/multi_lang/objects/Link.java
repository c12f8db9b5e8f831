package com.renvera.visorbox.detector.android.point.multi_lang.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In the case of a clickable link, this is the class to hold needed data.
 */
public class Link extends PlainText implements Serializable {
	/** Change this when the serialization changes. **/
	private static final long serialVersionUID = 3L;
	
	/**
	 * Field names of the JSON form, used by both the constructor and toJson.
	 */
	private static final String KEY_LABEL = "label",
								KEY_TYPE  = "type",
								KEY_URL   = "url";

	/**
	 * id is the string stored under "type" in JSON, matched ignoring case.
	 */
	public enum Type {
		WEBSITE("Web", 0),
		AUDIO("Audio", 1),
		VIDEO("Video", 2);

		/** The ID of the type. */
		public String id;
		/** The order of the type. */
		public int order;

		/**
		 * Looks up a specific type by its ID (string), ignoring case.
		 * @param id The ID key for the link type.
		 * @return Link type or null if not found by id.
		 */
		public static Type lookUpById(String id) {
			for (Type pair : Type.values()) {
				if (pair.id.equalsIgnoreCase(id)) {
					return pair;
				}
			}
			
			return null;
		}

		private Type(String id, int order) {
			this.id = id;
			this.order = order;
		}
	}
	
	private Type type;
	private String url;

	/**
	 * A missing "label", "type" or "url" makes getString throw a JSONException.
	 */
	public Link(JSONObject jsonObject) throws JSONException {
		super(jsonObject.getString(KEY_LABEL));
		
		// An unknown type string leaves type null.
		type = Type.lookUpById(jsonObject.getString(KEY_TYPE));
		url = jsonObject.getString(KEY_URL);
	}

	public Type getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(KEY_LABEL, super.getLabel());
		// An unknown type is written as "", which reads back as unknown again.
		jsonObject.put(KEY_TYPE, type != null ? type.id : "");
		jsonObject.put(KEY_URL, url);

		return jsonObject;
	}
	
	/**
	 * Type is not part of hashing or equality, so links with the same label and URL are equal.
	 * Keep hashCode and equals in step.
	 */
	@Override
	public int hashCode() {
		return super.hashCode()*31 + url.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (!(obj instanceof Link)) {
			return false;
		}
		
		Link link = (Link) obj;
		
		return super.equals(link) && url.equals(link.getUrl());
	}
}
