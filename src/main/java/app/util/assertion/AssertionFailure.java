package app.util.assertion;

/**
 * Thrown when a certain assertion fails
 */
public class AssertionFailure extends RuntimeException {
    /**
     * Unchecked, so callers of the assertions need no throws clause.
     */
    public AssertionFailure() {
        super();
    }

    public AssertionFailure(String message) {
        super(message);
    }
}
