/*
 * One satellite status event (its time in milliseconds and the list of satellites seen), which can
 * be passed in a Parcel.
 */
package es.zaltaren.sdk.location.internal.satellites;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class SatelliteSnapshot implements Parcelable {

    public static final Creator<SatelliteSnapshot> CREATOR = new Creator<SatelliteSnapshot>() {
        @Override
        public SatelliteSnapshot createFromParcel(Parcel in) {
            return new SatelliteSnapshot(in);
        }

        @Override
        public SatelliteSnapshot[] newArray(int size) {
            return new SatelliteSnapshot[size];
        }
    };
    /**
     * getRecentSnapshots compares this with the current time to skip snapshots older than 2
     * seconds.
     */
    final long timestamp;
    public List<SatelliteInfo> satellites;

    public SatelliteSnapshot(long timestamp, List<SatelliteInfo> satellites) {
        super();

        this.timestamp = timestamp;
        this.satellites = satellites;
    }

    protected SatelliteSnapshot(Parcel in) {
        this.timestamp = in.readLong();
        this.satellites = new ArrayList<SatelliteInfo>();
        // readList fills the list created just above and rebuilds each element with
        // SatelliteInfo's class loader; it must mirror the writeList call in writeToParcel.
        in.readList(this.satellites, SatelliteInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.timestamp);
        dest.writeList(this.satellites);
    }
}
