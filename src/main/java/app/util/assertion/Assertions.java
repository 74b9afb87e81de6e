package app.util.assertion;

/**
 * Helper-class for common assertions
 *
 * Instead of using Java's assertion-facility, this class will always check
 * assertions. In case of violation, an
 * {@link AssertionFailure} runtime exception will be thrown at runtime.
 */
public class Assertions {

    /**
     * Checks a given condition to be true
     *
     * @param condition
     *            the assertion-condition that needs to be true in order to
     *            pass the assertion.
     */
    public static void require(boolean condition) {
        requireWithMessage(condition, null);
    }

    /**
     * Checks a given condition to be true
     *
     * @param condition
     *            the assertion-condition that needs to be true in order to
     *            pass the assertion.
     * @param message
     *            an optional detail message to be used if the assertion fails;
     *            may be null.
     */
    public static void requireWithMessage(boolean condition, String message) {
        // Checked on every call whatever the JVM's -ea setting, so these checks still run in
        // release builds.
        if (condition == false) {
            // A null message gives a failure with no detail message, not the text "null".
            if (message == null) {
                throw new AssertionFailure();
            } else {
                throw new AssertionFailure(message);
            }
        }
    }

    /**
     * Always fails the assertion with the default error-message
     */
    public static void unreachable() {
        unreachableWithMessage(null);
    }

    /**
     * Always fails the assertion with an optional error-message
     *
     * @param message
     *            an optional detail message to be used if the assertion fails;
     *            may be null.
     */
    public static void unreachableWithMessage(String message) {
        // A null message gives just "Should never reach here"; otherwise ": " and the message are
        // appended. The method is void though it always throws, so callers may still need a return
        // after it to compile.
        throw new AssertionFailure("Should never reach here"
                                   + (message == null ? "" : ": " + message));
    }

}
