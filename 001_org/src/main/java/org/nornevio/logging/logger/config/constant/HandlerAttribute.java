package org.nornevio.logging.logger.config.constant;

/**
 * The settings of a handler.
 */
public enum HandlerAttribute {
	PATTERN,
	LEVEL,
	FILENAME,
	MAXSIZE,
	MAX_BACKUP_INDEX;
}
