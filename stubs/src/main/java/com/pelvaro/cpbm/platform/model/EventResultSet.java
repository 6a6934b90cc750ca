// Stand-in for the portal host's event batch (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.model;

import java.util.List;

/**
 * The events of one collection pass and the marker the next pass starts from.
 */
public class EventResultSet {

    private final String marker;
    private final List<EventData> events;

    public EventResultSet(String marker, List<EventData> events) {
        this.marker = marker;
        this.events = events;
    }

    public String getMarker() {
        return marker;
    }

    public List<EventData> getEvents() {
        return events;
    }
}
