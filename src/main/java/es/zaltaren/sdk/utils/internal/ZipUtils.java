/*
 * Packs a list of files into one flat zip archive.
 */
package es.zaltaren.sdk.utils.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {
    private ZipUtils() {
    }

    /**
     * Writes the files into one zip, each under its own name.
     */
    public static void zip(File[] files, File zipFile) throws IOException {
        // Try-with-resources closes the archive even when a file fails, and closing writes the
        // zip's central directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // The buffer is shared across all files, so memory use does not depend on file size.
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Entries use the bare file name without folders, so two files with the same name
                // make ZipOutputStream throw a ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    // read returns -1 at end of file, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
