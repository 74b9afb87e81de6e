package es.zaltaren.sdk.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * The realtime publication's settings: the devices whose positions the app follows.
 */
public final class LocationNotifier {
    private volatile List<String> devicesToFollow = new ArrayList<>();

    public void updateDevicesToFollow(Iterable<String> devices) {
        List<String> list = new ArrayList<>();
        for (String device : devices) {
            list.add(device);
        }
        devicesToFollow = list;
    }
}
