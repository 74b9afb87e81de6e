/*
 * Part of the SDK cloud stand-in (SdkCloudServer routes to it): the debug log archives that
 * es.zaltaren.sdk's DebugUploader sends (multipart: "session" and the zip as "file"). Each zip entry
 * is read as length-delimited DebugIndoorOutdoor entries; the answer counts them, and an archive
 * that holds none is refused (422).
 */
package stubs.sdkcloud;

import com.sun.net.httpserver.HttpExchange;

import es.zaltaren.sdk.v1.messages.DebugIndoorOutdoorOuterClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class DebugLogHandler {
    private DebugLogHandler() {
    }

    static boolean handle(HttpExchange exchange, String method, String path) throws IOException, JSONException {
        if (!"POST".equals(method) || !path.equals("/api/v1/debug/logs")) {
            return false;
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String session = null;
        int entries = 0;
        String text = body.toString(StandardCharsets.ISO_8859_1.name());
        for (String part : boundary.find() ? text.split("--" + Pattern.quote(boundary.group(1))) : new String[0]) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if ("session".equals(name.group(1))) {
                session = new String(content, StandardCharsets.UTF_8);
            } else if ("file".equals(name.group(1))) {
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
                    while (zip.getNextEntry() != null) {
                        while (DebugIndoorOutdoorOuterClass.DebugIndoorOutdoor.parseDelimitedFrom(zip) != null) {
                            entries++;
                        }
                    }
                } catch (IOException e) {
                    entries = 0;
                }
            }
        }
        if (session == null || entries == 0) {
            SdkCloudServer.send(exchange, 422, "text/plain", "no debug entries".getBytes(StandardCharsets.UTF_8));
        } else {
            SdkCloudServer.json(exchange, new JSONObject().put("session", session).put("entries", entries));
        }
        return true;
    }
}
