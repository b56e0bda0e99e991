package org.nornevio.logging.destination;

import java.util.List;

import org.nornevio.logging.logger.config.HandlerConfig;
import org.nornevio.logging.logger.config.constant.LoggerType;
import org.nornevio.logging.meta.Level;

/**
 * The destination when none is configured: it drops every record and keeps no handlers.
 */
public class NoOpLogger extends DestinationLogger<Void> {

	@Override
	public boolean log(Level level, String message) {
		return false;
	}

	/**
	 * No library stands behind this logger, so it has no type.
	 */
	@Override
	public LoggerType type() {
		return null;
	}

	@Override
	protected Void internalLogger() {
		return null;
	}

	@Override
	public void addHandlers(List<HandlerConfig> handlers) {
	}

	@Override
	public void addHandler(HandlerConfig handler) {
	}

	@Override
	public void removeAllHandlers() {
	}

	@Override
	protected String formatPattern(String pattern) {
		return pattern;
	}
}
