package lib.app.common.base.data.storage;

import android.content.Context;

import com.orhanobut.hawk.Hawk;

/**
 * App-wide key-value store kept across restarts (Hawk does the storing). Set it up once per
 * process with create(context)...init() before any other call.
 */
public final class LocalStorage {

    private LocalStorage() {
    }

    public static LocalStorageBuilder create(Context context) {
        return new LocalStorageBuilder(context);
    }

    public static <T> boolean put(String key, T value) {
        return Hawk.put(key, value);
    }

    public static <T> T get(String key) {
        return Hawk.get(key);
    }

    public static <T> T get(String key, T defaultValue) {
        return Hawk.get(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return Hawk.get(key, defaultValue);
    }

    public static boolean delete(String key) {
        return Hawk.delete(key);
    }
}
