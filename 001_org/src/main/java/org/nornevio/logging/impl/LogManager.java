package org.nornevio.logging.impl;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.nornevio.logging.logger.Logger;

/**
 * Hands out loggers.
 */
public class LogManager {

	public static final String ROOT_LOGGER_NAME = "ROOT";

	private Provider<Logger> loggerProvider;

	@Inject
	public LogManager(Provider<Logger> loggerProvider) {
		this.loggerProvider = loggerProvider;
	}

	/**
	 * A new logger named ROOT on each call, since a logger holds the record being built.
	 */
	public Logger getRootLogger() {
		return loggerProvider.get().setLoggerName(ROOT_LOGGER_NAME);
	}
}
