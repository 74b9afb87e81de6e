package es.zaltaren.sdk.location.internal.classifier.config;

import es.zaltaren.sdk.location.OutdoorLocationOptions;

/**
 * The indoor/outdoor classifier's parameters: the mean satellite SNR (dB-Hz) above which the sky
 * counts as open, and the HMM emission matrix indexed [state][observation], indoor first.
 */
public final class ClassifierConfig {

    public static final ClassifierConfig DEFAULT = new ClassifierConfig(25f, new float[][]{{0.8f, 0.2f}, {0.2f, 0.8f}});
    // With the open-sky detector a clear sky is required: a higher threshold, a stricter outdoor emission.
    static final ClassifierConfig OPEN_SKY = new ClassifierConfig(30f, new float[][]{{0.9f, 0.1f}, {0.3f, 0.7f}});

    public final float threshold;
    public final float[][] emissionMatrix;

    public ClassifierConfig(float threshold, float[][] emissionMatrix) {
        this.threshold = threshold;
        this.emissionMatrix = emissionMatrix;
    }

    public static ClassifierConfig fromOptions(OutdoorLocationOptions options) {
        return options != null && options.enableOpenSkyDetector() ? OPEN_SKY : DEFAULT;
    }

    public static ClassifierConfig from(OutdoorLocationOptions settings) {
        return fromOptions(settings);
    }
}
