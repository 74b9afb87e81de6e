package es.zaltaren.sdk.communication.remote.parser.cartography;

public final class IndoorPoiParsers {
    /** The name the building document's parser uses for {@link PoiParsers.IndoorPoiParser}. */
    public static final class PoiParser extends PoiParsers.IndoorPoiParser {
    }
}
