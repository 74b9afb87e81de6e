/*
 * Requests routes and turn-by-turn navigation through the SDK's directions and navigation managers
 * over the local SdkCloudServer's hospital building. setUp logs in, fetches the first building and
 * loads its full BuildingInfo, whose indoor POIs give the start and end points. route() builds a
 * DirectionsRequest and waits on a ZaltarenSdkCloudTest.Answer; places() flattens a route into
 * "floor:x,y" strings with rounded metres so whole paths compare as text. The tests check a
 * one-floor route's points and indications, stairs against an accessible elevator route, failing
 * requests, and the progress, off-route and arrival callbacks of a navigation session fed fake
 * locations.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import es.zaltaren.sdk.navigation.NavigationListener;
import es.zaltaren.sdk.navigation.NavigationRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.sdkcloud.SdkCloudServer;

/** Routes and navigation between POIs of the cloud stand-in's hospital, as the app asks for them. */
@RunWith(RobolectricTestRunner.class)
public class DirectionsNavigationTest {
    /**
     * Loaded once per test in setUp; poi() searches its indoor POIs.
     */
    private BuildingInfo info;

    @Before
    public void setUp() throws Exception {
        SdkCloudServer.start();
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
        ZaltarenSdkCloudTest.Answer<Collection<Building>> buildings = new ZaltarenSdkCloudTest.Answer<>();
        ZaltarenSdk.communicationManager().fetchBuildings(buildings);
        ZaltarenSdkCloudTest.Answer<BuildingInfo> answer = new ZaltarenSdkCloudTest.Answer<>();
        ZaltarenSdk.communicationManager().fetchBuildingInfo(buildings.await().iterator().next(), answer);
        info = answer.await();
    }

    /**
     * Returns the position of the indoor POI with that identifier, or fails the test with the
     * identifier as the message.
     */
    private Point poi(String id) {
        for (Poi poi : info.getIndoorPOIs()) {
            if (id.equals(poi.getIdentifier())) {
                return poi.getPosition();
            }
        }
        throw new AssertionError(id);
    }

    private ZaltarenSdkCloudTest.Answer<Route> route(Point from, Point to, boolean accessible) throws Exception {
        ZaltarenSdkCloudTest.Answer<Route> answer = new ZaltarenSdkCloudTest.Answer<>();
        // The accessible flag decides whether stairs may be used.
        DirectionsRequest request = new DirectionsRequest.Builder().from(from, null).to(to).isAccessible(accessible).build();
        ZaltarenSdk.directionsManager().requestDirections(request, answer);
        // The result is not checked here, so callers can inspect either value or error.
        answer.await();
        return answer;
    }

    /**
     * For example a point on floor "11" at (34.6, 40.2) becomes "11:35,40".
     */
    private static List<String> places(Route route) {
        List<String> places = new ArrayList<>();
        for (Point point : route.getPoints()) {
            places.add(point.getFloorIdentifier() + ":" + Math.round(point.getCartesianCoordinate().getX())
                    + "," + Math.round(point.getCartesianCoordinate().getY()));
        }
        return places;
    }

    @Test
    public void routeOnOneFloorGoesAheadThenTurns() throws Exception {
        Route route = route(poi("101"), poi("105"), false).value;
        // From POI 101 at (5,40) to 105 at (110,45): straight along y = 40 through 35 and 60 to
        // 110, then 5 m up to the door.
        assertEquals("[11:5,40, 11:35,40, 11:60,40, 11:110,40, 11:110,45]", places(route).toString());
        assertEquals(2, route.getIndications().size());
        Indication ahead = route.getIndications().get(0);
        assertEquals(Indication.Action.GO_AHEAD, ahead.getIndicationType());
        // GO_AHEAD covers 30 + 25 + 50 = 105 m, from x = 5 to x = 110.
        assertEquals(105, ahead.getDistance(), 1e-9);
        assertEquals(2, ahead.getStepIdxDestination());
        Indication turn = route.getIndications().get(1);
        assertEquals(Indication.Action.TURN, turn.getIndicationType());
        assertEquals(Indication.Orientation.LEFT, turn.getOrientationType());
        // The final TURN LEFT covers the remaining 5 m, from y = 40 to y = 45.
        assertEquals(5, turn.getDistance(), 1e-9);
    }

    @Test
    public void stairsAreShortestAndAnAccessibleRouteTakesTheElevator() throws Exception {
        // The pharmacy (ground floor) to radiology (first floor); radiology lies beside a path.
        Route shortest = route(poi("109"), poi("205"), false).value;
        List<String> places = places(shortest);
        // The shortest path crosses at (20,70) on both floors, where the stairs are, and the route
        // lists "stairs" as its one restriction.
        assertTrue(places.toString(), places.containsAll(Arrays.asList("11:20,70", "12:20,70")));
        assertEquals(Collections.singletonList("stairs"), shortest.getRestrictions());
        boolean changesFloor = false;
        for (Indication indication : shortest.getIndications()) {
            // |= keeps the flag set once any indication is a floor change of one level.
            changesFloor |= indication.getIndicationType() == Indication.Action.CHANGE_FLOOR
                    && indication.getDistanceToNextLevel() == 1;
        }
        assertTrue(shortest.getIndications().toString(), changesFloor);

        Route accessible = route(poi("109"), poi("205"), true).value;
        places = places(accessible);
        // The accessible route crosses at (60,62) on both floors instead, and avoids the stairs
        // and the other crossing point at (70,18).
        assertTrue(places.toString(), places.containsAll(Arrays.asList("11:60,62", "12:60,62")));
        assertFalse(places.toString(), places.contains("12:20,70") || places.contains("12:70,18"));
        assertTrue(accessible.getRestrictions().isEmpty());
        assertTrue(accessible.getRequest().isAccessible());
    }

    @Test
    public void noRouteReachesTheErrorCall() throws Exception {
        // Floor "99" does not exist in building 7169, so no route can reach the point.
        Point nowhere = new Point("7169", "99", null, new CartesianCoordinate(10, 10));
        ZaltarenSdkCloudTest.Answer<Route> answer = route(poi("101"), nowhere, false);
        assertNull(answer.value);
        // The failure comes back in the DIRECTIONS error domain with no route.
        assertEquals(Error.Domain.DIRECTIONS, answer.error.getDomain());

        Point otherBuilding = new Point("2", "21", null, new CartesianCoordinate(10, 10));
        answer = new ZaltarenSdkCloudTest.Answer<>();
        // Endpoints in different buildings make requestDirections return false, yet the handler
        // still gets an error saying so.
        assertFalse(ZaltarenSdk.directionsManager().requestDirections(
                new DirectionsRequest.Builder().from(poi("101"), null).to(otherBuilding).build(), answer));
        answer.await();
        assertTrue(answer.error.getMessage(), answer.error.getMessage().contains("different buildings"));
    }

    @Test
    public void navigationReportsProgressLeavingTheRouteAndArrival() throws Exception {
        Route route = route(poi("101"), poi("105"), false).value;
        final List<Object> calls = new ArrayList<>();
        ZaltarenSdk.navigationManager().requestNavigationUpdates(new NavigationRequest.Builder().route(route)
                .distanceToGoalThreshold(5.0d).outsideRouteThreshold(15.0d).build(), new NavigationListener() {
            @Override
            public void onProgress(NavigationProgress navigationProgress) {
                calls.add(navigationProgress);
            }

            @Override
            public void onUserOutsideRoute() {
                calls.add("outside");
            }

            @Override
            public void onDestinationReached() {
                calls.add("arrived");
            }
        });
        assertTrue(ZaltarenSdk.navigationManager().isRunning());
        // At (50,43) the closest route point is (50,40), 3 m away: one progress update.
        update(50, 43, "11");
        // At (50,70) the user is 30 m from the route, beyond 15 m: outside.
        update(50, 70, "11");
        // Same coordinates but on floor 12, which the route never visits: outside again.
        update(50, 40, "12");
        // At (110,43) the goal (110,45) is 2 m away, within 5 m: arrived.
        update(110, 43, "11");
        ZaltarenSdk.navigationManager().removeUpdates();
        // After removeUpdates this location produces no callback, so the count stays at four.
        update(50, 43, "11");

        assertEquals(4, calls.size());
        NavigationProgress progress = (NavigationProgress) calls.get(0);
        assertEquals(50, progress.getClosestPointInRoute().getCartesianCoordinate().getX(), 1e-9);
        assertEquals(40, progress.getClosestPointInRoute().getCartesianCoordinate().getY(), 1e-9);
        assertEquals(1, progress.getRouteStep().getId());
        // From (50,40) the goal is 60 m along y = 40 plus 5 m to y = 45, which makes 65; the
        // current GO_AHEAD has 60 m left.
        assertEquals(65, progress.getDistanceToGoal(), 1e-9);
        assertEquals(60, progress.getCurrentIndication().getDistance(), 1e-9);
        assertEquals(Indication.Action.TURN, progress.getNextIndication().getIndicationType());
        assertEquals(Arrays.asList("outside", "outside", "arrived"), calls.subList(1, 4));
    }

    /**
     * Wraps a point in building 7169 as a Location and pushes it straight into the navigation
     * manager.
     */
    private static void update(double x, double y, String floor) {
        Point position = new Point("7169", floor, null, new CartesianCoordinate(x, y));
        ZaltarenSdk.navigationManager().updateWithLocation(new Location.Builder(0, "test", position, 1).build());
    }
}
