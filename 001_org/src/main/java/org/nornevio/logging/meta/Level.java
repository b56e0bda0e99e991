package org.nornevio.logging.meta;

/**
 * Log levels, from logging nothing to logging all; WARN and WARNING, ERROR and SEVERE name the same
 * severities in the log4j and java.util.logging styles.
 */
public enum Level {
	OFF,
	SEVERE,
	ERROR,
	WARNING,
	WARN,
	INFO,
	FINE,
	ALL;
}
