package es.zaltaren.sdk.model.location;

/**
 * Which beacons positioning listens to: those whose proximity UUID is the given one.
 */
public final class BeaconFilter {
    private final String uuid;

    private BeaconFilter(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public static final class Builder {
        private String uuid;

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public BeaconFilter build() {
            return new BeaconFilter(uuid);
        }
    }
}
