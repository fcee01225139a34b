/*
 * Single accessor for a duration whose name marks it as microseconds.
 */
package unnamed;

public interface Timeline {
    long getDurationUs();
}
