package app.map.callback;

/**
 * Callback that gets either a typed result or an integer error code with a message.
 */
public interface ResultCallback<T> {
  void onSuccess(T result);

  void onError(int errorCode, String message);
}
