package es.zaltaren.sdk.location.internal;

import es.zaltaren.sdk.location.LocationParametersUpdate;
import es.zaltaren.sdk.location.LocationParametersUpdateListener;

/**
 * A parameter update waiting for its result broadcast, and the listener to tell. The empty entry
 * (route id 0, no listener) stands for "no match".
 */
final class UpdateEntry {
    final LocationParametersUpdate update;
    final LocationParametersUpdateListener listener;

    UpdateEntry() {
        this(new LocationParametersUpdate.Builder().build(), null);
    }

    UpdateEntry(LocationParametersUpdate update, LocationParametersUpdateListener listener) {
        this.update = update;
        this.listener = listener;
    }
}
