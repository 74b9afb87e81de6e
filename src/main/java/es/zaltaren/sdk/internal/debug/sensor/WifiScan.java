/*
 * Parcelable Wi-Fi record for debug broadcasts, built by create or CREATOR as a Record that passes
 * its four fields to the WifiScanData constructor. writeToParcel and createFromParcel must keep
 * the same field order.
 */
package es.zaltaren.sdk.internal.debug.sensor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Wi-Fi scan result as the debug broadcast carries it.
 */
public abstract class WifiScan implements Parcelable {

    public abstract long getTimestamp();

    public abstract String getSsid();

    public abstract String getBssid();

    public abstract int getLevel();

    public static WifiScan create(long timestamp, String ssid, String bssid, int level) {
        return new Record(timestamp, ssid, bssid, level);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: timestamp, SSID, BSSID, level. The two strings are read back in this order, so
        // swapping them on one side would silently exchange SSID and BSSID.
        dest.writeLong(getTimestamp());
        dest.writeString(getSsid());
        dest.writeString(getBssid());
        dest.writeInt(getLevel());
    }

    public static final Creator<WifiScan> CREATOR = new Creator<WifiScan>() {
        @Override
        public WifiScan createFromParcel(Parcel in) {
            return new Record(in.readLong(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public WifiScan[] newArray(int size) {
            return new WifiScan[size];
        }
    };

    static final class Record extends WifiScanData {
        Record(long timestamp, String ssid, String bssid, int level) {
            super(timestamp, ssid, bssid, level);
        }
    }
}
