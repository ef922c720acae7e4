/*
 * Holds one assignment's identity and its grading figures: participant, draft, submitted and
 * needs-grading counts, plus the oldest ungraded submission as text and as a Date. It travels
 * between Android components through Parcelable or Java serialization. writeToParcel and the
 * package-private Parcel constructor must handle the same fields in the same order.
 * AssignmentCreator, exposed as CREATOR, calls that constructor when unparcelling.
 */
package se.peldelin.roberi.moodle.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class Assignment implements Serializable, Parcelable {

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so reordering either side
	 * shifts every later value. Stored millis of -1 become a null date.
	 */
	Assignment(Parcel source) {
		assignmentId = source.readString();
		name = source.readString();
		participantCount = source.readInt();
		draftCount = source.readInt();
		submittedCount = source.readInt();
		needsGradingCount = source.readInt();
		oldestUngradedString = source.readString();
		long time = source.readLong();
		oldestUngradedDate = time != -1 ? new Date(time) : null;
	}

	private String assignmentId;
	private String name;
	private int participantCount;
	private int draftCount;
	private int submittedCount;
	private int needsGradingCount;
	private String oldestUngradedString;
	private Date oldestUngradedDate;

	/**
	 * Leaves all counts at 0 and both oldest-ungraded fields null.
	 */
	public Assignment(String id, String name) {
		this.assignmentId = id;
		this.name = name;
	}

	public Assignment(String id, String name, int participantCount,
			int draftCount, int submittedCount, int needsGradingCount,
			String oldestUngradedString, Date oldestUngradedDate) {
		this.assignmentId = id;
		this.name = name;
		this.participantCount = participantCount;
		this.draftCount = draftCount;
		this.submittedCount = submittedCount;
		this.needsGradingCount = needsGradingCount;
		this.oldestUngradedString = oldestUngradedString;
		this.oldestUngradedDate = oldestUngradedDate;
	}

	public int getDraftCount() {
		return draftCount;
	}

	public void setDraftCount(int draftCount) {
		this.draftCount = draftCount;
	}

	public void setOldestUngradedString(String oldestUngradedString) {
		this.oldestUngradedString = oldestUngradedString;
	}

	public void setOldestUngradedDate(Date date) {
		this.oldestUngradedDate = date;
	}

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setNeedsGradingCount(int needsGradingCount) {
		this.needsGradingCount = needsGradingCount;
	}

	public String getName() {
		return name;
	}

	public void setParticipantCount(int participantCount) {
		this.participantCount = participantCount;
	}

	public int getNeedsGradingCount() {
		return needsGradingCount;
	}

	public void setSubmittedCount(int submittedCount) {
		this.submittedCount = submittedCount;
	}

	public Date getOldestUngradedDate() {
		return oldestUngradedDate;
	}

	public String getOldestUngradedString() {
		return oldestUngradedString;
	}

	public int getParticipantCount() {
		return participantCount;
	}

	public int getSubmittedCount() {
		return submittedCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Shows the date as epoch milliseconds, or null when there is no date.
		return "Assignment [id=" + assignmentId + ", name=" + name
				+ ", participants=" + participantCount + ", drafts="
				+ draftCount + ", submitted=" + submittedCount
				+ ", needsGrading=" + needsGradingCount
				+ ", oldestUngradedString=" + oldestUngradedString
				+ ", oldestUngradedDate="
				+ (oldestUngradedDate != null ? oldestUngradedDate.getTime() : null) + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(assignmentId);
		dest.writeString(name);
		dest.writeInt(participantCount);
		dest.writeInt(draftCount);
		dest.writeInt(submittedCount);
		dest.writeInt(needsGradingCount);
		dest.writeString(oldestUngradedString);
		// A Parcel has no null long, so -1 marks a missing date. A date at 1000 ms is written as
		// 1000; a null date is written as -1 and read back as null.
		dest.writeLong(oldestUngradedDate != null ? oldestUngradedDate.getTime() : -1);
	}

	/**
	 * Android looks up this static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<Assignment> CREATOR = new AssignmentCreator();

}
