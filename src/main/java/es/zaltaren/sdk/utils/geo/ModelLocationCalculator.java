package es.zaltaren.sdk.utils.geo;

import es.zaltaren.sdk.communication.remote.CommunicationClient;
import es.zaltaren.sdk.location.internal.classifier.config.ClassifierConfig;
import es.zaltaren.sdk.model.location.internal.BuildingLocationInfo;

/**
 * The indoor/outdoor classifier config the server sets for a building: the mean satellite SNR
 * threshold in its custom field "snr_threshold", with the default emission matrix.
 */
public final class ModelLocationCalculator {
    private final BuildingLocationInfo info;

    public ModelLocationCalculator(BuildingLocationInfo info, CommunicationClient client) {
        this.info = info;
    }

    /** Throws when the building has no threshold or it is not a number. */
    public ClassifierConfig calculate() throws Exception {
        String threshold = info.getBuildingInfo().getBuilding().getCustomFields().get("snr_threshold");
        if (threshold == null) {
            throw new IllegalStateException("No SNR threshold for building " + info.buildingId);
        }
        return new ClassifierConfig(Float.parseFloat(threshold), ClassifierConfig.DEFAULT.emissionMatrix);
    }
}
