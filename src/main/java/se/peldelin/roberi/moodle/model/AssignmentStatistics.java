/*
 * Groups the assignments of one course at one point in time and derives course-wide figures from
 * them: needs grading, submitted, graded, maximum submitted and the oldest ungraded submission.
 * The total-style getters return -1 when the list is empty. findEarliestUngradedAssignment serves
 * both oldest-ungraded getters. Parcelling writes the course, then the date as millis or -1, then
 * a byte that says whether the list is present, then the list itself.
 */
package se.peldelin.roberi.moodle.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class AssignmentStatistics implements Serializable, Parcelable {

	/**
	 * Must mirror writeToParcel: course, date millis, presence byte, then the list.
	 */
	AssignmentStatistics(Parcel source) {
		course = (Course) source.readValue(Course.class.getClassLoader());
		long time = source.readLong();
		date = time != -1 ? new Date(time) : null;
		if (source.readByte() == 1) {
			assignments = new ArrayList<Assignment>();
			source.readList(assignments, Assignment.class.getClassLoader());
		} else {
			assignments = null;
		}
	}

	private Course course;
	private ArrayList<Assignment> assignments = new ArrayList<Assignment>();
	private Date date;

	public AssignmentStatistics() {
	}

	public AssignmentStatistics(Course course, Date date,
			ArrayList<Assignment> assignments) {
		this.course = course;
		this.date = date;
		this.assignments = assignments;
	}

	private Assignment findEarliestUngradedAssignment() {
		Assignment early = null;
		// Takes the first assignment that has a date, then switches only to strictly earlier ones.
		// With dates 5, 3 and 3, the second assignment wins.
		for (Assignment a : assignments) {
			if (a.getOldestUngradedDate() != null && early == null) {
				early = a;
			}
			if (a.getOldestUngradedDate() != null
					&& early != null
					&& a.getOldestUngradedDate().compareTo(
							early.getOldestUngradedDate()) < 0) {
				early = a;
			}
		}
		return early;
	}

	private int getTotalSubmitted() {
		if (assignments.size() == 0) {
			return -1;
		}
		int submitted = 0;
		for (Assignment a : assignments) {
			submitted += a.getSubmittedCount();
		}
		return submitted;
	}

	public int getMaxSubmitted() {
		int max = -1;
		for (Assignment a : assignments) {
			if (a.getSubmittedCount() > max) {
				max = a.getSubmittedCount();
			}
		}
		return max;
	}

	public void setAssignments(ArrayList<Assignment> assignments) {
		this.assignments = assignments;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	public ArrayList<Assignment> getAssignments() {
		return assignments;
	}

	public String getCourseName() {
		return course != null ? course.getName() : null;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getGradedCount() {
		// Submitted minus needs grading, floored at -1. For example, 10 submitted and 4 pending
		// give 6. An empty list gives -1 minus -1, which is 0.
		return Math.max(getTotalSubmitted() - getNeedsGradingCount(), -1);
	}

	public int getNeedsGradingCount() {
		if (assignments.size() == 0) {
			return -1;
		}
		int needsGrading = 0;
		for (Assignment a : assignments) {
			needsGrading += a.getNeedsGradingCount();
		}
		return needsGrading;
	}

	public Date getOldestUngradedDate() {
		Assignment a = findEarliestUngradedAssignment();
		if (a != null)
			return a.getOldestUngradedDate();
		return null;
	}

	public String getOldestUngradedString() {
		Assignment a = findEarliestUngradedAssignment();
		if (a != null)
			return a.getOldestUngradedString();
		return null;
	}

	public int getParticipantCount() {
		if (assignments.size() > 0) {
			// Uses the first assignment's count as the participant count for the whole set.
			return assignments.get(0).getParticipantCount();
		}
		return -1;
	}

	public int getAssignmentCount() {
		// Returns -1 when the list is null, which happens after unparcelling with a presence byte
		// of 0.
		if (assignments == null) {
			return -1;
		}
		return assignments.size();
	}

	@Override
	public String toString() {
		return "AssignmentStatistics [course=" + course + ", assignments=" + assignments + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(course);
		dest.writeLong(date != null ? date.getTime() : -1);
		// The presence byte lets the reader restore a null list as null rather than as an empty
		// list.
		if (assignments == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(assignments);
		}
	}

	public static final Parcelable.Creator<AssignmentStatistics> CREATOR = new AssignmentStatisticsCreator();

}
