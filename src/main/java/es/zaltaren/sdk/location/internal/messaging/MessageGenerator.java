/*
 * All sensor state is read from the PhoneInHandDetector singleton on each buildMessage call, and
 * the generator keeps its own state across calls, so one instance serves a whole session. Every
 * message starts from newBaseMessage, which stamps the device mac, the current time, the building
 * id and the session timestamp. buildingInfo, coordinateConverter and both seen lists start null
 * and must be assigned before messages are built. buildMessage sends either a bare reset, clearing
 * the pending flag, or a Set carrying readings.
 */
package es.zaltaren.sdk.location.internal.messaging;

import android.location.GpsSatellite;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Build;

import es.zaltaren.sdk.internal.BeaconIdentifiers;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensors.readings.AltimeterData;
import es.zaltaren.sdk.location.internal.sensors.readings.BarometerData;
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;
import es.zaltaren.sdk.location.internal.sensors.readings.GnssData;
import es.zaltaren.sdk.location.internal.sensors.readings.MotionData;
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData;
import es.zaltaren.sdk.location.internal.sensor.common.PoseSample;
import es.zaltaren.sdk.location.internal.utils.RouteUtils;
import es.zaltaren.sdk.location.internal.utils.WifiUtils;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.proto.common.ClientInfoMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Builds outgoing ZaltarenMessage protos from the latest sensor readings. Per-sensor "last"
 * timestamps keep a reading from being resent until its timestamp changes. The seen MAC lists
 * limit static details, such as SSID, band or layout, to the first time a MAC appears.
 */
public final class MessageGenerator {
   /**
    * Each last timestamp starts at 0, so the first reading with a nonzero timestamp is always
    * included.
    */
   private long lastCompassTimestamp = 0L;
   private long lastBleTimestamp = 0L;
   private long lastGnssSatTimestamp = 0L;
   private long lastCoarseLocationTime = 0L;
   private long lastGnssLocationTime = 0L;
   private long lastOdometryTimestamp = 0L;
   private long lastBarometerTimestamp = 0L;
   public long timestampSession = 0L;
   /**
    * Lookups are linear scans and both lists grow for the life of the instance.
    */
   public List<Long> seenWifiMacs;
   public List<Long> seenBleMacs;
   /**
    * When set, the next buildMessage sends only a reset and clears it.
    */
   private boolean resetRequested;
   public LocationRequest request;
   public CoordinateConverter coordinateConverter;
   public BuildingInfo buildingInfo;
   /**
    * Device identifier put in the header of every message.
    */
   final long mac;
   private static final String TAG = MessageGenerator.class.getSimpleName();

   public final Messages.ZaltarenMessage.Builder newBaseMessage() {
      // The building identifier must be a numeric string, or Integer.parseInt throws; buildingInfo
      // must be non-null.
      return Messages.ZaltarenMessage.newBuilder().setMac(this.mac).setTimestamp(System.currentTimeMillis()).setBuildingId(Integer.parseInt(this.buildingInfo.getBuilding().getIdentifier())).setTimestampSession(this.timestampSession);
   }

   public final Messages.ZaltarenMessage buildInitMessage(es.zaltaren.sdk.model.location.Location location) {
      // The yaw is always written, and yawConf tells the receiver whether the location really had
      // a cartesian bearing; the floor identifier must parse as a long.
      Messages.InitPositioned init = Messages.InitPositioned.newBuilder().setX((float)location.getCartesianCoordinate().getX()).setY((float)location.getCartesianCoordinate().getY()).setFloor(Long.parseLong(location.getFloorIdentifier())).setRadius(location.getAccuracy()).setYawConf(location.hasCartesianBearing()).setYaw((float)location.getCartesianBearing().radians()).build();
      return this.newBaseMessage().setInit(init).build();
   }

   public final Messages.ZaltarenMessage buildMessage(GroundTruthEvent gt) {
      Messages.ZaltarenMessage.Builder builder;
      if (this.resetRequested) {
         this.resetRequested = false;
         // A reset message carries no readings and ignores gt; the last timestamps are left
         // untouched, so pending readings go out in the next Set.
         builder = this.newBaseMessage().setReset(Messages.Reset.newBuilder());
      } else {
         // The motion data feeds the pedometer and compass fields.
         MotionData motion = PhoneInHandDetector.getInstance().getMotionData();
         AltimeterData altimeter = PhoneInHandDetector.getInstance().getAltimeterData();
         WifiScanData wifiScan = PhoneInHandDetector.getInstance().getWifiScanData();

         // At most 90 readings of each radio type are sent per message.
         List wifiList = new ArrayList();
         // Unlike BLE, the Wi-Fi list is rebuilt on every call, whether or not the scan is new.
         for (ScanResult radio : wifiScan.getScanResults()) {
            if (wifiList.size() >= 90) {
               break;
            }

            // Colons are stripped and the BSSID read as hex: "00:00:00:00:01:0a" becomes 0x10a,
            // which is 266; 48 bits fit in a long.
            long mac = Long.parseLong(radio.BSSID.replace(":", ""), 16);
            // RSSI is sent unsigned, so a level of -67 dBm becomes 67.
            Messages.RadioReading.Builder reading = Messages.RadioReading.newBuilder().setMac(mac).setRssi(Math.abs(radio.level));
            // The primitive mac is boxed for contains, so the lookup compares Long values.
            if (!this.seenWifiMacs.contains(mac)) {
               reading.setSsid(radio.SSID);
               reading.setIs5GHz(WifiUtils.is5GHz(radio.frequency));
               this.seenWifiMacs.add(Long.valueOf(mac));
            }

            wifiList.add(reading.build());
         }

         List bleList = null;
         BleScanData bleScan = PhoneInHandDetector.getInstance().getBleScanData();
         // BLE readings are built only when the scan timestamp has moved forward; otherwise
         // bleList stays null and no BLE set is attached.
         if (this.lastBleTimestamp < bleScan.getTimestamp()) {
            bleList = new ArrayList();
            for (org.altbeacon.beacon.Beacon beacon : bleScan.getBeacons()) {
               if (bleList.size() >= 90) {
                  break;
               }

               long beaconMac = BeaconIdentifiers.toMac(beacon);
               // The battery level comes from the beacon's first data field, or is -1 when the
               // beacon has none.
               int bleLevel = beacon.getDataFields().isEmpty() ? -1 : beacon.getDataFields().get(0).intValue();
               Messages.RadioReading.Builder reading = Messages.RadioReading.newBuilder().setMac(beaconMac).setRssi(Math.abs(beacon.getRssi())).setBatteryLevel(bleLevel);
               if (!this.seenBleMacs.contains(beaconMac)) {
                  reading.setLayout(beacon.getId1().toString());
                  this.seenBleMacs.add(Long.valueOf(beaconMac));
               }

               bleList.add(reading.build());
            }

            // Recorded after the loop, so a scan is marked sent only once its readings are built.
            this.lastBleTimestamp = bleScan.getTimestamp();
         }

         Messages.Set.Builder setBuilder = Messages.Set.newBuilder();
         // The pedometer reading is attached to every Set message.
         setBuilder.setPedometer(Messages.PedometerReading.newBuilder().setX(motion.x).setY(motion.y).setYaw(motion.yaw).setMotionProb(motion.motionProbability));
         Messages.AltimeterReading.Direction direction;
         // The altimeter direction is truncated to an int and used as an index into ModeValues: 0
         // means no change, 1 up and 2 down. Any value outside 0 to 2 throws
         // ArrayIndexOutOfBoundsException.
         switch(ModeValues.values()[(int)altimeter.direction]) {
         case UP:
            direction = Messages.AltimeterReading.Direction.UP;
            break;
         case DOWN:
            direction = Messages.AltimeterReading.Direction.DOWN;
            break;
         default:
            direction = Messages.AltimeterReading.Direction.WITHOUT_CHANGE;
         }

         // Any nonzero statusChange value is sent as true.
         setBuilder.setAltimeter(Messages.AltimeterReading.newBuilder().setElevation(altimeter.elevation).setProbability(altimeter.probability).setStatusChange(altimeter.statusChange != 0.0F).setDirection(direction));
         // The Wi-Fi set is attached whenever a scan has ever happened, so unchanged readings are
         // repeated in later messages.
         if (wifiScan.getTimestamp() != 0L) {
            setBuilder.setWifi(Messages.RadioReadingSet.newBuilder().setTimestamp(wifiScan.getTimestamp()).addAllReadings(wifiList));
         }

         if (bleList != null) {
            setBuilder.setBle(Messages.RadioReadingSet.newBuilder().setTimestamp(bleScan.getTimestamp()).addAllReadings(bleList));
         }

         // Compass needs both a compass reading and a timestamp newer than the last one sent.
         if (motion.hasCompass && this.lastCompassTimestamp < motion.timestamp) {
            setBuilder.setCompass(Messages.CompassReading.newBuilder().setAngle(motion.compassAngle));
            this.lastCompassTimestamp = motion.timestamp;
         }

         Location coarseLocation = PhoneInHandDetector.getInstance().getCoarseLocation();
         // A time that differs, even an earlier one, counts as a new location.
         if (coarseLocation.getTime() != this.lastCoarseLocationTime) {
            this.lastCoarseLocationTime = coarseLocation.getTime();
            setBuilder.setCoarseLocation(this.buildLocationReading(coarseLocation));
         }

         Location gnssCoordinate = PhoneInHandDetector.getInstance().getGnssLocation();
         if (gnssCoordinate.getTime() != this.lastGnssLocationTime) {
            this.lastGnssLocationTime = gnssCoordinate.getTime();
            setBuilder.setGnssLocation(this.buildLocationReading(gnssCoordinate));
         }

         GnssData gnss = PhoneInHandDetector.getInstance().getGnssData();
         // Satellites are sent only when some are visible and the GNSS timestamp changed; the
         // timestamp is stored before building because buildGnssSatellites reads it.
         if (!gnss.satellites.isEmpty()) {
            long lastTimestamp = this.lastGnssSatTimestamp;
            long gnssTimestamp = gnss.timestamp;
            if (lastTimestamp != gnssTimestamp) {
               this.lastGnssSatTimestamp = gnssTimestamp;
               setBuilder.setGnssSatellites(this.buildGnssSatellites(gnss));
            }
         }

         PoseSample visualPose = PhoneInHandDetector.getInstance().getPoseSample();
         // Odometry is sent only while visual tracking is active and the pose is new.
         if (visualPose.state == PoseSample.TrackingStatus.TRACKING && visualPose.timestamp != this.lastOdometryTimestamp) {
            Messages.VisualOdometryReading.Builder odometry = Messages.VisualOdometryReading.newBuilder().setTimestamp(visualPose.timestamp).setCameraPose(ClientInfoMessages.Pose.newBuilder().setX(visualPose.x).setY(visualPose.y).setZ(visualPose.z).setYaw(visualPose.yaw));
            setBuilder.setVisualOdometry(odometry);
            this.lastOdometryTimestamp = visualPose.timestamp;
         }

         BarometerData barometer = PhoneInHandDetector.getInstance().getBarometerData();
         if (barometer.timestamp != this.lastBarometerTimestamp) {
            setBuilder.setBarometer(Messages.BarometerReading.newBuilder().setPressure(barometer.pressure));
            this.lastBarometerTimestamp = barometer.timestamp;
         }

         // The header, with its current time, is made after every sensor has been read.
         Messages.ZaltarenMessage.Builder messageHead = this.newBaseMessage();
         if (gt != null) {
            Messages.GroundTruth groundTruth = Messages.GroundTruth.newBuilder().setX(gt.getX()).setY(gt.getY()).setFloorID(gt.getFloorId()).build();
            messageHead.setGt(groundTruth);
         }

         // Route constraints from the request are sent again with every Set message.
         if (this.request != null) {
            new StringBuilder("generateSetPackage: updating location service options: is location delimited by route: ").append(this.request.isLocationDelimitedByRoute());
            setBuilder.setPathPositions(RouteUtils.toPathPositions(this.request));
         }

         builder = messageHead.setSet(setBuilder);
      }

      return builder.build();
   }

   /**
    * Maps each satellite to its PRN, SNR and used-in-fix flag and adds the GNSS metadata. The
    * timestamp comes from lastGnssSatTimestamp, so this must run after the caller has updated that
    * field.
    */
   private ClientInfoMessages.GnssSatellites.Builder buildGnssSatellites(GnssData gnss) {
      Collection satellites = new ArrayList();
      Iterator iterator = gnss.satellites.iterator();

      while(iterator.hasNext()) {
         GpsSatellite satellite = (GpsSatellite)iterator.next();
         ClientInfoMessages.Satellite satelliteReading = ClientInfoMessages.Satellite.newBuilder().setPrn(satellite.getPrn()).setSnr(satellite.getSnr()).setUsedInFix(satellite.usedInFix()).build();
         satellites.add(satelliteReading);
      }

      List reading = (List)satellites;
      ClientInfoMessages.Environment environment = ClientInfoMessages.Environment.UNKNOWN_ENVIRONMENT;
      // INDOOR and OUTDOOR map directly; any other environment is sent as unknown.
      switch(gnss.environment) {
      case INDOOR:
         environment = ClientInfoMessages.Environment.INDOOR;
         break;
      case OUTDOOR:
         environment = ClientInfoMessages.Environment.OUTDOOR;
         break;
      default:
         break;
      }

      ClientInfoMessages.GnssMetadata.Builder metadata = ClientInfoMessages.GnssMetadata.newBuilder().setSatellitesInView(gnss.satellitesInView).setSatellitesInFix(gnss.satellitesInFix).setMeanSnr(gnss.meanSnr).setEnvironment(environment);
      return ClientInfoMessages.GnssSatellites.newBuilder().addAllSatellites(reading).setTimestamp(this.lastGnssSatTimestamp).setMetadata(metadata);
   }

   private ClientInfoMessages.LocationPoseReading.Builder buildLocationReading(Location location) {
      Coordinate latLong = new Coordinate(location.getLatitude(), location.getLongitude());
      CartesianCoordinate coords = this.coordinateConverter.toCartesianCoordinate(latLong);
      // With a map height of 100 and a converted y of 30, the flipped y is 70.
      double mapHeight = this.buildingInfo.getBuilding().getDimensions().getHeight();
      // The y axis is flipped so that it grows upwards.
      CartesianCoordinate coordsUp = new CartesianCoordinate(coords.getX(), mapHeight - coords.getY());
      Angle bearing = Angle.fromDegrees(location.getBearing());
      Angle mapRotation = this.buildingInfo.getBuilding().getRotation();
      // Turns the clockwise compass bearing into a counter-clockwise angle relative to the map, within [0, 360).
      double bearingDegs = (-bearing.degrees() - mapRotation.degrees() + 90) % 360;
      // Java's % keeps the sign of a negative dividend, so 360 is added and the modulo taken
      // again. Example: bearing 10° with map rotation 30° gives 50°; bearing 170° with rotation 0°
      // gives -80°, and then (−80 + 360) % 360 = 280°.
      double bearingReformatted = (bearingDegs + 360) % 360;
      Angle rotation = Angle.fromDegrees(bearingReformatted);
      // Latitude and longitude are narrowed to float, and the raw compass bearing is sent
      // alongside the map-relative yaw.
      ClientInfoMessages.LocationReading.Builder lReading = ClientInfoMessages.LocationReading.newBuilder().setLatitude((float)location.getLatitude()).setLongitude((float)location.getLongitude()).setAccuracy(location.getAccuracy()).setBearing(location.getBearing()).setSpeed(location.getSpeed()).setAltitude(location.getAltitude()).setTime(location.getTime());
      // These accuracy getters exist only from Android O; on older versions the fields are left
      // unset.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         lReading.setBearingAccuracy(location.getBearingAccuracyDegrees()).setSpeedAccuracy(location.getSpeedAccuracyMetersPerSecond()).setVerticalAccuracy(location.getVerticalAccuracyMeters());
      }

      // The pose carries the flipped coordinates and the map-relative yaw in radians.
      ClientInfoMessages.Pose.Builder pReading = ClientInfoMessages.Pose.newBuilder().setX((float)coordsUp.getX()).setY((float)coordsUp.getY()).setYaw((float)rotation.radians());
      return ClientInfoMessages.LocationPoseReading.newBuilder().setLocation(lReading).setPose(pReading);
   }

   public MessageGenerator(long mac) {
      this.mac = mac;
   }

   /**
    * The declaration order fixes the numeric codes read from the altimeter direction, so it must
    * not change.
    */
   enum ModeValues {
      WITHOUT_CHANGE,
      UP,
      DOWN
   }
}
