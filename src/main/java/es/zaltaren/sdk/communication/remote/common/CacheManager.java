/*
 * Stores cached bodies as files in one directory, each named by the SHA-1 hex digest of its key so
 * that any key maps to a valid file name. The byte methods do the disk work under the instance
 * lock, and the string methods wrap them with UTF-8 conversion. Read and write failures are
 * swallowed: a failed read gives null and a failed write leaves the entry absent.
 */
package es.zaltaren.sdk.communication.remote.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The answers of earlier requests, one file each under the SDK's cache directory, keyed by the
 * request's name and parameters or by the image URL.
 */
public class CacheManager {
    public final File directory;

    public CacheManager(File directory) {
        this.directory = directory;
    }

    private File file(String key) {
        try {
            StringBuilder name = new StringBuilder();
            // Each of the 20 digest bytes becomes two lowercase hex characters through %02x,
            // giving a 40-character name; every Java platform must support SHA-1.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(directory, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized byte[] getBytes(String key) {
        File file = file(key);
        try {
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void putBytes(String key, byte[] value) {
        // Creates the directory on the first write; its result is ignored, and a failure surfaces
        // as the IOException below.
        directory.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(value);
        } catch (IOException e) {
            // Not cached: the next request asks the server again.
        }
    }

    public String get(String key) {
        byte[] bytes = getBytes(key);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public void put(String key, String value) {
        putBytes(key, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Deletes only the files directly in the directory; when the directory is missing, listFiles
     * gives null and nothing happens.
     */
    public synchronized void clear() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
