package es.zaltaren.sdk.internal.capture;

import android.content.Context;

/**
 * Routes the positioning messages between the sensors, the servers and the listeners. Only the
 * reset that the communication layer calls is here so far; the positioning issue writes the
 * router and what its reset clears.
 */
public class MessageRouter {

    /** Forgets the positioning state of the previous credentials. */
    public static void reset(Context context) {
    }
}
