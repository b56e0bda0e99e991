package org.nornevio.logging.impl;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.nornevio.core.annotation.Config;
import org.nornevio.logging.destination.DestinationLogger;
import org.nornevio.logging.logger.Logger;
import org.nornevio.logging.logger.config.LoggerConfig;
import org.nornevio.logging.logger.store.LogStore;
import org.nornevio.logging.meta.Level;
import org.nornevio.logging.meta.LogMeta;

/**
 * The Class LoggerImpl having implementation of {@link Logger} interface.
 */
public class LoggerImpl implements Logger {

	/**
	 * The log meta used to accumulate log data.
	 */
	private LogMeta meta;

	/**
	 * The destination logger used to actually log the log record.
	 */
	private Provider<DestinationLogger> destinationLogger;

	/**
	 * The configuration for this logger.
	 */
	private LoggerConfig config;

	/**
	 * The log store used to store logs.
	 */
	private LogStore logStore;

	public String loggerClassName;

	/**
	 * Building meta data used for logging
	 * 
	 * @see org.nornevio.logging.logger.Logger#withLevel(org.nornevio.logging.meta.Level)
	 */
	@Override
	public Logger withLevel(Level level) {

		getMeta().addAttribute(LogMeta.LEVEL.value(), level);
		return this;

	}

	/**
	 * Tells whether a record of this level is logged: the configured level OFF disables all, and
	 * otherwise the level must be as severe as the configured one (none counts as ALL).
	 */
	public boolean isEnabled(Level level) {

		Level enabledLevel = getConfig().getLevel();

		return Level.OFF.equals(enabledLevel) ? false
				: enabledLevel == null || level == null || severity(level) <= severity(enabledLevel);
	}

	// WARN and WARNING, ERROR and SEVERE are the same severity
	private int severity(Level level) {
		return Level.ERROR.equals(level) || Level.WARN.equals(level) ? level.ordinal() - 1 : level.ordinal();
	}

	@Override
	public Logger withMessage(String message) {

		getMeta().addAttribute(LogMeta.MESSAGE.value(), message);
		return this;
	}

	@Override
	public Logger withMeta(LogMeta meta) {

		// Replaces the whole accumulated meta, discarding any level or message set earlier in the
		// chain.
		setMeta(meta);
		return this;
	}

	@Override
	public Logger withMeta(String key, Object value) {

		getMeta().addAttribute(key, value);
		return this;
	}

	/**
	 * Invoked to perform actual logging after adding required parameters to meta data.
	 * 
	 * @see org.nornevio.logging.logger.Logger#log()
	 */
	@Override
	public boolean log() {

		Level level = (Level) getMeta().getAttributeValue(LogMeta.LEVEL.value());
		String message = (String) getMeta().getAttributeValue(LogMeta.MESSAGE.value());

		// A record below the configured level is dropped. The record is stored before the
		// destination call, and the meta is cleared first so the next builder chain starts fresh
		// even if the destination throws.
		if (!isEnabled(level)) {
			setMeta(null);
			return false;
		}
		getLogStore().addLogRecord(getMeta());
		setMeta(null);
		return getDestinationLogger().log(level, message);
	}

	// -------------------------Getter/Setters-----------------------

	public LogMeta getMeta() {

		if (meta == null) {
			meta = new LogMeta();
			// Each new meta is seeded with the logger name, so setLoggerName must be called before
			// the first with... call to show up in that record.
			if (loggerClassName != null) {
				meta.addAttribute(LogMeta.LOGGERNAME.value(), loggerClassName);
			}
		}
		return meta;
	}

	public void setMeta(LogMeta meta) {

		this.meta = meta;
	}

	public DestinationLogger getDestinationLogger() {

		// A fresh destination is obtained from the provider on every call, so scoping is left to
		// the binding.
		return destinationLogger.get();
	}

	@SuppressWarnings("rawtypes")
	@Inject
	public void setDestinationLogger(Provider<DestinationLogger> destinationLogger) {

		this.destinationLogger = destinationLogger;
	}

	public LoggerConfig getConfig() {

		return config;
	}

	@Inject
	public void setConfig(@Config LoggerConfig config) {

		this.config = config;
	}

	public LogStore getLogStore() {

		return logStore;
	}

	@Inject
	public void setLogStore(LogStore logStore) {

		this.logStore = logStore;
	}

	@Override
	public Logger setLoggerName(String loggerName) {
		this.loggerClassName = loggerName;
		return this;
	}
}
