package org.nornevio.logging.logger.config.constant;

/**
 * The logging libraries a record can be written to.
 */
public enum LoggerType {
	LOG4J,
	LOGBACK,
	JAVA_UTIL;
}
