package com.renvera.visorbox.detector.android.point.multi_lang.objects;

import java.io.Serializable;

/**
 * A plain text label in one language. Link extends it with a type and a url.
 */
public class PlainText implements Serializable {
	/** Change this when the serialization changes. **/
	private static final long serialVersionUID = 1L;

	private String label;

	public PlainText(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public int hashCode() {
		return label != null ? label.hashCode() : 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof PlainText)) {
			return false;
		}

		String otherLabel = ((PlainText) obj).getLabel();
		return label != null ? label.equals(otherLabel) : otherLabel == null;
	}
}
