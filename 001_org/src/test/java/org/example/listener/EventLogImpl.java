/*
 * Records each event received as a text line. It serves two APIs from one object: one receives the
 * events and the other returns the recorded lines in order of arrival.
 */
package org.example.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.nornevio.cache.event.ServiceEvent;

public class EventLogImpl implements EventListener, EventLog {

	/**
	 * A copy-on-write list, so the lines can be read while new events are added.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	@Override
	public void onEvent(ServiceEvent event) {
		Object jobResult = event.getValue("JOB_RESULT");
		events.add(event.getEventType() + ":" + event.getEventStatus() + (jobResult != null ? ":" + jobResult : ""));
	}

	@Override
	public List<String> events() {
		return events;
	}
}
