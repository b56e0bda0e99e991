/*
 * Describes one log handler, read from JSON by Jackson: its kind, whether it is on, its attribute
 * settings and its filters.
 */
package org.nornevio.logging.logger.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.nornevio.logging.logger.config.constant.HandlerAttribute;
import org.nornevio.logging.logger.config.constant.HandlerType;

/**
 * A log handler: where it writes, whether it is on, its settings and its filters.
 */
public class HandlerConfig {

	@JsonProperty
	private HandlerType name;

	@JsonProperty
	private boolean enabled = true;

	@JsonProperty
	private Map<HandlerAttribute, Object> config = new HashMap<>();

	@JsonProperty
	private ArrayList<LogFilter> filters = new ArrayList<>();

	public HandlerType name() {
		return name;
	}

	public boolean enabled() {
		return enabled;
	}

	public Map<HandlerAttribute, Object> getConfig() {
		return config;
	}

	public ArrayList<LogFilter> getFilters() {
		return filters;
	}
}
