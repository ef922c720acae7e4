/*
 * Declares an empty package-private class with no members.
 */
package se.peldelin.roberi.moodle.fragment;

class UnusedFragmentStubF {
}
