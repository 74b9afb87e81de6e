/*
 * Mutable holder, read and written directly by package code, for the Wi-Fi, BLE, ground-truth,
 * beacon, magnetometer and other sensor readings gathered at one calibration point, along with its
 * position and time span.
 */
package es.zaltaren.sdk.calibration.internal;

import es.zaltaren.sdk.location.internal.sensing.data.MagnetometerData;
import es.zaltaren.sdk.location.internal.sensor.data.GtScanData;
import es.zaltaren.sdk.location.internal.sensor.data.SensorScanData;
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;

/**
 * Represents a calibration point and the sensor data collected for it.
 */
final class CalibrationPoint {

    final ArrayList<WifiScanData> wifiScans = new ArrayList<>();
    final ArrayList<BleScanData> bleScans = new ArrayList<>();
    final ArrayList<GtScanData> gtScans = new ArrayList<>();
    final ArrayList<BleScanData> beaconScans = new ArrayList<>();
    final ArrayList<MagnetometerData> magneticScans = new ArrayList<>();
    final ArrayList<SensorScanData> sensorScans = new ArrayList<>();

    /**
     * Times are in milliseconds and stay 0 until set. initialPosition defaults to the origin (0,
     * 0), while position starts as null.
     */
    long startTimeMs = 0;
    long endTimeMs = 0;
    CartesianCoordinate position;
    CartesianCoordinate initialPosition = new CartesianCoordinate(0.0, 0.0);
}
