package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for a Firebase Storage reference: a path under the bucket folder (see FirebaseStorage).
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // Only the end slashes are stripped here, while Firebase also collapses repeated inner
        // slashes into one.
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /** Fails when the bucket is not set, the file is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        String bucket = System.getProperty("firebase.storage.dir");
        try {
            if (bucket == null) {
                throw new IOException("no storage bucket: firebase.storage.dir is not set");
            }
            File file = new File(bucket, path);
            if (!file.isFile()) {
                throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            if (file.length() > maxDownloadSizeBytes) {
                throw new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded");
            }
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException | RuntimeException e) {
            // The task fails with the raw exception, where Firebase fails with a StorageException.
            return Tasks.forException(e);
        }
    }
}
