package org.nornevio.logging.logger.config;

import java.util.ArrayList;
import java.util.List;

import org.nornevio.logging.logger.config.constant.LoggerType;
import org.nornevio.logging.meta.Level;

/**
 * Logging settings: the library records go to (none means they are dropped), the level (OFF
 * turns logging off), where the log store keeps records and the handlers (console or file, with
 * their filters) of the library.
 */
public class LoggerConfig {

	private LoggerType destinationLogger;

	private Level level;

	private LogStorageConfig storage = new LogStorageConfig();

	private List<HandlerConfig> handlers = new ArrayList<>();

	public LoggerType getDestinationLogger() {
		return destinationLogger;
	}

	public Level getLevel() {
		return level;
	}

	public LogStorageConfig getStorage() {
		return storage;
	}

	public List<HandlerConfig> getHandlers() {
		return handlers;
	}
}
