/*
 * Writes a debug session to a file as length-delimited protobuf entries, then zips and uploads it.
 * open() creates a new file in the debug directory and writes a header entry that describes the
 * device. log() appends one entry per message while a session is open. close() closes the stream,
 * zips the file, deletes the plain file and passes every zip in the directory to the uploader;
 * each zip is deleted once its upload succeeds. The session field gates log(), and close() resets
 * the stream, file and session so that open() can start a new cycle.
 */
package es.zaltaren.sdk.location.internal.debug;

import android.os.Build;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.internal.FileUtils;
import es.zaltaren.sdk.utils.internal.ZipUtils;
import es.zaltaren.sdk.v1.proto.common.ClientInfoMessages;
import es.zaltaren.sdk.v1.messages.DebugIndoorOutdoorOuterClass;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class FileDebugLogger
        implements DebugLogger {
    private static final String TAG = FileDebugLogger.class.getSimpleName();
    /**
     * Subdirectory "debug_indoor_outdoor" of the SDK storage directory; the plain session files
     * and their zips are both kept here.
     */
    private final File directory;
    private DebugSession session;
    private File currentFile;
    private FileOutputStream outputStream;
    private String sessionTag;

    public FileDebugLogger() {
        this.directory = FileUtils.getDirectory(ZaltarenSdkInternal.getStorageDir(), "debug_indoor_outdoor");
    }

    /**
     * Each entry is length-prefixed by writeDelimitedTo, so a reader can read the file back entry
     * by entry with parseDelimitedFrom.
     */
    private void write(DebugIndoorOutdoorOuterClass.DebugIndoorOutdoor entry) {
        try {
            entry.writeDelimitedTo(this.outputStream);
        } catch (IOException e) {
            // Entries that cannot be written are dropped.
        }
    }

    /**
     * Picks only regular files ending in ".zip", including zips left from earlier sessions whose
     * upload did not succeed.
     */
    private List<File> listZipFiles() {
        File[] files = this.directory.listFiles();

        List<File> result = new ArrayList<File>();

        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".zip")) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Synchronized, so two concurrent closes cannot zip and upload the same file twice; the guard
     * makes any close without an open file return at once.
     */
    public synchronized void close() {
        if (this.outputStream == null || this.currentFile == null) {
            return;
        }

        try {
            this.outputStream.close();
        } catch (IOException e) {
            // The stream is discarded anyway.
        }

        try {
            // The zip keeps the full file name and appends ".zip", so a file named X.debug.outdoor
            // becomes X.debug.outdoor.zip.
            File zipFile = new File(this.directory, this.currentFile.getName() + ".zip");
            ZipUtils.zip(new File[]{this.currentFile}, zipFile);

            // The plain file is deleted only after the zip step returns; if zip throws, control
            // jumps to the catch and the plain file stays on disk.
            this.currentFile.delete();

            for (final File file : listZipFiles()) {
                // Every zip is sent with the current session tag, including zips from earlier
                // sessions; on failure the zip stays in place and is sent again at the next close.
                ZaltarenSdkInternal.getUploader().upload(sessionTag, file, new Handler<byte[]>() {
                    @Override
                    public void onSuccess(byte[] object) {
                        // An uploaded zip is deleted, so it is not uploaded again.
                        file.delete();
                    }

                    @Override
                    public void onFailure(es.zaltaren.sdk.error.Error error) {
                    }
                });
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
        // The session is over: a second close does nothing and log() is ignored until open().
        this.outputStream = null;
        this.currentFile = null;
        this.session = null;
    }

    public void open(long timestamp, String sessionTag) {

        this.sessionTag = sessionTag;

        Date now = new Date();
        // Locale.ENGLISH keeps the digits in the name ASCII whatever the device locale is.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH);
        String dateStr = formatter.format(now);

        // The name joins the device id, the timestamp passed in and the local time, in the pattern
        // <id>_<timestamp>_yyyyMMdd-HHmmss.debug.outdoor.
        currentFile =
                new File(this.directory, String.format(
                        "%s_%s_%s.debug.outdoor",
                        ZaltarenSdk.getDeviceID(),
                        timestamp,
                        dateStr
                )
                );

        try {
            // Opened in append mode, so a name that already exists gets new entries added instead
            // of being truncated.
            this.outputStream = new FileOutputStream(currentFile, true);
        } catch (FileNotFoundException e) {
            // Without a file the entries are not stored.
        }

        // Setting the session is what lets log() write entries; it uses the same timestamp as the
        // file name.
        session = new DebugSession(timestamp);

        // The first entry of each file is a header with the device model, session id, OS version
        // and SDK version, and it carries no log message.
        DebugIndoorOutdoorOuterClass.DebugIndoorOutdoor entry =
                session.newEntry()
                        .setDeviceConsumer(ClientInfoMessages.DeviceConsumer.newBuilder()
                                .setDeviceModel(session.deviceModel)
                                .setSessionId(session.sessionId)
                                .setOsVersion(
                                        "Android " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT
                                )
                                .setSdkVersion("Android 2.63.2 (build 20201102_121217)")
                        )
                        .build();

        write(entry);

    }

    public final void log(String message) {
        // With no open session, messages are dropped rather than queued.
        if (session == null) return;

        DebugIndoorOutdoorOuterClass.DebugIndoorOutdoor entry = session
                .newEntry()
                .setLog(
                        DebugIndoorOutdoorOuterClass.Log.newBuilder()
                                .setMessage(message)
                                .build()
                )
                .build();

        write(entry);
    }

}
