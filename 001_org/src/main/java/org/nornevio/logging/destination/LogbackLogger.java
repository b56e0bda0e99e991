/*
 * Routes log records to the logback root logger and builds console and size-rolled file appenders
 * from handler configs. The logback context is taken from SLF4J's factory and, like the root
 * logger, is cached in a field on first use. Each handler gets its own encoder, a threshold
 * filter, any regex filters and, for files, rolling and triggering policies. These parts are
 * started before the appender and then attached to the root logger. Each handler's level can also
 * lower the root logger's level, so records reach the appenders that want them.
 */
package org.nornevio.logging.destination;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.spi.FilterReply;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LoggingException;
import org.nornevio.logging.logger.config.HandlerConfig;
import org.nornevio.logging.logger.config.LogFilter;
import org.nornevio.logging.logger.config.constant.FilterProperty;
import org.nornevio.logging.logger.config.constant.FilterType;
import org.nornevio.logging.logger.config.constant.HandlerAttribute;
import org.nornevio.logging.logger.config.constant.LoggerType;
import org.nornevio.logging.meta.Level;
import org.slf4j.LoggerFactory;

public class LogbackLogger extends DestinationLogger<Logger> {

	/**
	 * Cached by getLoggerContext; the cast there only succeeds when SLF4J is bound to logback.
	 */
	private LoggerContext loggerContext;

	/**
	 * The root logger, cached by internalLogger; all handlers attach here, so it receives events
	 * from every logger in the context.
	 */
	private Logger internalLogger;

	@Override
	public boolean log(Level level, String message) {
		ch.qos.logback.classic.Level actuallevel;

		// A null level goes through convertLevel's fallback and is logged at INFO.
		if (level == null) {
			actuallevel = convertLevel(null);
		} else {
			actuallevel = convertLevel(level.name());
		}
		// Takes the LocationAwareLogger constant of the level, e.g. INFO 20000 becomes 20; a record at
		// OFF, which no event can carry, is written at ERROR, the most severe.
		internalLogger().log(null, null, ch.qos.logback.classic.Level.toLocationAwareLoggerInteger(
		        ch.qos.logback.classic.Level.OFF.equals(actuallevel) ? ch.qos.logback.classic.Level.ERROR : actuallevel),
		        message, null, null);
		// Logback's log returns nothing, so success is reported unconditionally.
		return true;
	}

	@Override
	public LoggerType type() {
		return LoggerType.LOGBACK;
	}

	@Override
	public void removeAllHandlers() {
		// Detached appenders are also stopped, so they cannot be reattached. With no appenders
		// left, the next setLevel call overwrites the root level outright.
		internalLogger().detachAndStopAllAppenders();
	}

	@Override
	public void addHandlers(List<HandlerConfig> handlers) {
		// An empty list is rejected rather than leaving the logger with no handlers.
		if (handlers == null || handlers.isEmpty()) {
			throw new LoggingException("Please provide valid log handlers.");
		} else {
			for (HandlerConfig handler : handlers) {
				addHandler(handler);
			}
		}
	}

	@Override
	public void addHandler(HandlerConfig handler) {
		if (handler == null) {
			throw new LoggingException("Please provide valid log handlers.");
		} else if (handler.enabled()) {
			switch (handler.name()) {
			case CONSOLE:
				addConsoleAppender(handler);
				break;
			case FILE:
				addFileAppender(handler);
				break;
			default:
				throw new LoggingException("Please provide valid log handler.");
			}
		}
	}

	private LoggerContext getLoggerContext() {
		if (loggerContext == null) {
			loggerContext = ((LoggerContext) LoggerFactory.getILoggerFactory());
		}
		return loggerContext;
	}

	@Override
	protected Logger internalLogger() {
		if (internalLogger == null) {
			// "ROOT" is logback's root logger name.
			internalLogger = getLoggerContext().getLogger("ROOT");
		}
		return internalLogger;
	}

	@SuppressWarnings("unchecked")
	private void addConsoleAppender(HandlerConfig handlerConfig) {

		Map<HandlerAttribute, Object> config = handlerConfig.getConfig();

		// The same default and formatting are used by getPatternEncoder, which the file appender
		// uses.
		String pattern = "%date %level [%thread] %logger{10} [%file:%line] %msg%n";
		if (config.get(HandlerAttribute.PATTERN) != null) {
			pattern = formatPattern(config.get(HandlerAttribute.PATTERN).toString());
		}

		PatternLayoutEncoder ple = new PatternLayoutEncoder();
		ple.setPattern(pattern);
		ple.setContext(getLoggerContext());
		// The encoder must be started before the appender starts, or the appender has no working
		// encoder.
		ple.start();

		ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<ILoggingEvent>();
		consoleAppender.setContext(getLoggerContext());
		// The appender is named after the handler type, e.g. "CONSOLE", so two console handlers
		// carry the same name.
		consoleAppender.setName(handlerConfig.name().name());
		consoleAppender.setEncoder(ple);

		// With no LEVEL set, the threshold passes everything and the root logger may be lowered to
		// ALL.
		ch.qos.logback.classic.Level level = config.get(HandlerAttribute.LEVEL) != null
		        ? convertLevel(config.get(HandlerAttribute.LEVEL).toString()) : ch.qos.logback.classic.Level.ALL;
		setLevel(consoleAppender, level);

		addFilters(consoleAppender, handlerConfig.getFilters());

		// Started only after its encoder and filters are in place; the appender is attached only
		// once it has started.
		consoleAppender.start();

		internalLogger().addAppender(consoleAppender);
	}

	@SuppressWarnings("unchecked")
	private void addFileAppender(HandlerConfig logHandler) {

		Map<HandlerAttribute, Object> config = logHandler.getConfig();

		// Relative names like the default "logback.log" resolve against the process working
		// directory.
		String filename = config.get(HandlerAttribute.FILENAME) != null ? config.get(HandlerAttribute.FILENAME).toString()
		        : "logback.log";

		RollingFileAppender<ILoggingEvent> logFileAppender = new RollingFileAppender<ILoggingEvent>();

		logFileAppender.setContext(getLoggerContext());
		logFileAppender.setName(logHandler.name().name());
		// Existing file content is kept across restarts rather than truncated.
		logFileAppender.setAppend(true);
		logFileAppender.setFile(filename);

		PatternLayoutEncoder patternEncoder = getPatternEncoder(config.get(HandlerAttribute.PATTERN));

		// The policy is given the appender as its parent so it knows which file it rolls.
		FixedWindowRollingPolicy rollingPolicy = getFixedWindowPolicy(logFileAppender, filename,
		        config.get(HandlerAttribute.MAX_BACKUP_INDEX));

		// The triggering policy decides when to roll, and the rolling policy decides how files are
		// renamed.
		SizeBasedTriggeringPolicy<ILoggingEvent> sizeBasedTriggeringPolicy = getSizeBasedPolicy(
		        config.get(HandlerAttribute.MAXSIZE));

		logFileAppender.setEncoder(patternEncoder);
		logFileAppender.setRollingPolicy(rollingPolicy);
		logFileAppender.setTriggeringPolicy(sizeBasedTriggeringPolicy);

		ch.qos.logback.classic.Level logbackLevel = config
		        .get(HandlerAttribute.LEVEL) != null ? convertLevel(config.get(HandlerAttribute.LEVEL).toString())
		                : ch.qos.logback.classic.Level.ALL;
		setLevel(logFileAppender, logbackLevel);

		addFilters(logFileAppender, logHandler.getFilters());

		logFileAppender.start();

		internalLogger().addAppender(logFileAppender);
	}

	/**
	 * The appender keeps to its own level, checked ahead of its other filters; the root logger,
	 * which all handlers share, takes the least severe level of the handlers attached to it.
	 */
	private void setLevel(Appender<ILoggingEvent> appender, ch.qos.logback.classic.Level level) {
		ThresholdFilter threshold = new ThresholdFilter();
		threshold.setLevel(level.toString());
		threshold.start();
		appender.addFilter(threshold);
		// This runs before the appender is attached, so the first handler finds no appenders and
		// sets the root level directly. Later handlers only lower it. For example, with root at
		// WARN from a file handler, a console handler at INFO gives INFO.isGreaterOrEqual(WARN)
		// false, so root becomes INFO. The console's own threshold still keeps it at INFO while
		// the file's keeps WARN.
		if (!internalLogger().iteratorForAppenders().hasNext() || !level.isGreaterOrEqual(internalLogger().getLevel())) {
			internalLogger().setLevel(level);
		}
	}

	private SizeBasedTriggeringPolicy<ILoggingEvent> getSizeBasedPolicy(Object maxSize) {

		SizeBasedTriggeringPolicy<ILoggingEvent> sizeBasedPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
		sizeBasedPolicy.setContext(getLoggerContext());

		// When unset, the policy keeps its own default size limit.
		if (maxSize != null) {
			sizeBasedPolicy.setMaxFileSize(maxSize.toString());
		    }

		sizeBasedPolicy.start();
		return sizeBasedPolicy;
	}

	private FixedWindowRollingPolicy getFixedWindowPolicy(RollingFileAppender<ILoggingEvent> logFileAppender,
	        String filename, Object maxBackupIndex) {

		FixedWindowRollingPolicy fixedWindowPolicy = new FixedWindowRollingPolicy();
		// The size policy triggers each rollover, which shifts the rolled files by one index, e.g.
		// "logback.log.1" to "logback.log.2" for the default file.
		fixedWindowPolicy.setFileNamePattern(filename + ".%i");
		// keep at most MAX_BACKUP_INDEX rolled-over files, 3 when unset
		fixedWindowPolicy.setMaxIndex(maxBackupIndex != null ? Integer.parseInt(maxBackupIndex.toString()) : 3);
		fixedWindowPolicy.setParent(logFileAppender);
		fixedWindowPolicy.setContext(getLoggerContext());
		fixedWindowPolicy.start();
		return fixedWindowPolicy;
	}

	private PatternLayoutEncoder getPatternEncoder(Object pattern) {
		String defaultPattern = "%date %level [%thread] %logger{10} [%file:%line] %msg%n";
		if (pattern != null) {
			defaultPattern = formatPattern(pattern.toString());
		}
		PatternLayoutEncoder ple = new PatternLayoutEncoder();

		ple.setPattern(defaultPattern);
		ple.setContext(getLoggerContext());
		ple.start();
		return ple;
	}

	/**
	 * Null or an unknown name falls back to INFO; FINE maps to DEBUG and the local ALL to TRACE
	 * rather than logback ALL.
	 */
	private ch.qos.logback.classic.Level convertLevel(String level) {

		if (Level.WARN.name().equals(level) || Level.WARNING.name().equals(level)) {
			return ch.qos.logback.classic.Level.WARN;
		} else if (Level.ERROR.name().equals(level) || Level.SEVERE.name().equals(level)) {
			return ch.qos.logback.classic.Level.ERROR;
		} else if (Level.ALL.name().equals(level)) {
			return ch.qos.logback.classic.Level.TRACE;
		} else if (Level.INFO.name().equals(level)) {
			return ch.qos.logback.classic.Level.INFO;
		} else if (Level.FINE.name().equals(level)) {
			return ch.qos.logback.classic.Level.DEBUG;
		} else if (Level.OFF.name().equals(level)) {
			return ch.qos.logback.classic.Level.OFF;
		}
		return ch.qos.logback.classic.Level.INFO;
	}

	@Override
	protected String formatPattern(String pattern) {
		// Surrounding spaces are trimmed and runs of spaces collapsed, e.g. "  %d   %msg " becomes
		// "%d %msg".
		pattern = pattern.trim().replaceAll(" +", " ");
		// A bare %d gets an explicit date format, while %d{...}, %date and the day token %dd are left
		// alone; the check is on the whole pattern, so one %d{ stops the rewrite of every bare %d.
		if (pattern.contains("%d") && !pattern.contains("%d{")) {
			pattern = pattern.replaceAll("%d(?!ate|d)", "%d{yyyy-MM-dd HH:mm:ss}");
		}
		// The leading % is stripped from date tokens anywhere in the pattern, e.g.
		// "%d{%yyyy-%MM-%dd}" becomes "%d{yyyy-MM-dd}". The order of these replacements does not
		// change the result, since "%MMMM" ends as "MMMM" either way.
		pattern = pattern.replaceAll("%yyyy", "yyyy");
		pattern = pattern.replaceAll("%MMMM", "MMMM");
		pattern = pattern.replaceAll("%MMM", "MMM");
		pattern = pattern.replaceAll("%MM", "MM");
		pattern = pattern.replaceAll("%dd", "dd");
		pattern = pattern.replaceAll("%HH", "HH");
		pattern = pattern.replaceAll("%hh", "hh");
		pattern = pattern.replaceAll("%mm", "mm");
		pattern = pattern.replaceAll("%ss", "ss");
		return pattern;
	}

	private void addFilters(Appender<ILoggingEvent> appender, ArrayList<LogFilter> filters) {
		try {
			// A null filter list throws inside the try and surfaces as LoggingException, like any
			// failure while building filters.
			for (LogFilter filterConfig : filters) {

				// Only RegEx filters are applied; other filter types are ignored here.
				if (FilterType.RegEx.equals(filterConfig.getName())) {
					// Filters run in the order added, after the threshold filter from setLevel.
					appender.addFilter(addLogFilter(filterConfig));
			        }
		        }
		} catch (Exception e) {
			throw new LoggingException("Exception Occured while adding filter to ::" + getClass().getCanonicalName() + e);
	        }
	}

	private Filter<ILoggingEvent> addLogFilter(final LogFilter config) {

		return new Filter<ILoggingEvent>() {

			@Override
			public FilterReply decide(ILoggingEvent event) {

				if (config != null) {
					if (FilterProperty.LOGGER_NAME.equals(config.getApplyOn())) {
						// String.matches needs the whole name to match, so "com\\.example" does
						// not match "com.example.Foo" but "com\\.example.*" does.
						if (event.getLoggerName().matches(config.getExpression())) {
							return onMatch(config.getOnMatch());
			                }
					} else if (FilterProperty.MESSAGE.equals(config.getApplyOn())) {
						// This is the raw message, not a formatted one; this class always passes
						// null arguments to the logger.
						if (event.getMessage().toString().matches(config.getExpression())) {
							return onMatch(config.getOnMatch());
			                }
			        }
		        }
				// A mismatch gives the opposite of onMatch. For example, onMatch ACCEPT on
				// LOGGER_NAME denies events from every other logger, and onMatch DENY accepts
				// them.
				return onMismatch(config.getOnMatch());
	        }
		};

	}

	private FilterReply onMatch(org.nornevio.logging.logger.config.constant.FilterReply onMatch) {
		return convertFilterReply(onMatch, false);
	}

	private FilterReply onMismatch(org.nornevio.logging.logger.config.constant.FilterReply onMatch) {
		return convertFilterReply(onMatch, true);
	}

	private FilterReply convertFilterReply(org.nornevio.logging.logger.config.constant.FilterReply onMatch, boolean invert) {

		// NEUTRAL hands the decision to the next filter, or to the appender if none is left.
		switch (onMatch) {
		case ACCEPT:
			return invert ? FilterReply.DENY : FilterReply.ACCEPT;
		case DENY:
			return invert ? FilterReply.ACCEPT : FilterReply.DENY;
		default:
			return FilterReply.NEUTRAL;
	}
	}

}
