package es.zaltaren.sdk.internal.util;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.location.BeaconFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Utilities to obtain data from {@link Building} custom fields.
 */
public class BuildingCustomFieldsUtils {

    private static final String TAG = BuildingCustomFieldsUtils.class.getSimpleName();

    private BuildingCustomFieldsUtils() {}

    // Custom Fields getters

    /**
     * Retrieve the list of beacon filters from a building custom field.
     *
     * @param building building to extract custom fields from.
     * @return a list of beacon filters, empty if the custom field doesn't exist.
     */
    public static List<BeaconFilter> getBeaconFiltersFromCustomFields(Building building) {
        // The field is a comma-separated list. split drops trailing empty entries, and blank
        // entries inside fail parsing below and are skipped.
        String beaconsUUIDs = building.getCustomFields().get("beacons_uuids");
        if (beaconsUUIDs == null) {
            return Collections.emptyList();
        }
        String[] list = beaconsUUIDs.split(",");
        List<BeaconFilter> filters = new ArrayList<>();
        for(String uuid : list) {
            try {
                uuid = uuid.trim().toLowerCase();
                // A bare hex string gets dashes in an 8-4-4-4-rest layout, so
                // "0123456789abcdef0123456789abcdef" becomes
                // "01234567-89ab-cdef-0123-456789abcdef". Input with fewer than 21 hex digits is
                // left unchanged.
                if (!uuid.contains("-")) {
                    uuid = uuid.replaceFirst(
                            "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)",
                            "$1-$2-$3-$4-$5"
                    );
                }

                // Malformed input throws IllegalArgumentException. It is caught below, so one bad
                // entry does not lose the others.
                UUID uuidTyped = UUID.fromString(uuid);
                // Normalize the UUID to the typical lowercase form with '-'
                BeaconFilter filter = new BeaconFilter.Builder().uuid(uuidTyped.toString()).build();
                filters.add(filter);
            } catch (IllegalArgumentException ex) {
                // Invalid UUID, skip it
            }
        }
        return filters;
    }

    /**
     * Retrieve the list of beacon filters from a list of buildings custom fields.
     *
     * @param buildings list of buildings to extract custom fields from.
     * @return a list of beacon filters, empty if none can be created.
     */
    public static List<BeaconFilter> getBeaconFiltersFromCustomFields(List<Building> buildings) {
        // Filters are joined in building order with no merging. A UUID listed by several buildings
        // appears once per building.
        List<BeaconFilter> filters = new ArrayList<>();

        for (Building building : buildings) {
            filters.addAll(getBeaconFiltersFromCustomFields(building));
        }

        return filters;
    }

    /**
     * Retrieve GPS initial floor id from a building custom field.
     *
     * If the floor defined in the custom field is not available a fallback as follows:
     * - The first floor with level=0
     * - The first floor in the list
     *
     * This function fails if the list is empty.
     *
     * @param building building to extract custom fields from.
     * @param floors building floors
     * @return a floor id
     */
    public static String getGpsDefaultFloorIdFromCustomFields(Building building, List<Floor> floors) {
        // When the field is absent this is null. equals(null) is false, so the search falls
        // through to the fallbacks.
        String defaultFloorId = building.getCustomFields().get("gps_default_floor_id");

        boolean defaultFloorFound = false;
        for (Floor floor : floors) {
            if (floor.getIdentifier().equals(defaultFloorId)) {
                defaultFloorFound = true;
                break;
            }
        }

        if (defaultFloorFound) {
            return defaultFloorId;
        }

        for (Floor floor : floors) {
            if (floor.getLevel() == 0) {
                return floor.getIdentifier();
            }
        }

        // Reached only when no floor matched and none has level 0. An empty list makes get(0)
        // throw IndexOutOfBoundsException.
        return floors.get(0).getIdentifier();
    }

    /**
     * Retrieve if wifi virtual mac support is enabled from a building custom field.
     *
     * @param building building to extract custom fields from.
     * @return <code>false</code> if the custom field doesn't exist.
     */
    public static boolean isWifiVirtualMacSupportEnabled(Building building) {
        String wifiVirtualMacSupportEnabled = building.getCustomFields().get("wifi_virtual_mac_support");
        if (wifiVirtualMacSupportEnabled == null) {
            return false;
        }
        // Only "true", in any letter case, enables it. Any other value, such as "yes" or "1",
        // gives false.
        return wifiVirtualMacSupportEnabled.equalsIgnoreCase("true");
    }
    /**
     * Custom field to disable ble-floor-classifier.
     * @param building Building to check.
     * @return <code>true</code> by default if the custom field doesn't exist.
     */
    public static boolean useBleFloorClassifier(Building building) {
        // Any value except "false", in any letter case, keeps it enabled, so "no" or "0" still
        // return true.
        if(building.getCustomFields().containsKey("use_ble_floor_classifier")) {
            return !building.getCustomFields().get("use_ble_floor_classifier").equalsIgnoreCase("false");
        }
        return true;
    }

    /**
     * Custom field to disable GPS.
     * @param building Building to check.
     * @return <code>true</code> by default if the custom field doesn't exist.
     */
    public static boolean useGps(Building building) {
        // Same rule as useBleFloorClassifier: only "false", ignoring case, disables GPS.
        if(building.getCustomFields().containsKey("use_gps")) {
            return !building.getCustomFields().get("use_gps").equalsIgnoreCase("false");
        }
        return true;
    }

    /**
     * Custom field to disable wifi-floor-classifier.
     * @param building Building to check.
     * @return <code>true</code> by default if the custom field doesn't exist.
     */
    public static boolean useWifiFloorClassifier(Building building) {
        // Same rule again: only "false", ignoring case, disables the classifier.
        if (building.getCustomFields().containsKey("use_wifi_floor_classifier")) {
            return !building.getCustomFields().get("use_wifi_floor_classifier").equalsIgnoreCase("false");
        }
        return true;
    }

}
