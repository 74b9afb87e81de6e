package es.zaltaren.sdk.error;

import android.os.Parcelable;

/**
 * What went wrong in an SDK call: the area it comes from, a code (an HTTP status for server
 * answers) and a message.
 */
public interface Error extends Parcelable {

    enum Domain {
        COMMUNICATION, LOCATION, DIRECTIONS, NAVIGATION, CALIBRATION
    }

    Domain getDomain();

    int getCode();

    String getMessage();
}
