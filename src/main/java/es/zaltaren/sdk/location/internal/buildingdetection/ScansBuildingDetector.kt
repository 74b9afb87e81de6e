/*
 * Collects BLE beacons and Wi-Fi access points delivered to scanListener and, after each batch,
 * asks remote.detect on a coroutine whether the gathered set identifies a building. Batches are
 * stored only while listener is set, and only for the radios the options enable. When detect
 * returns a non-null id and the listener set at scan time is still current, the coroutine calls
 * stop(), which clears listener, and then passes the id to that listener.
 */
package es.zaltaren.sdk.location.internal.buildingdetection

import android.net.wifi.ScanResult
import es.zaltaren.sdk.internal.BeaconIdentifiers
import es.zaltaren.sdk.location.OutdoorLocationOptions
import es.zaltaren.sdk.location.internal.debug.DebugLogger
import es.zaltaren.sdk.location.internal.scan.BeaconScanApi
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.altbeacon.beacon.Beacon
import kotlin.coroutines.CoroutineContext

/** Acts as a listener of scans and independently evaluates the accumulated
 * BLE and Wi-Fi scans to discover a specific building.
 */
internal class ScansBuildingDetector private constructor(
        private val detector: OutdoorLocationOptions.BuildingDetector,
        @JvmField val scanner: BeaconScanApi,
        @JvmField val remote: BuildingDetector,
        private val logger: DebugLogger?,
        context: CoroutineContext) : CoroutineScope {

    /**
     * This constructor runs launched detections on Dispatchers.Default.
     */
    constructor(detector: OutdoorLocationOptions.BuildingDetector,
                scanner: BeaconScanApi,
                remote: BuildingDetector,
                logger: DebugLogger?) : this(detector, scanner, remote, logger, Dispatchers.Default)

    var listener: BuildingDetectionListener? = null

    /**
     * Only BLE batches increase this count; Wi-Fi batches leave it unchanged.
     */
    @JvmField var scanCount = 0
    /**
     * This scope backs coroutineContext, so each launch inside scanListener runs here.
     */
    private val scope = CoroutineScope(context)
    /**
     * Both lists grow with every accepted batch and nothing here clears them, so each detect call
     * sends everything gathered so far, duplicates included.
     */
    @JvmField val bleScans = mutableListOf<Beacon>()
    @JvmField val wifiScans = mutableListOf<ScanResult>()
    @JvmField val scanListener = object : BeaconScanApi.ScanResultListener {

        override fun onBeaconsRanged(bleData: BleScanData) {
            // The listener is read before launching so the coroutine reports only while it is
            // still the detector's: after stop() or a new round, a queued detection is dropped.
            // Once the field is cleared, new scans return here without being stored.
            val detectionListener = listener ?: return
            val beacons = bleData.scans.toList()
            if (detector.useBle()) {
                logger?.log("${beacons.size} beacons scanned")
                synchronized(bleScans) {
                    bleScans.addAll(beacons)
                }
                ++scanCount
                launch {
                    // The lock stays held while remote.detect runs, so a batch arriving meanwhile
                    // waits instead of changing the list during the mapping.
                    val buildingId = synchronized(bleScans) {
                        remote.detect(ScansData(bleScans.map {
                            "${BeaconIdentifiers.toIdentifier(it)}"
                        }, "ble"))
                    }
                    buildingId ?: return@launch
                    if (listener !== detectionListener) return@launch
                    // Calling stop() before notifying clears listener, so the callback already
                    // sees the detector as finished.
                    stop()
                    detectionListener.onBuildingDetected(buildingId)
                }
            }
        }

        override fun onPositionResult(wifiData: WifiScanData) {
            val detectionListener = listener ?: return
            val wifis = wifiData.scans
            if (detector.useWifi()) {
                logger?.log("${wifis.size} wifi APs scanned")
                synchronized(wifiScans) {
                    wifiScans.addAll(wifis)
                }
                launch {
                    val buildingId = synchronized(wifiScans) {
                        remote.detect(ScansData(wifiScans.map {
                            // A BSSID such as 00:00:00:00:01:0a loses its colons and is read as
                            // hex, giving the decimal string 266.
                            it.BSSID.replace(":", "").toLong(radix = 16).toString()
                        }, "wifi"))
                    }
                    buildingId ?: return@launch
                    if (listener !== detectionListener) return@launch
                    stop()
                    detectionListener.onBuildingDetected(buildingId)
                }
            }
        }
    }

    /**
     * Clearing listener makes both callbacks discard later batches and makes pending coroutines
     * drop their results.
     */
    fun stop() {
        scanner.start(scanListener)
        listener = null
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * The id arrives on the coroutine's thread, not on the thread that started the scan.
     */
    interface BuildingDetectionListener {
        fun onBuildingDetected(buildingId: String)
    }
}
