/*
 * Classifies the device as indoor or outdoor from satellite signal strength, using a two-state
 * hidden Markov filter. Each classify call turns the newest snapshot into a single observation,
 * which is outdoor when enough satellites have a strong mean SNR and indoor otherwise. It then
 * predicts the next state with a fixed transition matrix and weights that prediction by the
 * emission probabilities from the config. The resulting state probabilities are kept between
 * calls, so one instance should follow one stream of snapshots in time order. Every call also
 * broadcasts the verdict, the satellite count and the mean SNR.
 */
package es.zaltaren.sdk.location.internal.estimation;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.internal.classifier.config.ClassifierConfig;
import es.zaltaren.sdk.location.internal.satellites.SatelliteInfo;
import es.zaltaren.sdk.location.internal.satellites.SatelliteSnapshot;

import java.util.ArrayList;
import java.util.List;

public final class HmmIndoorOutdoorEstimator implements IndoorOutdoorEstimator {
  private static final String logTag = HmmIndoorOutdoorEstimator.class.getSimpleName();

  /**
   * These fields are static and non-final, so they are shared by every instance.
   */
  private static int indoorIndex = 0;
  /**
   * Column and row index of the outdoor state in every matrix and probability array; the indoor
   * state uses index 0.
   */
  private static int outdoorIndex = 1;
  /**
   * The filter only looks at a snapshot when it has strictly more usable satellites than this,
   * which means at least five.
   */
  private static int minSamples = 4;
  /**
   * Each state keeps itself with probability 0.99 per step, so a single contrary observation moves
   * the estimate only slightly.
   */
  private static float[][] transitionMatrix = new float[][] { { 0.99f, 0.01f }, { 0.01f, 0.99f } };

  /**
   * Indoor and outdoor probability, starting undecided and rewritten in place by each classify
   * call.
   */
  private float[] stateProbabilities = new float[] { 0.5f, 0.5f };
  final float smoothing = 0.05f;
  private int sampleCount = 0;
  private float meanSignal = 0;
  private ClassifierConfig config = ClassifierConfig.DEFAULT;
  private float[][] emissionMatrix = new float[][] { { 0.8f, 0.2f }, { 0.2f, 0.8f } };

  /**
   * Divides each entry by the sum of all entries, in place, and returns the same array. The
   * smoothing added to the emissions keeps that sum above zero here.
   */
  private static float[] normalize(float[] array) {
    float sum = 0;
    for (float value : array) {
      sum += value;
    }
    for (int index = 0; index < array.length; ++index) {
      array[index] = array[index] / sum;
    }
    return array;
  }

  /**
   * Builds a new list holding only satellites with a non-zero SNR, and leaves the input list
   * unchanged.
   */
  private static List<SatelliteInfo> filterNonZero(List<SatelliteInfo> list) {
    List<SatelliteInfo> filteredList = new ArrayList<>();
    for (SatelliteInfo satelliteInfo : list) {
      if (satelliteInfo.snr != 0) {
        filteredList.add(satelliteInfo);
      }
    }
    return filteredList;
  }

  @Override public final float getMeanSignal() {
    return meanSignal;
  }

  /**
   * The observation defaults to indoor whenever the snapshot list is empty or the newest snapshot
   * has five or fewer usable satellites; in those cases the count and mean are reported as 0.
   */
  @Override public final Environment classify(List<SatelliteSnapshot> snapshots) {
    // Find last observation
    int currentObservation = indoorIndex;
    if (!snapshots.isEmpty()) {
      // Take last element
      float meanStrength = 0;
      List<SatelliteInfo> satelliteStatuses = new ArrayList<>();
      satelliteStatuses.addAll(snapshots.get(snapshots.size() - 1).satellites);
      satelliteStatuses = filterNonZero(satelliteStatuses);
      if (satelliteStatuses.size() > minSamples) {
        if (!satelliteStatuses.isEmpty()) {
          for (SatelliteInfo status : satelliteStatuses) {
            meanStrength = meanStrength + status.snr;
          }
          meanStrength = meanStrength / ((float) satelliteStatuses.size());
        }
        sampleCount = satelliteStatuses.size();
        this.meanSignal = meanStrength;
        // A mean that is exactly equal to the threshold counts as indoor.
        currentObservation =
            meanStrength > config.threshold ? outdoorIndex : indoorIndex;
      } else {
        sampleCount = 0;
        meanSignal = 0;
      }
    } else {
      sampleCount = 0;
      meanSignal = 0;
    }
    // Prediction
    float[] predictions = new float[2];
    // Prediction step of the filter: each state's probability is the sum over both previous states
    // of the previous probability times the transition probability. From {0.5, 0.5} this gives
    // 0.5*0.99 + 0.5*0.01 = 0.5 for each state.
    predictions[0] =
        stateProbabilities[indoorIndex] * transitionMatrix[indoorIndex][indoorIndex]
            + stateProbabilities[outdoorIndex] * transitionMatrix[outdoorIndex][indoorIndex];
    predictions[1] =
        stateProbabilities[indoorIndex] * transitionMatrix[indoorIndex][outdoorIndex]
            + stateProbabilities[outdoorIndex] * transitionMatrix[outdoorIndex][outdoorIndex];
    // Update
    float[] emission = new float[2];
    emission[0] = emissionMatrix[indoorIndex][currentObservation];
    emission[1] = emissionMatrix[outdoorIndex][currentObservation];
    // Adding 0.05 to both emissions keeps every state possible and the normalizing sum above zero.
    // With the default matrix and an outdoor observation, the emissions {0.2, 0.8} become {0.25,
    // 0.85}, which normalize to about {0.227, 0.773}.
    emission[0] += smoothing;
    emission[1] += smoothing;
    emission = normalize(emission);
    // joint is the same array object as stateProbabilities, so it is overwritten here. That is
    // only correct because predictions were already computed from the old values.
    float[] joint = stateProbabilities;
    joint[indoorIndex] = predictions[indoorIndex] * emission[indoorIndex];
    joint[outdoorIndex] = predictions[outdoorIndex] * emission[outdoorIndex];
    // Continuing the example, {0.5*0.227, 0.5*0.773} normalizes to {0.227, 0.773}, so the next
    // line picks OUTDOOR. A probability of exactly 0.5 gives INDOOR.
    stateProbabilities = normalize(joint);
    Environment environment = stateProbabilities[outdoorIndex] > 0.5 ?
        Environment.OUTDOOR :
        Environment.INDOOR;
    ZaltarenSdkInternal.getBroadcaster()
        .notifyIndoorOutdoorInfo(environment.name(), sampleCount,
            meanSignal);
    return environment;
  }

  /**
   * Replaces the emission matrix with the one held by the config; the config's threshold is read
   * afresh on each classify call.
   */
  @Override public final void setConfig(ClassifierConfig config) {
    this.config = config;
    this.emissionMatrix = config.emissionMatrix;
  }
}
