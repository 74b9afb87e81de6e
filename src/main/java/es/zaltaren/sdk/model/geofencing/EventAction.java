package es.zaltaren.sdk.model.geofencing;

/**
 * What the user did with an event after it was seen.
 */
public enum EventAction {
    EVENT_CLICKED, EVENT_CONVERTED
}
