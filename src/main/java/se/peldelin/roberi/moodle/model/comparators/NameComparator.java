/*
 * Orders courses by name, ignoring case. The public constructor fixes ascending order; reverse
 * would swap the operands to flip it.
 */
package se.peldelin.roberi.moodle.model.comparators;

import java.util.Comparator;

import se.peldelin.roberi.moodle.model.Course;

public class NameComparator implements Comparator<Course> {
	
	private final boolean reverse;
	
	public NameComparator() {
		this(false);
	}
	
	private NameComparator(boolean reverse) {
		this.reverse = reverse;
	}
	
	@Override
	public int compare(Course lhs, Course rhs) {
		if (reverse) {
			return rhs.getName().compareToIgnoreCase(lhs.getName());
		} else {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	}

}
