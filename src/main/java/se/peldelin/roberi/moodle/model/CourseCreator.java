package se.peldelin.roberi.moodle.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a Course from a Parcel by reading its fields in the order writeToParcel wrote
 * them.
 */
final class CourseCreator implements Parcelable.Creator<Course> {

	@Override
	public Course createFromParcel(Parcel source) {
		return new Course(source);
	}

	@Override
	public Course[] newArray(int size) {
		return new Course[size];
	}
	
}
