/*
 * Callback with separate success and error paths for reporting one outcome.
 */
package unnamed;

/** Takes one call's outcome: a result, or an error code and message. */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message);
}
