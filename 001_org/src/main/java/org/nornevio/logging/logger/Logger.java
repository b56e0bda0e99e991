package org.nornevio.logging.logger;

import org.nornevio.logging.meta.Level;
import org.nornevio.logging.meta.LogMeta;

/**
 * Builds a log record call by call and writes it with {@link #log()}.
 */
public interface Logger {

	Logger withLevel(Level level);

	Logger withMessage(String message);

	Logger withMeta(LogMeta meta);

	Logger withMeta(String key, Object value);

	boolean log();

	Logger setLoggerName(String loggerName);
}
