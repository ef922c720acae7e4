/*
 * Orders courses by the oldest ungraded submission time in their latest snapshot. It uses -1 when
 * there is no snapshot or no date.
 */
package se.peldelin.roberi.moodle.model.comparators;

import java.util.Comparator;

import se.peldelin.roberi.moodle.model.Course;

public class OldestUngradedComparator implements Comparator<Course> {
	
	private final boolean reverse;
	
	public OldestUngradedComparator() {
		this(false);
	}
	
	private OldestUngradedComparator(boolean reverse) {
		this.reverse = reverse;
	}
	
	@Override
	public int compare(Course lhs, Course rhs) {
		long lhsVal = lhs.getLatestStatistics() == null
				|| lhs.getLatestStatistics().getOldestUngradedDate() == null ? -1
				: lhs.getLatestStatistics().getOldestUngradedDate().getTime();
		long rhsVal = rhs.getLatestStatistics() == null
				|| rhs.getLatestStatistics().getOldestUngradedDate() == null ? -1
				: rhs.getLatestStatistics().getOldestUngradedDate().getTime();
		
		// Puts newer times first. -1 is smaller than any real time, so courses without a date land
		// last.
		if (reverse) {
			long retval = lhsVal - rhsVal;
			if (retval < 0)
				return 1;
			else if (retval > 0)
				return -1;
			else
				return 0;
		} else {
			// Mapping -1 to Long.MAX_VALUE puts dateless courses last in ascending order too. The
			// long difference is reduced to -1, 0 or 1 rather than cast to int.
			lhsVal = lhsVal == -1 ? Long.MAX_VALUE : lhsVal;
			rhsVal = rhsVal == -1 ? Long.MAX_VALUE : rhsVal;
			long retval = lhsVal - rhsVal;
			if (retval < 0)
				return -1;
			else if (retval > 0)
				return 1;
			else
				return 0;
		}
	}
	
}
