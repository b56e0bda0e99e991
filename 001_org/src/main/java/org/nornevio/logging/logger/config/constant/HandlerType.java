package org.nornevio.logging.logger.config.constant;

/**
 * Where a handler writes records.
 */
public enum HandlerType {
	CONSOLE,
	FILE;
}
