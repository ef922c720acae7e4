/*
 * Describes one course with its year, term, new-content flags and a history of
 * AssignmentStatistics snapshots. getLatestStatistics picks the snapshot with the newest date, and
 * the comparators sort courses by it. getNeedsGradingCount sums across all snapshots. equals and
 * hashCode rest on the id alone. Parcelling writes the scalar fields, then the two booleans as
 * bytes, then a presence byte before the snapshot list.
 */
package se.peldelin.roberi.moodle.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Course implements Serializable, Parcelable {

	/**
	 * Reads in the same order writeToParcel writes. A list byte other than 1 leaves statistics
	 * null, and addStatistics then ignores new snapshots.
	 */
	Course(Parcel source) {
		id = source.readString();
		name = source.readString();
		year = source.readInt();
		term = source.readInt();
		hasNewAssignments = source.readByte() != 0;
		hasNewForumPosts = source.readByte() != 0;
		if (source.readByte() == 1) {
			statistics = new ArrayList<AssignmentStatistics>();
			source.readList(statistics, AssignmentStatistics.class.getClassLoader());
		} else {
			statistics = null;
		}
	}

	private String id;
	private String name;
	private int year;
	private int term;
	private ArrayList<AssignmentStatistics> statistics;
	private boolean hasNewAssignments;
	private boolean hasNewForumPosts;

	public Course(String id, String name, int year, int term,
			boolean hasNewAssignments, boolean hasNewForumPosts) {
		this.id = id;
		this.name = name;
		this.year = year;
		this.term = term;
		this.hasNewAssignments = hasNewAssignments;
		this.hasNewForumPosts = hasNewForumPosts;
		
		this.statistics = new ArrayList<AssignmentStatistics>();
	}

	public ArrayList<AssignmentStatistics> getStatistics() {
		return statistics;
	}
	
	public void addStatistics(AssignmentStatistics assignmentStatistics) {
		if (statistics != null) {
			statistics.add(assignmentStatistics);
		}
	}

	public String getCourseCode() {
		// Finds the first run of two letters, three digits and one of g, u or a in either case. A
		// name such as "Intro DA123G" yields DA123G; no match gives null.
		Pattern pattern = Pattern.compile("[a-zA-Z]{2}\\d{3}[gGuUaA]");
		Matcher matcher = pattern.matcher(name);
		if (matcher.find()) {
			return matcher.group();
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public AssignmentStatistics getLatestStatistics() {
		AssignmentStatistics latest = null;
		if (statistics != null) {
			for (AssignmentStatistics s : statistics) {
				// Strict greater-than keeps the earlier list entry when two snapshots share a
				// timestamp.
				if (latest == null || s.getDate().getTime() > latest.getDate().getTime()) {
					latest = s;
				}
			}
		}
		return latest;
	}

	public String getName() {
		return name;
	}

	public int getYear() {
		return year;
	}

	public int getTerm() {
		return term;
	}

	public boolean hasNewAssignments() {
		return hasNewAssignments;
	}

	public boolean hasNewForumPosts() {
		return hasNewForumPosts;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses an exact class comparison, so a subclass instance never equals a Course. Only id is
		// compared, matching hashCode.
		if (Course.class != obj.getClass())
			return false;
		Course other = (Course) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public int getNeedsGradingCount() {
		// Stays -1 only when the list is null. Each snapshot with no assignments adds its own -1
		// to the sum.
		int count = -1;
		if (statistics != null) {
			count = 0;
			for (AssignmentStatistics s : statistics) {
				count += s.getNeedsGradingCount();
			}
		}
		return count;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Term 1 prints as VT and every other value as HT.
		return "Course [id=" + id + ", name=" + name + ", year=" + year
				+ ", term=" + (term == 1 ? "VT" : "HT") + ", hasNewAssignments="
				+ hasNewAssignments + ", hasNewForumPosts=" + hasNewForumPosts + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(year);
		dest.writeInt(term);
		dest.writeByte((byte) (hasNewAssignments ? 1 : 0));
		dest.writeByte((byte) (hasNewForumPosts ? 1 : 0));
		if (statistics == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(statistics);
		}
	}

	public static final Parcelable.Creator<Course> CREATOR = new CourseCreator();

}
