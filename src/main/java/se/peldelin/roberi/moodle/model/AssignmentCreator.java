/*
 * Rebuilds Assignment objects from a Parcel through the package-private constructor, and allocates
 * typed arrays for Parcel's array reads.
 */
package se.peldelin.roberi.moodle.model;

import android.os.Parcel;
import android.os.Parcelable;

final class AssignmentCreator implements Parcelable.Creator<Assignment> {

	@Override
	public Assignment createFromParcel(Parcel source) {
		return new Assignment(source);
	}

	@Override
	public Assignment[] newArray(int size) {
		return new Assignment[size];
	}
	
}
