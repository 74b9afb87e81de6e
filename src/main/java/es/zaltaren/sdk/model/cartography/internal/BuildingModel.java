package es.zaltaren.sdk.model.cartography.internal;

import es.zaltaren.sdk.model.cartography.Building;

/**
 * A building as the server describes it, with its active flag.
 */
public class BuildingModel extends Building {
    public static final BuildingModel UNKNOWN = (BuildingModel) new Builder().identifier("-1").build();

    private final boolean active;
    /** Whether the building has BLE or Wi-Fi transmitters to position with. */
    public final boolean hasRadios;

    protected BuildingModel(Builder builder) {
        super(builder);
        active = builder.active;
        hasRadios = builder.hasRadios;
    }

    public boolean isActive() {
        return active;
    }

    public static class Builder extends Building.Builder {
        boolean active = true;
        boolean hasRadios = true;

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public Builder hasRadios(boolean hasRadios) {
            this.hasRadios = hasRadios;
            return this;
        }

        @Override
        public BuildingModel build() {
            return new BuildingModel(this);
        }
    }
}
