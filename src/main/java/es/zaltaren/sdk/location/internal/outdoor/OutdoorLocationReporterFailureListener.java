/*
 * Failure callback for a Play services task that keeps a reference to the OutdoorLocationReporter
 * it was created for.
 */
package es.zaltaren.sdk.location.internal.outdoor;

import com.google.android.gms.tasks.OnFailureListener;

public final class OutdoorLocationReporterFailureListener implements OnFailureListener {
  final OutdoorLocationReporter reporter;

  public OutdoorLocationReporterFailureListener(OutdoorLocationReporter reporter) {
    this.reporter = reporter;
  }

  // Failures are ignored.
  @Override public final void onFailure(Exception e) {
  }
}
