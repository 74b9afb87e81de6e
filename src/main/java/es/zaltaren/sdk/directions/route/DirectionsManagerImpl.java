/*
 * Computes an indoor route between two points of the same building. requestDirections validates
 * the request and fetches the building asynchronously through the CartographyFetcher. It then runs
 * RouteComputer on the fetched building and graph, builds indications when floors are present, and
 * posts either a Route or an Error to the callback through the SDK main handler. The deprecated
 * static calculateRoute does the same computation synchronously from building data the caller
 * already has: it converts raw points into steps itself, sets no indications and returns null on
 * compute errors. Both share checkRequest, and both may swap the request for its legacy form
 * before computing.
 */
package es.zaltaren.sdk.directions.route;

import es.zaltaren.sdk.communication.remote.CartographyFetcher;
import es.zaltaren.sdk.configuration.internal.NetworkConfigAdapter;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.directions.route.graph.RouteComputer;
import es.zaltaren.sdk.directions.route.indications.IndicationBuilder;
import es.zaltaren.sdk.directions.route.path.RouteStepConverter;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.internal.BuildingData;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.directions.routing.graph.GraphModel;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Get a route between two indoor points.
 */
public class DirectionsManagerImpl implements DirectionsManager {

    private static final String TAG = DirectionsManagerImpl.class.getSimpleName();
    /**
     * Source of building data for requestDirections only; the static calculateRoute never touches
     * it.
     */
    private final CartographyFetcher cartographyFetcher;

    public DirectionsManagerImpl(CartographyFetcher cartographyFetcher) {
        this.cartographyFetcher = cartographyFetcher;
    }

    /**
     * Calculate a route between two points belonging to the same building.
     * @param building containing the start and end points of the route.
     * @param buildingFloors floors of the building, included in the route.
     * @param buildingGraph representing the possible routes in the building.
     * @param request with the start and end points.
     * @return route or null if error is produced.
     */
    @Deprecated
    public static Route calculateRoute(Building building, Collection<Floor> buildingFloors, GraphModel buildingGraph, DirectionsRequest request) {
        // Dereferenced up front, so a missing building or end point fails with a NullPointerException
        building.getName();
        request.getFrom().getCartesianCoordinate().getX();
        request.getFrom().getCartesianCoordinate().getY();
        request.getTo().getCartesianCoordinate().getX();
        request.getTo().getCartesianCoordinate().getX();
        // Validation errors are not caught here, so the IllegalArgumentException from checkRequest
        // reaches the caller, whereas requestDirections turns it into a failure callback.
        checkRequest(request);
        DirectionsRequest computeRequest = request;
        // The legacy form is used only when there are no legacy options, the mode is not
        // CHOOSE_SHORTEST and the modifiers are not valid, as in requestDirections; otherwise the
        // request is computed as given.
        if (!request.getOptions().containsLegacyOptions()
                && request.getAccessibilityMode() != DirectionsRequest.AccessibilityMode.CHOOSE_SHORTEST
                && !request.containsValidModifiers()) {
            computeRequest = request.legacyRequest();
        }
        HashMap<String, Object> routeData;
        try {
            RouteComputer routeComputer = RouteComputer.forBuilding(building, buildingGraph);
            routeData = routeComputer.compute(computeRequest);
        } catch (RouteComputer.RouteComputeException e) {
            // Any RouteComputeException, whatever its kind, is collapsed into a null result; the
            // caller cannot tell why the computation failed.
            return null;
        }
        // Unlike requestDirections, which reads ready-made "steps", this path reads the raw
        // "points" entry and converts it to steps with RouteStepConverter.
        ArrayList points = (ArrayList) routeData.get("points");
        List restrictions = (List) routeData.get("restrictions");
        List<RouteStep> steps = RouteStepConverter.convert(points);
        return new Route.Builder()
                .request(request)
                .steps(steps)
                .indications(null)
                .building(building)
                .buildingFloors(buildingFloors)
                .restrictions(restrictions)
                .build();
    }

    /**
     * Request a route between two indoor points.
     * Both points must belong to the same building.
     *
     * @param request object detailing the requested route.
     * @param callback to inform success and failure.
     * @return true if the request wasn't malformed and the internal computations were started.
     */
    @Override
    public boolean requestDirections(final DirectionsRequest request, final Handler<Route> callback) {
        long calcDirInitTime = System.currentTimeMillis();
        
        // failWith throws, so a null callback or request escapes as an IllegalArgumentException to
        // the caller; there is no callback yet to report it through.
        if (callback == null)   failWith("callback was null");
        if (request == null)    failWith("request was null");

        try {
            // From here on, errors reach the caller only through the callback; the method returns
            // false only when validation fails and true once the fetch has been started.
            checkRequest(request);
        } catch (IllegalArgumentException e) {
            notifyFailure(callback, DirectionsErrorFactory.fromException(e));
            return false;
        }

        // A one-element array lets the anonymous handler set the flag, since local variables
        // captured by an inner class must be effectively final.
        final boolean[] legacy = {false};
        // Load cartography
        String buildingId = request.getFrom().getBuildingIdentifier();
        // The fetch is configured not to preload images; the code below reads only the building,
        // its floors and its graph.
        NetworkOptions networkOptions = new NetworkOptionsImpl.Builder()
                .setPreloadImages(Boolean.FALSE)
                .build();
        // The building is taken from the start point alone; checkRequest has already ensured that
        // the end point names the same building.
        cartographyFetcher.fetchBuilding(buildingId, new NetworkConfigAdapter().toRequestConfig(networkOptions), new Handler<BuildingData>() {
            @Override
            public void onSuccess(BuildingData buildingData) {
                DirectionsRequest computeRequest;
                // Unlike calculateRoute, legacy options are not consulted here, so the legacy form
                // is chosen whenever the mode is not CHOOSE_SHORTEST and there are no valid
                // modifiers.
                if (request.getAccessibilityMode() != DirectionsRequest.AccessibilityMode.CHOOSE_SHORTEST && !request.containsValidModifiers()) {
                    computeRequest = request.legacyRequest();
                    legacy[0] = true;
                } else
                    computeRequest = request;

                HashMap<String, Object> routeData;
                try {
                    RouteComputer routeComputer = RouteComputer.forBuilding(buildingData.getBuilding(), buildingData.graph);
                    routeData = routeComputer.compute(computeRequest);
                } catch (RouteComputer.RouteComputeTimeoutException e) {
                    notifyFailure(callback, DirectionsErrorFactory.timeout());
                    return;
                } catch (RouteComputer.RouteComputeFailureException e) {
                    notifyFailure(callback, DirectionsErrorFactory.failure());
                    return;
                } catch (RouteComputer.RouteComputeException e) {
                    notifyFailure(callback, DirectionsErrorFactory.computeError());
                    return;
                }

                List restrictions = (List) routeData.get("restrictions");
                List<RouteStep> steps = (List<RouteStep>) routeData.get("steps");

                // A legacy computation that still returned restrictions is reported as a failure
                // rather than as a route.
                if (legacy[0] && !restrictions.isEmpty()) {
                    notifyFailure(callback, DirectionsErrorFactory.failure());
                    return;
                }

                long calcDirIndicationsInitTime = System.currentTimeMillis();
                final IndicationBuilder indicationBuilder = new IndicationBuilder();
                Collection<Floor> floors = buildingData.getFloors();
                // Without floors the route carries an empty indication list; otherwise indications
                // are built from the steps, the floors indexed by IndicationBuilder, and the
                // request's starting bearing.
                List<Indication> indications = floors == null
                        ? Collections.<Indication>emptyList()
                        : indicationBuilder.build(steps,
                        IndicationBuilder.indexFloors(floors),
                        request.getBearingFrom());
                long calcDirFinishTime = System.currentTimeMillis();

                notifySuccess(callback, new Route.Builder()
                        .request(request)
                        .steps(steps)
                        .indications(indications)
                        .building(buildingData.getBuilding())
                        .buildingFloors(buildingData.getFloors())
                        .restrictions(restrictions)
                        .build());

                long calcDirTotalTime = System.currentTimeMillis();
            }
            @Override
            public void onFailure(Error error) {
                // Fetch errors are translated into directions errors before they reach the
                // caller's handler.
                notifyFailure(callback, DirectionsErrorFactory.fromError(error));
            }
        });

        return true;
    }

    /**
     * A null request passes silently here: requestDirections rejects it earlier, and
     * calculateRoute has already dereferenced it. Each failWith throws, so later checks run only
     * after earlier ones pass; for example, a null start point never reaches isOutdoor.
     */
    private static void checkRequest(DirectionsRequest request) {
        if (request == null) {
            return;
        }

        Point from = request.getFrom();
        Point to = request.getTo();

        if (from == null)                   failWith("request.getFrom() was null");
        if (to == null)                     failWith("request.getTo() was null");
        if (from.isOutdoor())               failWith("request.getFrom() was not indoor");
        if (to.isOutdoor())                 failWith("request.getTo() was not indoor");
        if (!from.getBuildingIdentifier().equals(to.getBuildingIdentifier()))
            failWith("request.getFrom() and request.getTo() are in different buildings." +
                    " Routing between different buildings is not supported yet");
    }

    private void notifySuccess(final Handler<Route> handler, final Route route) {
        // Both notify methods post to the SDK main handler, so the handler always runs there and
        // never inline, even for the validation failure raised synchronously in requestDirections.
        ZaltarenSdkInternal.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess(route);
            }
        });
    }

    private void notifyFailure(final Handler<Route> handler, final Error error) {
        ZaltarenSdkInternal.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(error);
            }
        });
    }


    /*---------------------------------------------------------------------------------------------
    *                                                                                  §UTILITY §§§
    ---------------------------------------------------------------------------------------------*/

    private static void failWith(String message) {
        // Every validation failure in this class surfaces as an IllegalArgumentException carrying
        // the given message.
        throw new IllegalArgumentException(message);
    }

}
