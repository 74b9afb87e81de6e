package es.zaltaren.sdk.communication.remote.parser.cartography;

import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.model.cartography.Poi;

import org.json.JSONException;

public final class OutdoorPoiParsers {

    /** An outdoor POI: as an indoor one, with a geographic position only. */
    public static class OutdoorPoiParser implements JsonParser<Poi> {
        @Override
        public Poi parse(String data) throws JSONException {
            return PoiParsers.parsePoi(data, false);
        }
    }

    public static final class PoiParser extends OutdoorPoiParser {
    }
}
