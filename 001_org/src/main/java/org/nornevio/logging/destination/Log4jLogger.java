/*
 * Sends log messages and handler setup to the log4j root logger, and log maps the project's level
 * name through convertLevel before logging. addHandler turns an enabled HandlerConfig into a
 * console or rolling-file appender. The pattern goes through formatPattern, the threshold comes
 * from the configured level, RegEx filters are added by addFilters, and the appender is activated
 * before it is attached. removeAllHandlers clears the root logger's appenders, so calling it
 * before addHandlers leaves only the configured ones.
 */
package org.nornevio.logging.destination;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.logging.log4j.LoggingException;
import org.nornevio.logging.logger.config.HandlerConfig;
import org.nornevio.logging.logger.config.LogFilter;
import org.nornevio.logging.logger.config.constant.FilterProperty;
import org.nornevio.logging.logger.config.constant.FilterReply;
import org.nornevio.logging.logger.config.constant.FilterType;
import org.nornevio.logging.logger.config.constant.HandlerAttribute;
import org.nornevio.logging.logger.config.constant.LoggerType;
import org.nornevio.logging.meta.Level;

public class Log4jLogger extends DestinationLogger<Logger> {

    /**
     * Cached root logger; every appender added here is attached to it.
     */
    private Logger internalLogger;

    @Override
    public boolean log(Level level, String message) {
	// A null level becomes ALL, which convertLevel maps to log4j ALL.
	if (level == null) {
	    level = Level.ALL;
	}
	internalLogger().log(convertLevel(level.name()), message);
	return true;
    }

    @Override
    public LoggerType type() {
	return LoggerType.LOG4J;
    }

    @Override
    protected Logger internalLogger() {
	if (internalLogger == null) {
	    internalLogger = Logger.getRootLogger();
	}
	return internalLogger;
    }

    @Override
    public void addHandlers(List<HandlerConfig> handlers) {

	try {
	    // An empty or null list is rejected. This exception and any from addHandler are caught
	    // below and rethrown with the class name prefixed, and handlers added before a failure
	    // stay attached.
	    if (handlers == null || handlers.isEmpty()) {
		throw new LoggingException("Please provide valid log handlers.");
	    }
	    for (HandlerConfig handler : handlers) {
		addHandler(handler);
	    }

	} catch (Exception e) {
	    throw new LoggingException("Exception Occured while adding handler to ::" + this.getClass().getCanonicalName()
		    + e);
	}

    }

    @Override
    public void addHandler(HandlerConfig handler) {

	if (handler == null) {
	    throw new LoggingException("Handler cant't be null");
	}
	// Disabled handlers are skipped without error.
	if (!handler.enabled()) {
	    return;
	}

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

    @Override
    public void removeAllHandlers() {
	internalLogger().removeAllAppenders();
    }

    private void addConsoleAppender(HandlerConfig handler) {

	ConsoleAppender console = new ConsoleAppender();

	Map<HandlerAttribute, Object> config = handler.getConfig();

	// A configured pattern goes through formatPattern; the default is used as is.
	String pattern = config.get(HandlerAttribute.PATTERN) != null
		? formatPattern(config.get(HandlerAttribute.PATTERN).toString()) : "[%-5d] %-5p - %m%n";
	console.setLayout(new PatternLayout(pattern));

	org.apache.log4j.Level level = org.apache.log4j.Level.ALL;
	if (config.get(HandlerAttribute.LEVEL) != null) {
	    level = convertLevel(config.get(HandlerAttribute.LEVEL).toString());
	}
	// Without a configured level the threshold is ALL, so the appender itself drops nothing by
	// level.
	console.setThreshold(level);

	addFilters(console, handler.getFilters());

	console.activateOptions();
	// The appender is named after the handler kind, CONSOLE or FILE.
	console.setName(handler.name().name());
	internalLogger().addAppender(console);

    }

    private void addFileAppender(HandlerConfig handlerConfig) {
	Logger logger = internalLogger();

	Map<HandlerAttribute, Object> config = handlerConfig.getConfig();
	// Get file name from configuration
	String filename = config.get(HandlerAttribute.FILENAME) != null ? config.get(HandlerAttribute.FILENAME).toString() : "log4j.log";
	String pattern = config.get(HandlerAttribute.PATTERN) != null ? formatPattern(config.get(HandlerAttribute.PATTERN).toString()) : "[%-5d] %-5p - %m%n";
	String maxSize = config.get(HandlerAttribute.MAXSIZE) != null ? config.get(HandlerAttribute.MAXSIZE).toString() : "10MB";
	// A non-numeric backup index throws NumberFormatException here, outside the try below;
	// addHandlers still wraps it.
	Integer maxBackupIndex =
		config.get(HandlerAttribute.MAX_BACKUP_INDEX) != null ? Integer.parseInt(config.get(HandlerAttribute.MAX_BACKUP_INDEX).toString()) : 2;

	org.apache.log4j.Level level = org.apache.log4j.Level.ALL;
	if (config.get(HandlerAttribute.LEVEL) != null) {
	    level = convertLevel(config.get(HandlerAttribute.LEVEL).toString());
	}

	PatternLayout layout = new PatternLayout(pattern);

	try {
	    RollingFileAppender fileHandler = new RollingFileAppender();
	    fileHandler.setThreshold(level);
	    fileHandler.setFile(filename);
	    fileHandler.setLayout(layout);
	    // With the defaults, log4j.log rolls over at 10MB and keeps two backups, log4j.log.1 and
	    // log4j.log.2.
	    fileHandler.setMaxFileSize(maxSize);
	    fileHandler.setMaxBackupIndex(maxBackupIndex);
	    fileHandler.setName(handlerConfig.name().name());

	    addFilters(fileHandler, handlerConfig.getFilters());
	    // add log handler to logger
	    fileHandler.activateOptions();
	    logger.addAppender(fileHandler);

	} catch (Exception e) {
	    throw new LoggingException("Exception occurs while adding file handler::" + e);
	}

    }

    /**
     * WARN and WARNING both map to WARN, ERROR and SEVERE to ERROR, FINE to DEBUG; an unknown name
     * falls back to INFO.
     */
    private org.apache.log4j.Level convertLevel(String level) {
	// Names are compared exactly, so lower-case warn or an unlisted name such as DEBUG falls
	// through to INFO.
	if (Level.WARN.name().equals(level) || Level.WARNING.name().equals(level))
	    return org.apache.log4j.Level.WARN;
	else if (Level.ERROR.name().equals(level) || Level.SEVERE.name().equals(level))
	    return org.apache.log4j.Level.ERROR;
	else if (Level.ALL.name().equals(level))
	    return org.apache.log4j.Level.ALL;
	else if (Level.INFO.name().equals(level))
	    return org.apache.log4j.Level.INFO;
	else if (Level.FINE.name().equals(level))
	    return org.apache.log4j.Level.DEBUG;
	else if (Level.OFF.name().equals(level))
	    return org.apache.log4j.Level.OFF;
	return org.apache.log4j.Level.INFO;
    }

    @Override
    protected String formatPattern(String pattern) {
	// Trims and collapses runs of spaces, so "  %d   %msg " becomes "%d %msg".
	pattern = pattern.trim().replaceAll(" +", " ");
	// A bare %d gets an explicit date format; one that already has braces is left alone, as is the
	// day token %dd.
	if (pattern.contains("%d") && !pattern.contains("%d{")) {
	    pattern = pattern.replaceAll("%d(?!d)", "%d{yyyy-MM-dd HH:mm:ss}");
	}
	// Date tokens written with a leading percent lose it, and logback-style words become log4j
	// conversions. For example, "%d %level %logger %msg%n" ends as "%d{yyyy-MM-dd HH:mm:ss} %p %c
	// %m%n".
	pattern = pattern.replaceAll("%yyyy", "yyyy");
	pattern = pattern.replaceAll("%MMMM", "MMMM");
	pattern = pattern.replaceAll("%MMM", "MMM");
	pattern = pattern.replaceAll("%MM", "MM");
	pattern = pattern.replaceAll("%dd", "dd");
	pattern = pattern.replaceAll("%HH", "HH");
	pattern = pattern.replaceAll("%hh", "hh");
	pattern = pattern.replaceAll("%mm", "mm");
	pattern = pattern.replaceAll("%ss", "ss");
	pattern = pattern.replaceAll("%logger", "%c");
	pattern = pattern.replaceAll("%level", "%p");
	pattern = pattern.replaceAll("%msg", "%m");

	return pattern;
    }

    private void addFilters(Appender appender, ArrayList<LogFilter> filters) {

	try {
	    // Only RegEx filters are attached and other filter types are ignored; a null list fails
	    // and is rethrown as LoggingException.
	    for (LogFilter filterConfig : filters) {
		if (FilterType.RegEx.equals(filterConfig.getName())) {
		    appender.addFilter(addLogFilter(filterConfig));
		}
	    }

	} catch (Exception e) {
	    throw new LoggingException("Exception Occured while adding filter to ::" + this.getClass().getCanonicalName() + e);
	}
    }

    private Filter addLogFilter(final LogFilter config) {

	return new Filter() {

	    // Called by log4j for each event reaching the appender; a match returns the onMatch reply,
	    // anything else its inverse.
	    @Override
	    public int decide(LoggingEvent log) {

		if (config != null) {
		    // String.matches needs the whole logger name or message text to match the expression,
		    // not just part of it.
		    if (FilterProperty.LOGGER_NAME.equals(config.getApplyOn()) && log.getLoggerName().matches(config.getExpression()))
			return onMatch(config.getOnMatch());
		    else if (FilterProperty.MESSAGE.equals(config.getApplyOn()) && log.getMessage().toString().matches(config.getExpression()))
			return onMatch(config.getOnMatch());

		}
		// Also reached when applyOn is neither LOGGER_NAME nor MESSAGE.
		return onMismatch(config.getOnMatch());
	    }
	};
    }

    private int onMismatch(FilterReply onMatch) {
	return convertFilterReply(onMatch, true);
    }

    private int onMatch(FilterReply onMatch) {
	return convertFilterReply(onMatch, false);
    }

    private int convertFilterReply(FilterReply onMatch, boolean invert) {
	// With invert, ACCEPT yields DENY and DENY yields ACCEPT, and any other reply is NEUTRAL
	// either way; for example, onMatch ACCEPT denies every non-matching event.
	switch (onMatch) {
	case ACCEPT:
	    return invert ? Filter.DENY : Filter.ACCEPT;
	case DENY:
	    return invert ? Filter.ACCEPT : Filter.DENY;
	default:
	    return Filter.NEUTRAL;
	}
    }
}
