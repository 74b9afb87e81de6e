/*
 * Wraps the app's LocalBroadcastManager to send in-process intents under fixed action names, each
 * carrying its data as extras keyed by the constants below. Location parameter updates use one
 * action for success and failure alike: EXTRA_UPDATE_RESULT tells which, and only a failure
 * carries the Error, which travels as a Parcelable. Receivers must read each extra with the key
 * and type used here.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.v1.messages.Messages;

/**
 * Sends the SDK's internal local broadcasts: results of location parameter updates, the
 * indoor/outdoor classification, and the debug scan broadcasts.
 */
public class InternalBroadcaster {

    /**
     * These action and extra strings are the contract with receivers; changing one silently stops
     * delivery to any receiver registered or reading under the old string.
     */
    public static final String ACTION_INTERNAL_LOCATION_PARAMETER_UPDATE = "es.zaltaren.sdk.internal.ACTION_INTERNAL_LOCATION_PARAMETER_UPDATE";
    public static final String EXTRA_UPDATE_RESULT = "es.zaltaren.sdk.internal.EXTRA_UPDATE_RESULT";
    public static final String EXTRA_UPDATE_IDENTIFIER = "es.zaltaren.sdk.internal.EXTRA_UPDATE_IDENTIFIER";
    public static final String EXTRA_UPDATE_ERROR = "es.zaltaren.sdk.internal.EXTRA_UPDATE_ERROR";
    public static final String ACTION_INDOOR_OUTDOOR_INFO = "es.zaltaren.sdk.internal.ACTION_INDOOR_OUTDOOR_INFO";
    public static final String EXTRA_ENVIRONMENT = "es.zaltaren.sdk.internal.EXTRA_ENVIRONMENT";
    public static final String EXTRA_SAMPLES = "es.zaltaren.sdk.internal.EXTRA_SAMPLES";
    public static final String EXTRA_MEAN_SNR = "es.zaltaren.sdk.internal.EXTRA_MEAN_SNR";
    public static final String ACTION_MESSAGE_INFO = "es.zaltaren.sdk.internal.ACTION_MESSAGE_INFO";
    public static final String EXTRA_MESSAGE = "es.zaltaren.sdk.internal.EXTRA_MESSAGE";
    public static final String ACTION_POSITIONING_MODE = "es.zaltaren.sdk.internal.ACTION_POSITIONING_MODE";
    public static final String EXTRA_POSITIONING_MODE = "es.zaltaren.sdk.internal.EXTRA_POSITIONING_MODE";

    private final LocalBroadcastManager broadcastManager;

    public InternalBroadcaster(Context context) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void sendBroadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The route id goes in as an int extra, so receivers must read it with getIntExtra.
     */
    public void notifyUpdateApplied(int routeId) {
        sendBroadcast(new Intent(ACTION_INTERNAL_LOCATION_PARAMETER_UPDATE)
                .putExtra(EXTRA_UPDATE_RESULT, true)
                .putExtra(EXTRA_UPDATE_IDENTIFIER, routeId));
    }

    /**
     * Error extends Parcelable, so the intent stores it through its writeToParcel and a receiver
     * rebuilds it with the implementation's CREATOR.
     */
    public void notifyErrorOnLocationUpdate(int routeId, Error error) {
        sendBroadcast(new Intent(ACTION_INTERNAL_LOCATION_PARAMETER_UPDATE)
                .putExtra(EXTRA_UPDATE_RESULT, false)
                .putExtra(EXTRA_UPDATE_IDENTIFIER, routeId)
                .putExtra(EXTRA_UPDATE_ERROR, error));
    }

    /**
     * samples is an int extra and meanSnr a float extra; reading either with a different typed
     * getter returns the default instead.
     */
    public void notifyIndoorOutdoorInfo(String environment, int samples, float meanSnr) {
        sendBroadcast(new Intent(ACTION_INDOOR_OUTDOOR_INFO)
                .putExtra(EXTRA_ENVIRONMENT, environment)
                .putExtra(EXTRA_SAMPLES, samples)
                .putExtra(EXTRA_MEAN_SNR, meanSnr));
    }

    /**
     * Each positioning message, as protobuf bytes, for debug tools.
     */
    public void notifyMessageInfo(Messages.ZaltarenMessage message) {
        // toByteArray gives the protobuf encoding, so a receiver parses the bytes back with the
        // same message type.
        sendBroadcast(new Intent(ACTION_MESSAGE_INFO).putExtra(EXTRA_MESSAGE, message.toByteArray()));
    }

    /**
     * The server (CLOUD or PHONE) that answered last.
     */
    public void notifyPositioningMode(String mode) {
        sendBroadcast(new Intent(ACTION_POSITIONING_MODE).putExtra(EXTRA_POSITIONING_MODE, mode));
    }
}
