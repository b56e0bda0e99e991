package org.example.listener;

import java.util.List;

import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.annotation.ServiceOp;

@Listener
public interface EventLog {

	/**
	 * The type and status of each event received, as "type:status", and a job's result after them.
	 */
	@ServiceOp(path = "events", method = RequestMethod.GET)
	List<String> events();
}
