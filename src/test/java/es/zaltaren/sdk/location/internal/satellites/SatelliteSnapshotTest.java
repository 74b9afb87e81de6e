/*
 * Sends a SatelliteSnapshot through a Parcel and back: write, rewind, read with CREATOR, then
 * compare the timestamp, the satellite count and each SNR in order. The two distinct SNRs, 31.5
 * and 12, show that the order survives.
 */
package es.zaltaren.sdk.location.internal.satellites;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SatelliteSnapshotTest {

    @Test
    public void snapshotCrossesAParcelWithItsSatellites() {
        SatelliteSnapshot sent = new SatelliteSnapshot(1234L, Arrays.asList(
                new SatelliteInfo(1234L, 31.5f, 120f, 45f, 7f, true, true, true),
                new SatelliteInfo(1234L, 12f, 10f, 5f, 9f, false, true, false)));
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Without the rewind, reading would start at the end of the written data.
        parcel.setDataPosition(0);
        SatelliteSnapshot received = SatelliteSnapshot.CREATOR.createFromParcel(parcel);
        // Recycled only after reading, since the received snapshot is built from the parcel's
        // data.
        parcel.recycle();

        assertEquals(1234L, received.timestamp);
        assertEquals(2, received.satellites.size());
        assertEquals(31.5f, received.satellites.get(0).snr, 0f);
        assertEquals(12f, received.satellites.get(1).snr, 0f);
    }
}
