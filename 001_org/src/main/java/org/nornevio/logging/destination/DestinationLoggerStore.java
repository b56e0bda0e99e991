/*
 * Keeps one destination logger per LoggerType and hands out the one chosen by the injected
 * LoggerConfig, or a no-op logger when no type is configured. The injected constructor registers
 * the log4j, java.util.logging and logback loggers. Guice then calls the setter methods, and
 * setConfig replaces the chosen logger's handlers with the configured ones.
 */
package org.nornevio.logging.destination;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.HashMap;

import org.nornevio.core.annotation.Config;
import org.nornevio.logging.logger.config.LoggerConfig;
import org.nornevio.logging.logger.config.constant.LoggerType;

public class DestinationLoggerStore {

    private HashMap<LoggerType, DestinationLogger<?>> destinationLoggers;

    private LoggerConfig config;

    private Provider<NoOpLogger> noOpLogger;

    public DestinationLoggerStore() {
    }

    public void register(DestinationLogger<?> logger) {
	// Keyed by the logger's own type, so registering a second logger of the same type replaces the
	// first.
	getDestinationLoggers().put(logger.type(), logger);
    }

    @Inject
    public DestinationLoggerStore(Provider<Log4jLogger> log4jLogger, Provider<JavaUtilLogger> javaUtilLogger,
	    Provider<LogbackLogger> logbackLogger) {
	register(log4jLogger.get());
	register(javaUtilLogger.get());
	register(logbackLogger.get());
    }

    public DestinationLogger get() {
	LoggerType destinationLogger = getConfig().getDestinationLogger();
	if (destinationLogger != null) {
	    // Returns null, not the no-op logger, when the configured type was never registered.
	    return getDestinationLoggers().get(destinationLogger);
	} else {
	    return getNoOpLogger();
	}
    }

    public DestinationLogger<?> get(LoggerType logger) {
	if (logger != null) {
	    return getDestinationLoggers().get(logger);
	} else {
	    return getNoOpLogger();
	}
    }

    public HashMap<LoggerType, DestinationLogger<?>> getDestinationLoggers() {
	// Created on first use, which lets register run from the constructor before any setter.
	if (destinationLoggers == null) {
	    destinationLoggers = new HashMap<LoggerType, DestinationLogger<?>>();
	}
	return destinationLoggers;
    }

    public void setDestinationLoggers(HashMap<LoggerType, DestinationLogger<?>> destinationLoggers) {
	this.destinationLoggers = destinationLoggers;
    }

    public LoggerConfig getConfig() {
	return config;
    }

    @Inject
    public void setConfig(@Config LoggerConfig config) {
	this.config = config;
	// The configured handlers replace those the library set up itself, e.g. its default console.
	if (config.getDestinationLogger() != null && !config.getHandlers().isEmpty()) {
	    get(config.getDestinationLogger()).removeAllHandlers();
	    get(config.getDestinationLogger()).addHandlers(config.getHandlers());
	}
    }

    public NoOpLogger getNoOpLogger() {
	return noOpLogger.get();
    }

    @Inject
    public void setNoOpLogger(Provider<NoOpLogger> noOpLogger) {
	this.noOpLogger = noOpLogger;
    }
}
