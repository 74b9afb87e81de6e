/*
 * Receives the organization's building list fetched during initialization and prepares the
 * positioner with it. On success it stores the list, sets up optional geofence resolution and
 * model downloads, and tries a cached indoor location. It then sets buildingsReady, which the
 * initialization poll waits for before moving to STARTED.
 */
package es.zaltaren.sdk.location.internal.estimation;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.internal.LocationErrors;
import es.zaltaren.sdk.model.cartography.internal.BuildingModel;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;

public final class BuildingsLoadCallback implements Handler<List<BuildingModel>> {

    final IndoorOutdoorPositioner positioner;

    public BuildingsLoadCallback(IndoorOutdoorPositioner positioner) {
        this.positioner = positioner;
    }

    @Override
    public void onSuccess(List<BuildingModel> buildingModelList) {
        // An empty list stops the service here, which also keeps logStarted from reading the first
        // element of an empty list.
        if (buildingModelList.isEmpty()) {
            positioner.sendError(LocationErrors.noBuildings());
            positioner.setStatus(ServiceStatus.STOPPED);
            return;
        }
        positioner.buildings = buildingModelList;
        if (positioner.request.useGps() && positioner.request.getOutdoorLocationOptions().useGeofencesInBuildingSelector()){
            positioner.resolveGpsBuildings(buildingModelList);
        }
        positioner.logStarted(buildingModelList);
        if (positioner.buildingsHolder != null) {
            positioner.buildingsHolder.buildings = buildingModelList;
        }
        if (positioner.scansDetector != null) {
            positioner.downloadAllBuildings(buildingModelList);
        }
        positioner.useCachedLocation();

        // In single-building mode the requested building must be in the list; otherwise the
        // service stops and buildingsReady stays false.
        if (!positioner.request.useGlobalLocation() && positioner.findBuilding(positioner.request.getBuildingIdentifier()) == BuildingModel.UNKNOWN) {
            positioner.sendError(LocationErrors.buildingNotFound());
            positioner.setStatus(ServiceStatus.STOPPED);
        } else {
            positioner.buildingsReady = true;
        }
    }

    @Override
    public void onFailure(Error error) {
        positioner.sendError(error);
        positioner.setStatus(ServiceStatus.STOPPED);
    }
}
