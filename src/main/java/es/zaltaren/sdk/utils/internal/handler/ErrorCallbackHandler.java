package es.zaltaren.sdk.utils.internal.handler;

import es.zaltaren.sdk.utils.Handler;

/**
 * Passes successes on to the next handler and handles the failure itself.
 */
public abstract class ErrorCallbackHandler<T> implements Handler<T> {
    private final Handler<T> next;

    public ErrorCallbackHandler(Handler<T> next) {
        this.next = next;
    }

    @Override
    public void onSuccess(T object) {
        next.onSuccess(object);
    }
}
