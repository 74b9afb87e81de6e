/*
 * Parcelable beacon record for debug broadcasts. Both create and CREATOR build a Record, which
 * passes the nine fields to the BeaconScanData constructor, and writeToParcel writes those fields
 * through the abstract getters. createFromParcel must read the fields in exactly the order
 * writeToParcel writes them, so a new field has to go at the same position on both sides.
 */
package es.zaltaren.sdk.internal.debug.sensor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ranged beacon as the debug broadcast carries it.
 */
public abstract class BeaconScan implements Parcelable {

    public abstract long getTimestamp();

    public abstract String getUuid();

    public abstract int getMajor();

    public abstract int getMinor();

    public abstract int getRssi();

    public abstract int getTx();

    public abstract String getBeaconType();

    public abstract double getDistance();

    public abstract int getBatteryLevel();

    public static BeaconScan create(long timestamp, String uuid, int major, int minor, int rssi, int tx,
                                    String beaconType, double distance, int batteryLevel) {
        return new Record(timestamp, uuid, major, minor, rssi, tx, beaconType, distance, batteryLevel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: timestamp, uuid, major, minor, rssi, tx, beacon type, distance, battery level.
        dest.writeLong(getTimestamp());
        dest.writeString(getUuid());
        dest.writeInt(getMajor());
        dest.writeInt(getMinor());
        dest.writeInt(getRssi());
        dest.writeInt(getTx());
        dest.writeString(getBeaconType());
        dest.writeDouble(getDistance());
        dest.writeInt(getBatteryLevel());
    }

    public static final Creator<BeaconScan> CREATOR = new Creator<BeaconScan>() {
        @Override
        public BeaconScan createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so each read lands on the constructor
            // parameter that was written at the same position.
            return new Record(in.readLong(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                    in.readString(), in.readDouble(), in.readInt());
        }

        @Override
        public BeaconScan[] newArray(int size) {
            return new BeaconScan[size];
        }
    };

    static final class Record extends BeaconScanData {
        Record(long timestamp, String uuid, int major, int minor, int rssi, int tx, String beaconType,
               double distance, int batteryLevel) {
            super(timestamp, uuid, major, minor, rssi, tx, beaconType, distance, batteryLevel);
        }
    }
}
