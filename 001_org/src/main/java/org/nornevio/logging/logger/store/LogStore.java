/*
 * Declares a store of log records with queries by keyword, level, page, date and time. Each query
 * returns a collection of LogMeta, and dates and times are passed as strings whose format each
 * implementation settles.
 */
package org.nornevio.logging.logger.store;

import java.util.Collection;

import org.nornevio.logging.meta.Level;
import org.nornevio.logging.meta.LogMeta;

/**
 * Keeps log records and finds them by keyword, level, date and time.
 */
public interface LogStore {

	void addLogRecord(LogMeta logRecord);

	Collection<LogMeta> getAllLogRecords();

	/**
	 * Takes no cutoff, so what counts as older comes from the implementation's own settings.
	 */
	void removeOlderLogs();

	Collection<LogMeta> filterByKeyword(String keyword);

	Collection<LogMeta> filterByLevel(Level expectedLevel);

	/**
	 * The parameters are boxed Integers, so null can be passed, and how it is treated is left to
	 * the implementation.
	 */
	Collection<LogMeta> getLogRecordsByPage(Integer startIndex, Integer pageSize);

	Collection<LogMeta> getLogRecordsByStartDate(String startDateOfLog);

	Collection<LogMeta> getLogRecords(String startDate, String endDate);

	Collection<LogMeta> getLogRecordsByStartTime(String startTime);

	Collection<LogMeta> getLogRecordsByStartTimeEndTime(String startTime, String endTime);

	/**
	 * Combines the date range with the time-of-day range.
	 */
	Collection<LogMeta> getLogRecordsByDateAndTime(String startDate, String endDate, String startTime, String endTime);
}
