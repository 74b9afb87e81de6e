/*
 * Turns ISO 8601 timestamp text from the server documents into Dates; empty input gives null, and
 * unreadable text is rethrown as a JSONException so it fails like any other malformed field.
 */
package es.zaltaren.sdk.communication.remote.parser;

import es.zaltaren.sdk.communication.remote.json.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public final class DateParsers {

    /** ISO 8601 dates such as "2020-11-02T12:12:17Z" or with an offset; no text is no date. */
    public static final class DateParser implements JsonParser<Date> {
        @Override
        public Date parse(String data) throws JSONException {
            if (data == null || data.isEmpty()) {
                return null;
            }
            try {
                // A new formatter is made on each call, so no formatter state is shared between
                // threads; XXX accepts both "Z" and offsets such as "+01:00".
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(data);
            } catch (ParseException e) {
                throw new JSONException("Invalid date " + data);
            }
        }
    }
}
