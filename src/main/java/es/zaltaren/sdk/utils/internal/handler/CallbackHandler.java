package es.zaltaren.sdk.utils.internal.handler;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/**
 * A step of a chain: handles the success itself and passes failures on to the next handler.
 */
public abstract class CallbackHandler<T> implements Handler<T> {
    private final Handler<?> next;

    public CallbackHandler(Handler<?> next) {
        this.next = next;
    }

    @Override
    public void onFailure(Error error) {
        next.onFailure(error);
    }
}
