/*
 * Builds DIRECTIONS-domain errors through ErrorImpl.Builder; each factory method fixes a code and
 * a message, while fromError keeps another error's code and message but moves it into the
 * directions domain.
 */
package es.zaltaren.sdk.directions.route;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.error.impl.ErrorImpl;

/**
 * The errors a route request reports to its handler.
 */
final class DirectionsErrorFactory {
    static final int INVALID_REQUEST = 1;
    static final int TIMEOUT = 2;
    static final int NO_ROUTE = 3;
    static final int COMPUTE_ERROR = 4;

    private DirectionsErrorFactory() {
    }

    static Error fromException(Exception e) {
        // The exception's message can be null, which gives an error with a null message.
        return create(INVALID_REQUEST, e.getMessage());
    }

    static Error timeout() {
        return create(TIMEOUT, "The route computation took too long");
    }

    static Error failure() {
        return create(NO_ROUTE, "No route was found between the requested points");
    }

    static Error computeError() {
        return create(COMPUTE_ERROR, "The route could not be computed");
    }

    /** A failure to load the building's cartography, with its code and message. */
    static Error fromError(Error error) {
        // The code is kept from the source error, so it can equal one of the four codes above.
        return create(error.getCode(), error.getMessage());
    }

    private static Error create(int code, String message) {
        return new ErrorImpl.Builder().domain(Error.Domain.DIRECTIONS).code(code).message(message).build();
    }
}
