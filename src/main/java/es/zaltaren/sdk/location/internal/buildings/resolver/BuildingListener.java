/*
 * Callback for a building lookup, which reports either the cartography models found or an error.
 */
package es.zaltaren.sdk.location.internal.buildings.resolver;

import es.zaltaren.sdk.model.cartography.internal.CartographyModel;

import java.util.List;

public interface BuildingListener {

    void onBuildingsFound(List<? extends CartographyModel> buildings);

    void onError(es.zaltaren.sdk.error.Error error);
}
