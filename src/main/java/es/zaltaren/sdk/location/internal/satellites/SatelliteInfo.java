/*
 * Immutable record of one satellite in one status event: signal strength, position in the sky,
 * identifier, and the almanac, ephemeris and used-in-fix flags. It can be passed in a Parcel.
 */
package es.zaltaren.sdk.location.internal.satellites;

import android.os.Parcel;
import android.os.Parcelable;

public final class SatelliteInfo implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, as Parcelable requires of a public static
     * CREATOR field.
     */
    public static final Creator<SatelliteInfo> CREATOR = new Creator<SatelliteInfo>() {
        @Override
        public SatelliteInfo createFromParcel(Parcel in) {
            return new SatelliteInfo(in);
        }

        @Override
        public SatelliteInfo[] newArray(int size) {
            return new SatelliteInfo[size];
        }
    };
    private final boolean hasAlmanac;
    private final boolean hasEphemeris;
    /**
     * Signal strength; on the GnssStatus path it holds the carrier-to-noise density in dB-Hz.
     */
    public final float snr;
    private final boolean usedInFix;
    private final float elevation;
    private final float azimuth;
    /**
     * Stored as a float although satellite ids are integers; the int from getPrn or getSvid widens
     * to float.
     */
    private final float prn;
    private final long timestamp;

    public SatelliteInfo(long timestamp, float snr, float azimuth, float elevation, float prn, boolean hasAlmanac, boolean hasEphemeris, boolean usedInFix) {
        super();

        this.timestamp = timestamp;
        this.snr = snr;
        this.usedInFix = usedInFix;
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.prn = prn;
        this.hasAlmanac = hasAlmanac;
        this.hasEphemeris = hasEphemeris;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with each boolean sent as
     * one byte where non-zero means true; changing one side without the other corrupts every field
     * after the change.
     */
    protected SatelliteInfo(Parcel in) {
        this.timestamp = in.readLong();
        this.snr = in.readFloat();
        this.usedInFix = in.readByte() != 0;
        this.azimuth = in.readFloat();
        this.elevation = in.readFloat();
        this.prn = in.readFloat();
        this.hasAlmanac = in.readByte() != 0;
        this.hasEphemeris = in.readByte() != 0;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.timestamp);
        dest.writeFloat(this.snr);
        dest.writeByte((byte) (this.usedInFix ? 1 : 0));
        dest.writeFloat(this.azimuth);
        dest.writeFloat(this.elevation);
        dest.writeFloat(this.prn);
        dest.writeByte((byte) (this.hasAlmanac ? 1 : 0));
        dest.writeByte((byte) (this.hasEphemeris ? 1 : 0));
    }
}
