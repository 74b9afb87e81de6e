package es.zaltaren.sdk.model.cartography.internal;

/**
 * The geofence the SDK works with; {@link InternalGeofence} is the same thing under the name the
 * parsers use.
 */
public class CartographyModel extends InternalGeofence {
    CartographyModel() {
    }
}
