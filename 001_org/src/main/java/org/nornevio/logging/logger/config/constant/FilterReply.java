package org.nornevio.logging.logger.config.constant;

/**
 * What a filter does with a record it matches.
 */
public enum FilterReply {
	ACCEPT,
	DENY,
	NEUTRAL;
}
