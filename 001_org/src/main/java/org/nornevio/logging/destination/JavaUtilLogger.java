/*
 * Sends framework log records to the java.util.logging root logger and builds its handlers from
 * HandlerConfig entries. addHandler turns each enabled config into a console or file handler with
 * a level, a PatternFormatter and a filter built from the RegEx filters, then attaches it to the
 * root logger fetched lazily by internalLogger. log maps the framework Level to a JUL level.
 */
package org.nornevio.logging.destination;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LoggingException;
import org.nornevio.logging.logger.config.HandlerConfig;
import org.nornevio.logging.logger.config.LogFilter;
import org.nornevio.logging.logger.config.constant.FilterProperty;
import org.nornevio.logging.logger.config.constant.FilterReply;
import org.nornevio.logging.logger.config.constant.FilterType;
import org.nornevio.logging.logger.config.constant.HandlerAttribute;
import org.nornevio.logging.logger.config.constant.LoggerType;
import org.nornevio.logging.meta.Level;

/**
 * Writes through the java.util.logging root logger, so handlers added here receive the records of
 * every logger below the root.
 */
public class JavaUtilLogger extends DestinationLogger<Logger> {

	/**
	 * Used when a handler sets no PATTERN.
	 */
	private static final String DEFAULT_PATTERN = "%d %level [%thread] %logger - %msg%n";

	// a pattern token such as %-5level or %d{HH:mm}: padding, name and option
	private static final Pattern TOKEN = Pattern
			.compile("%(-?\\d+)?(date|d|level|p|logger|c|message|msg|m|thread|t|n)(\\{([^}]*)\\})?");

	private Logger internalLogger;

	@Override
	public boolean log(Level level, String message) {
		// A null level reaches convertLevel as null and becomes INFO; true is returned even if JUL
		// drops the record.
		internalLogger().log(convertLevel(level == null ? null : level.name()), message);
		return true;
	}

	@Override
	public LoggerType type() {
		return LoggerType.JAVA_UTIL;
	}

	@Override
	protected Logger internalLogger() {
		if (internalLogger == null) {
			// The empty name selects the JUL root logger, to which other loggers pass their
			// records by default, so handlers attached here see those records too.
			internalLogger = Logger.getLogger("");
		}
		return internalLogger;
	}

	@Override
	public void addHandlers(List<HandlerConfig> handlers) {
		// A handler that fails partway leaves the handlers added before it attached.
		if (handlers == null || handlers.isEmpty()) {
			throw new LoggingException("Please provide valid log handlers.");
		}
		for (HandlerConfig handler : handlers) {
			addHandler(handler);
		}
	}

	@Override
	public void addHandler(HandlerConfig handlerConfig) {
		if (handlerConfig == null) {
			throw new LoggingException("Handler cant't be null");
		}
		if (!handlerConfig.enabled()) {
			return;
		}
		Map<HandlerAttribute, Object> config = handlerConfig.getConfig();
		Handler handler;
		try {
			switch (handlerConfig.name()) {
			case CONSOLE:
				handler = new ConsoleHandler();
				break;
			case FILE:
				// Without FILENAME the file is java-util.log, relative to the working directory.
				String filename = config.get(HandlerAttribute.FILENAME) != null
						? config.get(HandlerAttribute.FILENAME).toString() : "java-util.log";
				// FileHandler writes the file of that name only at a count of 1; a backup index asks for rotation
				Object backupIndex = config.get(HandlerAttribute.MAX_BACKUP_INDEX);
				// With MAX_BACKUP_INDEX 3 the handler keeps 4 files and rotates at the MAXSIZE
				// limit; both forms append to an existing file.
				handler = backupIndex == null ? new FileHandler(filename, true) : new FileHandler(filename,
						maxBytes(config.get(HandlerAttribute.MAXSIZE)), Integer.parseInt(backupIndex.toString()) + 1, true);
				break;
			default:
				throw new LoggingException("Please provide valid log handler.");
			}
		} catch (LoggingException e) {
			// Rethrown as it is so the unknown-handler message stays unwrapped; IOException or
			// NumberFormatException is wrapped below.
			throw e;
		} catch (Exception e) {
			throw new LoggingException("Exception occurs while adding handler::" + e);
		}
		// Without LEVEL the handler passes every level and leaves the cut to the logger; an
		// unknown level name means INFO.
		handler.setLevel(config.get(HandlerAttribute.LEVEL) != null
				? convertLevel(config.get(HandlerAttribute.LEVEL).toString()) : java.util.logging.Level.ALL);
		String pattern = config.get(HandlerAttribute.PATTERN) != null
				? formatPattern(config.get(HandlerAttribute.PATTERN).toString()) : DEFAULT_PATTERN;
		handler.setFormatter(new PatternFormatter(pattern));
		// Only RegEx filters are copied, and only now, so later changes to the config's filter
		// list do not reach this handler.
		final List<LogFilter> filters = new ArrayList<>();
		for (LogFilter filter : handlerConfig.getFilters()) {
			if (FilterType.RegEx.equals(filter.getName())) {
				filters.add(filter);
			}
		}
		handler.setFilter(record -> isLoggable(filters, record));
		internalLogger().addHandler(handler);
	}

	@Override
	public void removeAllHandlers() {
		// Removes every root handler, including ones this class did not add, and closes each so
		// that file handlers release their files.
		for (Handler handler : internalLogger().getHandlers()) {
			internalLogger().removeHandler(handler);
			handler.close();
		}
	}

	/**
	 * Only whitespace is normalised: the formatter reads the logback-style tokens itself.
	 */
	@Override
	protected String formatPattern(String pattern) {
		return pattern.trim().replaceAll(" +", " ");
	}

	/**
	 * A record passes when every filter lets it: a match gives the filter's reply, a mismatch
	 * the inverse of ACCEPT or DENY, and NEUTRAL always lets it pass.
	 */
	private boolean isLoggable(List<LogFilter> filters, LogRecord record) {
		for (LogFilter filter : filters) {
			// Any applyOn other than LOGGER_NAME, null included, tests the raw message before its
			// parameters are filled in.
			String tested = FilterProperty.LOGGER_NAME.equals(filter.getApplyOn()) ? record.getLoggerName()
					: record.getMessage();
			// String.matches needs the whole text to match, so finding a word needs .* around it;
			// a null value is tested as the text null.
			boolean matches = String.valueOf(tested).matches(filter.getExpression());
			// For example, DENY with .*heartbeat.* rejects any message containing heartbeat, while
			// ACCEPT with the same expression rejects every message without it.
			if (FilterReply.ACCEPT.equals(filter.getOnMatch()) && !matches
					|| FilterReply.DENY.equals(filter.getOnMatch()) && matches) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Parses sizes such as "500KB", "10MB" or "1GB"; none means no limit.
	 */
	private int maxBytes(Object maxSize) {
		if (maxSize == null) {
			// FileHandler reads a limit of 0 as no limit.
			return 0;
		}
		String size = maxSize.toString().trim().toUpperCase();
		// Suffixes are binary: 500KB is 512000 bytes and 10MB is 10485760; a bare number counts as
		// bytes.
		long factor = size.endsWith("GB") ? 1L << 30 : size.endsWith("MB") ? 1L << 20 : size.endsWith("KB") ? 1L << 10 : 1;
		long bytes = Long.parseLong(size.replaceAll("[^0-9]", "")) * factor;
		// FileHandler takes an int, so 3GB (3221225472) is capped at 2147483647.
		return (int) Math.min(bytes, Integer.MAX_VALUE);
	}

	/**
	 * WARN and WARNING give WARNING, ERROR and SEVERE give SEVERE; null or an unknown name gives
	 * INFO.
	 */
	private java.util.logging.Level convertLevel(String level) {
		if (level == null) {
			return java.util.logging.Level.INFO;
		}
		// Names match case-sensitively, so warn falls through to INFO.
		switch (level) {
		case "WARN":
		case "WARNING":
			return java.util.logging.Level.WARNING;
		case "ERROR":
		case "SEVERE":
			return java.util.logging.Level.SEVERE;
		case "FINE":
			return java.util.logging.Level.FINE;
		case "ALL":
			return java.util.logging.Level.ALL;
		case "OFF":
			return java.util.logging.Level.OFF;
		default:
			return java.util.logging.Level.INFO;
		}
	}

	/**
	 * Fills the tokens of a pattern; tokens it does not know stay as they are.
	 */
	private static class PatternFormatter extends Formatter {

		private final String pattern;

		PatternFormatter(String pattern) {
			this.pattern = pattern;
		}

		@Override
		public String format(LogRecord record) {
			Matcher matcher = TOKEN.matcher(pattern);
			StringBuffer line = new StringBuffer();
			while (matcher.find()) {
				String value;
				switch (matcher.group(2)) {
				case "date":
				case "d":
					// An option such as %d{HH:mm} is a SimpleDateFormat pattern.
					String datePattern = matcher.group(4) != null ? matcher.group(4) : "yyyy-MM-dd HH:mm:ss";
					value = new SimpleDateFormat(datePattern).format(new Date(record.getMillis()));
					break;
				case "level":
				case "p":
					value = record.getLevel().getName();
					break;
				case "logger":
				case "c":
					value = record.getLoggerName();
					break;
				case "thread":
				case "t":
					value = Thread.currentThread().getName();
					break;
				case "n":
					value = System.lineSeparator();
					break;
				default:
					// Only message, msg and m reach this branch, since TOKEN admits no other
					// names; formatMessage fills in the record's parameters.
					value = formatMessage(record);
				}
				if (matcher.group(1) != null) {
					// For example, %-5level turns INFO into "INFO " and %5level into " INFO".
					value = String.format("%" + matcher.group(1) + "s", value);
				}
				// quoteReplacement stops a $ or backslash in a value from being read as a group
				// reference.
				matcher.appendReplacement(line, Matcher.quoteReplacement(String.valueOf(value)));
			}
			// Copies the text after the last token.
			matcher.appendTail(line);
			return line.toString();
		}
	}
}
