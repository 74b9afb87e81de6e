/*
 * Keeps the server's base URL in one shared volatile field and resolves a fixed set of Route
 * templates against it. setBaseUrl makes the base end in a slash, so templates, none of which
 * start with one, join to it directly. Routes read baseUrl on every call: a URL built before
 * setBaseUrl holds only the template path, and one built after uses the current base.
 */
package es.zaltaren.sdk.communication.remote.http;

import java.text.MessageFormat;

/**
 * The server's addresses. Each route is a path template under the base URL that the app's
 * settings give ({@link #setBaseUrl}); "{0}", "{1}" take the parameters.
 */
public final class Endpoint {

    /**
     * The common shape for turning parameters into a full URL; Route implements it.
     */
    public interface PathBuilder {
        String build(String... params);
    }

    /**
     * volatile, so a base set on one thread is seen by requests built on others; empty until
     * setBaseUrl runs.
     */
    private static volatile String baseUrl = "";

    public static void setBaseUrl(String url) {
        // Example: a base of host/v is stored as host/v/, and host/v/ is kept as it is.
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static final class Route implements PathBuilder {
        private final String template;

        Route(String template) {
            this.template = template;
        }

        public String getPath() {
            return template;
        }

        /**
         * Appends the raw template without formatting, so placeholders such as {0} stay in the
         * result.
         */
        public String url() {
            return baseUrl + template;
        }

        public String buildUrl(String... params) {
            return build(params);
        }

        @Override
        public String build(String... params) {
            // MessageFormat treats a single quote as the start of quoted text, so each quote is
            // doubled to reach the output literally. A missing parameter leaves its placeholder in
            // place. Example: BUILDING with "42" gives base + api/v1/buildings/42.json.
            return baseUrl + new MessageFormat(template.replace("'", "''")).format(params);
        }
    }

    public static final Route APIKEY_LOGIN = new Route("api/v1/auth/apikey");
    public static final Route USERPASS_LOGIN = new Route("api/v1/auth/login");
    public static final Route BUILDINGS = new Route("api/v1/buildings.json");
    public static final Route BUILDING = new Route("api/v1/buildings/{0}.json");
    public static final Route POI_CATEGORIES = new Route("api/v1/poi_categories.json");
    public static final Route BUILDING_FLOORS = new Route("api/v1/buildings/{0}/floors.json");
    public static final Route BUILDING_INDOOR_POIS = new Route("api/v1/buildings/{0}/data/points_of_interest.json");
    public static final Route BUILDING_OUTDOOR_POIS = new Route("api/v1/buildings/{0}/data/exterior_pois.json");
    public static final Route BUILDING_EVENTS = new Route("api/v1/buildings/{0}/events.json");
    public static final Route INTERNAL_GEOFENCES = new Route("api/v1/buildings/{0}/geofences.json");
    /**
     * Two-parameter routes: {0} is the building and {1} a second path segment, filled in that
     * order.
     */
    public static final Route CALIBRATED_AREAS = new Route("api/v1/buildings/{0}/{1}/calibrated_areas.json");
    public static final Route CALIBRATION_BLE_SCANS = new Route("api/v1/buildings/{0}/{1}/ble_scans.json");
    public static final Route CALIBRATION_WIFI_SCANS = new Route("api/v1/buildings/{0}/{1}/wifi_scans.json");
    public static final Route CALIBRATION_GT_SCANS = new Route("api/v1/buildings/{0}/{1}/gt_scans.json");
    public static final Route FETCH_CALIBRATIONS = new Route("api/v1/buildings/{0}/calibrations.json");
    public static final Route DELETE_CALIBRATIONS = new Route("api/v1/buildings/{0}/calibrations/delete.json");
    public static final Route UPLOAD_CALIBRATIONS = new Route("api/v1/buildings/{0}/calibrations/upload.json");
    public static final Route UPDATE_CALIBRATIONS = new Route("api/v1/buildings/{0}/calibrations/update.json");
    public static final Route RAIL_WIDTH = new Route("api/v1/buildings/{0}/rail_width.json");
    public static final Route MODELS = new Route("api/v1/models.json");
    public static final Route BUILDING_MODELS = new Route("api/v1/buildings/{0}/models.json");
    public static final Route ORGANIZATION = new Route("api/v1/organization.json");
    public static final Route OCCURRENCES = new Route("api/v1/occurrences.json");
    public static final Route OCCURRENCE = new Route("api/v1/occurrences/{0}.json");

    private Endpoint() {
    }
}
