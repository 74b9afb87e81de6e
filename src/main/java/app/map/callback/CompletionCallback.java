/*
 * Single-method callback signalling that some work has finished, carrying no result.
 */
package app.map.callback;

public interface CompletionCallback {
  void onFinished();
}
