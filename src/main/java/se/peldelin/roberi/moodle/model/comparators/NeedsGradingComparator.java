/*
 * Orders courses by the needs-grading total of their latest snapshot, counting a course with no
 * snapshot as -1. For example, 5 against 2 returns 3, which places the 5 later unless reverse
 * swaps the operands.
 */
package se.peldelin.roberi.moodle.model.comparators;

import java.util.Comparator;

import se.peldelin.roberi.moodle.model.Course;

public class NeedsGradingComparator implements Comparator<Course> {

	private final boolean reverse;

	public NeedsGradingComparator(boolean reverse) {
		this.reverse = reverse;
	}

	@Override
	public int compare(Course lhs, Course rhs) {
		int lhsVal = lhs.getLatestStatistics() == null ? -1 : lhs.getLatestStatistics().getNeedsGradingCount();
		int rhsVal = rhs.getLatestStatistics() == null ? -1 : rhs.getLatestStatistics().getNeedsGradingCount();
		if (reverse)
			return rhsVal - lhsVal;
		else
			return lhsVal - rhsVal;
	}

}
