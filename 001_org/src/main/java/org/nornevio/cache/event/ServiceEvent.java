/*
 * Holds an event for the service bus: a type, a status and a map of named values.
 */
package org.nornevio.cache.event;

import java.util.HashMap;
import java.util.Map;

/**
 * An event fired on the service bus: its type, status and named data values.
 */
public class ServiceEvent {

	/**
	 * Subscribers are matched by comparing their parameter type to this value.
	 */
	private String eventType;

	private String eventStatus;

	/**
	 * Starts empty, so getValue on a fresh event returns null rather than failing.
	 */
	private Map<String, Object> eventData = new HashMap<>();

	public void addEventData(String key, Object value) {
		// A repeated key overwrites the earlier value.
		eventData.put(key, value);
	}

	public Object getValue(String key) {
		return eventData.get(key);
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventStatus() {
		return eventStatus;
	}

	public void setEventStatus(String eventStatus) {
		this.eventStatus = eventStatus;
	}

	public Map<String, Object> getEventData() {
		// Returns the live map, so changes made through it change the event.
		return eventData;
	}

	public void setEventData(Map<String, Object> eventData) {
		this.eventData = eventData;
	}
}
