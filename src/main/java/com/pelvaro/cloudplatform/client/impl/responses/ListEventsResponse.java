/*
 * Wraps an Event list, read through listEvents, which returns the held List itself.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Event;

import java.util.List;

public class ListEventsResponse extends CloudStackResponse {

	private List<Event> events;

	public List<Event> listEvents() {
		return events;
	}
}
