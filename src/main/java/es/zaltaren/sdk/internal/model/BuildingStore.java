package es.zaltaren.sdk.internal.model;

import es.zaltaren.sdk.communication.remote.CartographyFetcher;
import es.zaltaren.sdk.v1.aps.ApsModels.BuildingAps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The AP models kept on disk before the model_aps table: one BuildingAps file a building, named
 * by its id, in the client's cache directory under "buildings".
 */
public final class BuildingStore {
    private final File directory;

    public BuildingStore(CartographyFetcher client) {
        this.directory = new File(client.cache.directory, "buildings");
    }

    /** The building's models, or null when none are stored or the file cannot be read. */
    public BuildingAps get(String buildingId) {
        try (InputStream in = new FileInputStream(new File(directory, buildingId))) {
            return BuildingAps.parseFrom(in);
        } catch (IOException e) {
            return null;
        }
    }
}
