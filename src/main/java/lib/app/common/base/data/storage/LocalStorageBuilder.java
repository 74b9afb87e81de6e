package lib.app.common.base.data.storage;

import android.content.Context;

import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.HawkBuilder;

/**
 * Collects the storage options; init() sets the storage up with them.
 */
public class LocalStorageBuilder {
    private final HawkBuilder hawkBuilder;

    LocalStorageBuilder(Context context) {
        hawkBuilder = Hawk.init(context);
    }

    public LocalStorageBuilder setLogListener(LogListener listener) {
        hawkBuilder.setLogInterceptor(listener::log);
        return this;
    }

    public void init() {
        hawkBuilder.build();
    }
}
