package es.zaltaren.sdk.communication.remote.parser;

import es.zaltaren.sdk.communication.remote.json.ListParser;
import es.zaltaren.sdk.communication.remote.json.ZaltarenEventData;
import es.zaltaren.sdk.v1.ZaltarenEvent;

public final class EventParsers {

    /** A building's events, each as the building document gives it. */
    public static final class EventsParser extends ListParser<ZaltarenEvent> {
        public EventsParser() {
            super(new ZaltarenEventData.ZaltarenEventParser());
        }
    }
}
