package org.nornevio.logging.logger.config;

import org.nornevio.logging.logger.config.constant.LoggerType;
import org.nornevio.logging.meta.Level;

/**
 * Logging settings: the library records go to (none means they are dropped), the level (OFF
 * turns logging off) and where the log store keeps records.
 */
public class LoggerConfig {

	private LoggerType destinationLogger;

	private Level level;

	private LogStorageConfig storage = new LogStorageConfig();

	public LoggerType getDestinationLogger() {
		return destinationLogger;
	}

	public Level getLevel() {
		return level;
	}

	public LogStorageConfig getStorage() {
		return storage;
	}
}
