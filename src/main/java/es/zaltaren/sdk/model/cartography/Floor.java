package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.Resource;

import java.util.Map;

/**
 * A floor of a building, with its level number and the address of its map image.
 */
public class Floor extends Resource {
    private final String buildingIdentifier;
    private final int level;
    private final String name;
    private final String mapUrl;

    public Floor(String identifier, String buildingIdentifier, int level, String name, String mapUrl,
            Map<String, String> customFields) {
        super(identifier, customFields);
        this.buildingIdentifier = buildingIdentifier;
        this.level = level;
        this.name = name;
        this.mapUrl = mapUrl;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public int getLevel() {
        return level;
    }

    /** The level number, as the app reads it. */
    public int getFloor() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getMapUrl() {
        return mapUrl;
    }
}
