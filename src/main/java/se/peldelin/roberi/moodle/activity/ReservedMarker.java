/*
 * Declares an empty package-private class with no fields or methods.
 */
package se.peldelin.roberi.moodle.activity;

class ReservedMarker {
}
