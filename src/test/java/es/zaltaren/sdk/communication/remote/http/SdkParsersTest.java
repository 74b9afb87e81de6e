/*
 * Checks how two parsers read hand-built server answers. The first test reads a bearer token's
 * middle segment as URL-safe Base64 JSON into two claims and an expiration. The second reads a
 * building document that has only paths into empty sections and a route graph whose edge weights
 * come from node distances.
 */
package es.zaltaren.sdk.communication.remote.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import es.zaltaren.sdk.communication.geofence.CartographyParsers;
import es.zaltaren.sdk.communication.remote.json.path.PathParsers;
import es.zaltaren.sdk.model.cartography.internal.BuildingData;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the SDK reads its server's answers by. */
@RunWith(RobolectricTestRunner.class)
public class SdkParsersTest {

    @Test
    public void tokenPayloadIsReadInTheUrlSafeAlphabet() {
        String payload = "{\"sub\":\"~~~\",\"org\":\"7\",\"exp\":4102444800}";
        String encoded = Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // A payload without '-' or '_' decodes the same in the standard and URL-safe alphabets, so
        // this guard keeps the test meaningful if the payload text changes.
        assertTrue(encoded.contains("-") || encoded.contains("_"));
        AuthSession session = new AuthSession();
        // Only the middle of the three dot-separated segments carries the claims checked below.
        session.setBearerToken("e30." + encoded + ".c2ln");
        assertEquals("~~~", session.tokenHolder.primaryClaim);
        assertEquals("7", session.tokenHolder.secondaryClaim);
        assertEquals(4102444800L, session.token.expiration);
    }

    @Test
    public void buildingDocumentWithoutSectionsHasEmptyOnesAndEdgesWeighTheirLength() throws Exception {
        String document = "{\"id\":\"5\",\"lat\":37.9,\"lng\":32.5,\"width\":40,\"height\":20,"
                + "\"paths\":{\"nodes\":[{\"id\":1,\"floor_id\":\"8\",\"x\":0,\"y\":0},{\"id\":2,\"floor_id\":\"8\",\"x\":3,\"y\":4}],"
                + "\"edges\":[{\"from\":1,\"to\":2}]}}";
        BuildingData data = (BuildingData) new CartographyParsers.CartographyParser().parse(document);
        assertEquals("5", data.getBuilding().getIdentifier());
        assertTrue(data.getFloors().isEmpty() && data.getIndoorPOIs().isEmpty() && data.getEvents().isEmpty());
        assertTrue(data.getGeofences().isEmpty());
        assertFalse(data.hasServerUrl);
        PathParsers.PathGraph graph = (PathParsers.PathGraph) data.routeGraph;
        // The edge has no weight of its own, so it takes the distance between (0,0) and (3,4):
        // sqrt(9+16) = 5.
        assertEquals(5.0, graph.edges.get(0).weight, 1e-9);
        // The edge gives no direction, and it is read as two-way.
        assertTrue(graph.edges.get(0).bidirectional);
        // Node coordinates are placed relative to the building, so the node at (0,0) lands within
        // 0.001 degree of the building's latitude.
        assertEquals(37.9, graph.nodes.get(0).point.getCoordinate().getLatitude(), 1e-3);
    }
}
