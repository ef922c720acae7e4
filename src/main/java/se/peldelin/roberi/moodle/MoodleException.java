/*
 * Checked exception carrying only a message, so callers must declare or catch it.
 */
package se.peldelin.roberi.moodle;

public class MoodleException extends Exception {
    public MoodleException( String message) {
        super(message);
    }
}
