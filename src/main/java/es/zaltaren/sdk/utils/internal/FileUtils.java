package es.zaltaren.sdk.utils.internal;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;

import java.io.File;
import java.io.IOException;

/**
 * Folders of the SDK's storage: named ones are made on first use, and relative names are taken
 * under the app's files folder.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static File getDirectory(File parent, String name) {
        File directory = new File(parent, name);
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        return directory;
    }

    /** Moves the file into the folder of that relative name, keeping its name. */
    public static File moveFile(File file, String directory) throws IOException {
        File target = new File(getDirectory(ZaltarenSdkInternal.getContext().getFilesDir(), directory), file.getName());
        if (!file.renameTo(target)) {
            throw new IOException("Cannot move " + file + " to " + target);
        }
        return target;
    }
}
