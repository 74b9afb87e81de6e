package es.zaltaren.sdk.utils.internal;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The directory name inside parent, created when missing.
     */
    public static File getDirectory(File parent, String name) {
        File directory = new File(parent, name);
        directory.mkdirs();
        return directory;
    }
}
