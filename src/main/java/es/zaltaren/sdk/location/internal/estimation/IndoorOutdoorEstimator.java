/*
 * Contract for a component that turns satellite snapshots into an indoor or outdoor verdict,
 * configured through a ClassifierConfig and reporting the mean signal strength it last used.
 */
package es.zaltaren.sdk.location.internal.estimation;

import es.zaltaren.sdk.location.internal.classifier.config.ClassifierConfig;
import es.zaltaren.sdk.location.internal.satellites.SatelliteSnapshot;

import java.util.List;

public interface IndoorOutdoorEstimator {
  enum Environment {
    OUTDOOR, INDOOR
  }

  float getMeanSignal();

  IndoorOutdoorEstimator.Environment classify(List<SatelliteSnapshot> snapshots);

  void setConfig(ClassifierConfig config);
}
