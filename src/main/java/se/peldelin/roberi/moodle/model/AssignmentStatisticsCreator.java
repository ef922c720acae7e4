package se.peldelin.roberi.moodle.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an AssignmentStatistics from a Parcel by reading its fields in the order writeToParcel
 * wrote them.
 */
final class AssignmentStatisticsCreator implements Parcelable.Creator<AssignmentStatistics> {

	@Override
	public AssignmentStatistics createFromParcel(Parcel source) {
		return new AssignmentStatistics(source);
	}

	@Override
	public AssignmentStatistics[] newArray(int size) {
		return new AssignmentStatistics[size];
	}
	
}
