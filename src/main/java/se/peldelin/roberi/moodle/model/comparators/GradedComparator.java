/*
 * Orders courses by the graded count of their latest statistics snapshot, counting a course with
 * no snapshot as -1. reverse swaps the operands so larger counts come first.
 */
package se.peldelin.roberi.moodle.model.comparators;

import java.util.Comparator;

import se.peldelin.roberi.moodle.model.Course;

public class GradedComparator implements Comparator<Course> {

	private final boolean reverse;

	public GradedComparator(boolean reverse) {
		this.reverse = reverse;
	}

	@Override
	public int compare(Course lhs, Course rhs) {
		int lhsVal = lhs.getLatestStatistics() == null ? -1 : lhs
				.getLatestStatistics().getGradedCount();
		int rhsVal = rhs.getLatestStatistics() == null ? -1 : rhs
				.getLatestStatistics().getGradedCount();
		if (reverse)
			return rhsVal - lhsVal;
		else
			return lhsVal - rhsVal;
	}

}
