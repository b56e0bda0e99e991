package org.nornevio.logging.logger.config;

import org.nornevio.logging.logger.config.constant.FilterProperty;
import org.nornevio.logging.logger.config.constant.FilterReply;
import org.nornevio.logging.logger.config.constant.FilterType;

/**
 * A filter of a log handler: a regular expression tested on the logger name or the message, and
 * the reply on a match.
 */
public class LogFilter {

	private FilterType name;

	private FilterProperty applyOn;

	private String expression;

	private FilterReply onMatch;

	public FilterType getName() {
		return name;
	}

	public FilterProperty getApplyOn() {
		return applyOn;
	}

	public String getExpression() {
		return expression;
	}

	public FilterReply getOnMatch() {
		return onMatch;
	}
}
