/*
 * Empty package-private class with no members or behavior.
 */
package se.peldelin.roberi.moodle;

class Placeholder {}
