/*
 * Wraps a storey number, where .5 values mark half storeys, and turns it into a label built from
 * string resources. Floors compare, hash and test equality by that number.
 */
package com.renvera.visorbox.detector.android.point;

import com.renvera.visorbox.detector.android.R;
import com.renvera.visorbox.detector.android.util.LibraryInstance;

import java.io.Serializable;
import java.util.Locale;

public class Floor implements Comparable<Floor>, Serializable {

	private static final long serialVersionUID = 1L;

	private double number;

	public Floor(double number) {
		this.number = number;
	}

	public double getNumber() {
		return number;
	}

	/**
	 * Whole numbers give a count plus a storey label, and zero gives the ground-floor label.
	 * Values ending in .5 move away from zero to the next whole number, so 1.5 gives 2 with the
	 * half upper storey label and -0.5 gives 1 with the half basement label. Any other fraction,
	 * such as 1.25, is returned as its plain decimal text.
	 */
	public String formatNumber(boolean useShortVersion) {
		if (number < 0) {
			if (number % 1 == 0) {
				return String.format(Locale.getDefault(), "%1$d. %2$s", Math.abs(Double.valueOf(number).intValue()),
						useShortVersion ? LibraryInstance.getStringResource(R.string.basementStoreyAbbr) :
								LibraryInstance.getStringResource(R.string.basementStorey));
			} else if (number % 0.5 == 0) {
				return String.format(Locale.getDefault(), "%1$d. %2$s", Math.abs(Double.valueOf(number).intValue()) + 1,
						useShortVersion ? LibraryInstance.getStringResource(R.string.halfBasementStoreyAbbr) :
								LibraryInstance.getStringResource(R.string.halfBasementStorey));
			} else {
				return String.valueOf(number);
			}
		} else {
			if (number == 0) {
				return useShortVersion ? LibraryInstance.getStringResource(R.string.groundFloorAbbr) :
						LibraryInstance.getStringResource(R.string.groundFloor);
			} else if (number % 1 == 0) {
				return String.format(Locale.getDefault(), "%1$d. %2$s", Double.valueOf(number).intValue(),
						useShortVersion ? LibraryInstance.getStringResource(R.string.upperStoreyAbbr) :
								LibraryInstance.getStringResource(R.string.upperStorey));
			} else if (number % 0.5 == 0) {
				return String.format(Locale.getDefault(), "%1$d. %2$s", Double.valueOf(number).intValue() + 1,
						useShortVersion ? LibraryInstance.getStringResource(R.string.halfUpperStoreyAbbr) :
								LibraryInstance.getStringResource(R.string.halfUpperStorey));
			} else {
				return String.valueOf(number);
			}
		}
	}

	@Override
	public String toString() {
		return formatNumber(false);
	}

	@Override
	public int hashCode() {
		// Using prime values to avoid collisions
		int prime = 31;

		int hashCode = 17;
		hashCode = prime * hashCode + Double.valueOf(number).hashCode();

		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof Floor)) {
			return false;
		} else {
			return number == ((Floor) obj).getNumber();
		}
	}

	@Override
	public int compareTo(Floor that) {
		// A null floor sorts before any floor.
		if (that == null) {
			return 1;
		} else {
			// Double.compare gives plain numeric order, so -1 comes before -0.5, which comes
			// before 0.
			return Double.compare(this.number, that.getNumber());
		}
	}

}
