/*
 * Declares the contract a scanner follows: start plainly, with a FilterOption, with a CheckOption,
 * or in the foreground with choices for Wi-Fi, BLE and a Bluetooth monitor, and stop. Results come
 * back through ScanResultListener, with BLE ranging going to onBeaconsRanged and Wi-Fi results to
 * onPositionResult. FilterOption and CheckOption are closed hierarchies whose private constructors
 * admit only nested subclasses. A caller therefore picks either the singleton "none" value or a
 * small value class with field-based equality.
 */
package es.zaltaren.sdk.location.internal.scan;

import android.app.Notification;

import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData;

import java.util.List;

import org.altbeacon.beacon.Identifier;

/**
 *  Common interface for scanners
 */
public interface BeaconScanApi {

    void start(ScanResultListener scanResultListener);

    void startWithFilter(ScanResultListener scanResultListener, FilterOption filterOption);

    void startWithCheck(ScanResultListener scanResultListener, CheckOption checkOption);

    void startForeground(Notification notification, boolean useWifi, boolean useBle, boolean useBluetoothMonitor);

    void stop();

    interface ScanResultListener {

        void onBeaconsRanged(BleScanData result);

        void onPositionResult(WifiScanData positionResult);
    }

    abstract class CheckOption {
        /**
         * Being private, this constructor can only be reached from classes nested in
         * BeaconScanApi. Here those are CheckNone and CheckWifiVirtualMacSupport.
         */
        private CheckOption() {
        }

         public static final class CheckNone extends CheckOption {
            /**
             * This is the only instance, because the constructor is private. Without an equals
             * override, comparing by identity is enough.
             */
            public static final CheckNone INSTANCE = new CheckNone();

            private CheckNone() {
                super();
            }
        }

         public static final class CheckWifiVirtualMacSupport extends CheckOption {
            final boolean wifiVirtualMacEnabled;

            public CheckWifiVirtualMacSupport(boolean wifiVirtualMacEnabled) {
                this.wifiVirtualMacEnabled = wifiVirtualMacEnabled;
            }

            /**
             * The same reference gives true. Otherwise the result is true only for another
             * CheckWifiVirtualMacSupport with the same flag, and null or any other type gives
             * false.
             */
            public final boolean equals(Object obj) {
                if (this != obj) {
                    if (obj instanceof CheckWifiVirtualMacSupport) {
                        CheckWifiVirtualMacSupport other = (CheckWifiVirtualMacSupport) obj;
                        if (this.wifiVirtualMacEnabled == other.wifiVirtualMacEnabled) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }

            /**
             * True hashes to 1 and false to 0, so objects that are equal under equals share a
             * hash.
             */
            public final int hashCode() {
                boolean enabled = this.wifiVirtualMacEnabled;
                if (enabled) {
                    return 1;
                }
                return enabled ? 1 : 0;
            }

            public final String toString() {
                return "CheckWifiVirtualMacSupport(isWifiVirtualMacSupportEnabled=" + this.wifiVirtualMacEnabled + ")";
            }
        }
    }

    abstract class FilterOption {
        private FilterOption() {
        }

        public static final class FilterNone extends FilterOption {
            /**
             * This is the only FilterNone, because the constructor is private, and it is compared
             * by identity.
             */
            public static final FilterNone INSTANCE = new FilterNone();

            private FilterNone() {
                super();
            }
        }

        /**
         * Filter with custom layouts
         *
         */
        public static final class FilterCustomLayouts extends FilterOption {
            final List<Identifier> customLayouts;

            public FilterCustomLayouts(List<? extends Identifier> customLayouts) {
                // The list is stored as given, not copied, so later changes made through the
                // caller's reference show up in equals, hashCode and toString. A null list is
                // accepted.
                this.customLayouts = (List<Identifier>) customLayouts;
            }

            public final boolean equals(Object obj) {
                if (this != obj) {
                    if (obj instanceof FilterCustomLayouts) {
                        FilterCustomLayouts other = (FilterCustomLayouts) obj;
                        // List equality that handles null: two instances that both hold null are
                        // equal, and one null with one non-null list is not.
                        if (this.customLayouts == null ? other.customLayouts == null : this.customLayouts.equals(other.customLayouts)) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }

            /**
             * Returns the list's hash, or 0 for null, which keeps it consistent with equals.
             */
            public final int hashCode() {
                List<Identifier> list = this.customLayouts;
                if (list != null) {
                    return list.hashCode();
                }
                return 0;
            }

            public final String toString() {
                return "FilterCustomLayouts(customLayouts=" + this.customLayouts + ")";
            }
        }
    }
}
