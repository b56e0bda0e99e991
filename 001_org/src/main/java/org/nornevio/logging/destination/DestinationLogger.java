package org.nornevio.logging.destination;

import java.util.List;

import org.nornevio.logging.logger.config.HandlerConfig;
import org.nornevio.logging.logger.config.constant.LoggerType;
import org.nornevio.logging.meta.Level;

/**
 * Writes log records through a logging library, whose logger is of type T, to the handlers
 * (console or file) added to it.
 */
public abstract class DestinationLogger<T> {

	/**
	 * @return whether the record was written
	 */
	public abstract boolean log(Level level, String message);

	public abstract LoggerType type();

	protected abstract T internalLogger();

	public abstract void addHandlers(List<HandlerConfig> handlers);

	public abstract void addHandler(HandlerConfig handler);

	public abstract void removeAllHandlers();

	/**
	 * Turns a handler's logback-style pattern into the library's own syntax.
	 */
	protected abstract String formatPattern(String pattern);
}
