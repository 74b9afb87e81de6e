package es.zaltaren.sdk.location;

import es.zaltaren.sdk.error.Error;

/**
 * Tells whether a {@link LocationParametersUpdate} was applied to the running request.
 */
public interface LocationParametersUpdateListener {
    void onApplied(LocationParametersUpdate update);

    void onError(Error error);
}
