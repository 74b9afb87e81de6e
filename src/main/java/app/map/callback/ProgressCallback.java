package app.map.callback;

/**
 * Adds progress reports, passed as untyped varargs, to the completion callback.
 */
public interface ProgressCallback extends CompletionCallback {
    void onProgress(Object... values);
}
