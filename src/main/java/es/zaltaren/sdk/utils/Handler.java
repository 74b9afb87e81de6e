package es.zaltaren.sdk.utils;

import es.zaltaren.sdk.error.Error;

/**
 * Receives the outcome of an SDK call.
 */
public interface Handler<T> {

    /** Ignores both outcomes. */
    Handler EMPTY_HANDLER = new Handler() {
        @Override
        public void onSuccess(Object object) {
        }

        @Override
        public void onFailure(Error error) {
        }
    };

    void onSuccess(T object);

    void onFailure(Error error);
}
