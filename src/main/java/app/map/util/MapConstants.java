/*
 * Shared integer codes for the app: request codes in the 1000s, result codes from 2000 up, and
 * error codes in the 3000s. The class also holds a shared map from codes to error dialog layers.
 * Every code value shown here is distinct from all the others.
 */
package app.map.util;

import app.map.model.MapLayer;

import java.util.HashMap;
import java.util.Map;

public class MapConstants {

    /**
     * These fields are static but not final, so they are not compile-time constants and cannot be
     * case labels in a switch; compare them with == instead.
     */
    public static int REQUEST_FLOOR_PLAN = 1014;
    public static int REQUEST_MARKERS = 1015;
    public static int REQUEST_SEARCH_RESULTS = 1021;
    public static int REQUEST_ROUTE_STEPS = 1022;
    public static int REQUEST_BUILDING_INFO = 1023;
    public static int REQUEST_PLACE_DETAILS = 1031;
    public static int REQUEST_CATEGORIES = 1041;
    public static int REQUEST_ANNOUNCEMENTS = 1051;
    public static int REQUEST_APPOINTMENTS = 1052;
    public static int REQUEST_PROFILE = 1053;
    public static int REQUEST_DEPARTMENTS = 1061;
    public static int REQUEST_DOCTORS = 1071;

    /**
     * RESULT_CANCEL and RESULT_RATING have five digits, so a range check on 2000 to 2999 would not
     * match them.
     */
    public static int RESULT_ROUTE = 2000;
    public static int RESULT_POIS = 2001;
    public static int RESULT_FLOORS = 2002;
    public static int RESULT_DOCTORS = 2003;
    public static int RESULT_DEPARTMENTS = 2004;
    public static int RESULT_BUILDINGS = 2005;
    public static int RESULT_SEARCH = 2006;
    public static int RESULT_LOGIN = 2007;
    public static int RESULT_REGISTER = 2008;
    public static int RESULT_NEWS = 2009;
    public static int RESULT_PROFILE = 2010;
    public static int RESULT_APPOINTMENT = 2011;
    public static int RESULT_CANCEL = 20012;
    public static int RESULT_RATING = 20014;

    /**
     * MapUtils.fetchWithConnectionCheck reports ERROR_NO_CONNECTION when no network is connected.
     */
    public static int ERROR_UNKNOWN = 3000;
    public static int ERROR_TIMEOUT = 3001;
    public static int ERROR_PARSE = 3002;
    public static int ERROR_NO_CONNECTION = 3003;


    /**
     * A new request code must not reuse any value from this block or the first request block.
     */
    public static int REQUEST_LOGIN = 1001;
    public static int REQUEST_REGISTER = 1002;
    public static int REQUEST_ROUTE = 1003;
    public static int REQUEST_LOCATION = 1004;
    public static int REQUEST_BUILDINGS = 1005;
    public static int REQUEST_POIS = 1011;
    public static int REQUEST_FLOORS = 1012;
    public static int REQUEST_NEWS = 1013;


    /**
     * A plain HashMap, not synchronized. MapUtils.getErrorDialog falls back to the REQUEST_LOGIN entry,
     * so unknown codes get null unless that key is present.
     */
    public static Map<Integer, MapLayer> errorDialogsByCode = new HashMap<>();
}
