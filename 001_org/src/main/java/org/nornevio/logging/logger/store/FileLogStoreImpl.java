/*
 * Keeps log records in one file as a comma-separated run of marshalled records and answers every
 * query by reading the whole file back. addLogRecord marshals a record in the format the file
 * extension selects, and saveMeta appends it, pruning old records through removeOlderLogs once the
 * file reaches its size limit. Each query calls getAllLogRecords, which wraps the file body in
 * brackets, unmarshals it as one list, and then filters that list in memory. The date and time
 * filters parse the DATETIME text each record carries, and the marshaller and config must be
 * injected before any call.
 */
package org.nornevio.logging.logger.store;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.nornevio.core.annotation.Config;
import org.nornevio.logging.logger.config.LoggerConfig;
import org.nornevio.logging.meta.Level;
import org.nornevio.logging.meta.LogMeta;
import org.nornevio.logging.meta.LogMetaList;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;

public class FileLogStoreImpl implements LogStore {

    private Marshaller    marshaller;
    private LoggerConfig  config;

    @Override
    public void addLogRecord(LogMeta logRecord) {
        // The format comes from the storage file's extension, and is JSON when no path is set or
        // the extension is not recognised.
        String marshalledRecord = getMarshaller().marshall(logRecord, getMarshallerType());
        saveMeta(marshalledRecord);
    }

    /**
     * Each record is written followed by a comma, so the file holds a list body without its
     * brackets, which formatLogs restores on reading. Any failure is printed and the record is not
     * stored.
     */
    private void saveMeta(String meta) {
        try {
            String path = getStorageFilePath();
            File file = new File(path);
            // Parent directories are created only when the configured path names one; a bare file
            // name resolves against the working directory.
            if (path.contains(File.separator)) {
                file.getParentFile().mkdirs();
            }
           
            // Appends only while the file is under the size limit. Once it reaches the limit,
            // records dated on or before the ttl are pruned first, and the record is appended if
            // that made room.
            if (getMaxFileSize(getConfig().getStorage().getMaxFileSize()) <= file.length()) {
                removeOlderLogs();
            }
            // The length is read again because pruning truncates and rewrites the file; if the
            // kept records still reach the limit, the new record is dropped.
            if (getMaxFileSize(getConfig().getStorage().getMaxFileSize()) > file.length()) {
                FileWriter writer = new FileWriter(file, true);
                writer.write(meta + ",");
                writer.close();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    @Override
    public Collection<LogMeta> getAllLogRecords() {

        // A missing, unreadable or empty file holds no records; content that cannot be unmarshalled
        // gives null.
        try {
            String data = readDataFromFile();
            if (data == null || data.isEmpty()) {
                return new LogMetaList();
            }
            // For example, a body "a,b," becomes "[a,b]", which unmarshals as one LogMetaList.
            String allLogs = formatLogs(data);
            return getMarshaller().unmarshall(allLogs, LogMetaList.class, getMarshallerType());
        } catch (Exception e) {
            System.out.println("Exception occured while fetching logs from store " + e);
        }
        return null;
    }
    
    @Override
    public void removeOlderLogs() {
        try {
            Collection<LogMeta> logs = getAllLogRecords();
            // Iterates over a copy so records can be removed from the loaded list during the loop.
            Collection<LogMeta> allLogs = new ArrayList<>(logs);
            for (LogMeta logMeta : allLogs) {
                if (!isValid(logMeta.datetime())) {
                    logs.remove(logMeta);
                }
            }
            String filteredLogs = getMarshaller().marshall(logs, DescriptorType.JSON);
            // Strips the outer brackets of the marshalled list so it matches the comma-separated
            // body the file keeps.
            filteredLogs = filteredLogs.substring(1, filteredLogs.length() - 1);
            // Truncates the file; the kept records, if any, are written back through saveMeta.
            new PrintWriter(getStorageFilePath()).close();
            // When nothing is kept, the file stays empty; otherwise saveMeta sees an empty file
            // and appends the body with a trailing comma, restoring the stored layout.
            if (!logs.isEmpty()) {
                saveMeta(filteredLogs);
            }

        } catch (Exception e) {
            System.out.println("Exception occured while removing older logs from store " + e);
        }
    }

    /**
     * Compares whole days only: parse reads the leading date and ignores the rest, so "Jan 05,2024
     * 02:30:15 PM" becomes midnight of Jan 5 2024. With a ttl of "Jan 04,2024" that record is
     * kept; with a ttl of Jan 5 or later, or when either date fails to parse, this returns false
     * and the record is pruned.
     */
    private boolean isValid(String datetime) {

        DateFormat format = new SimpleDateFormat("MMM dd,yyyy", Locale.ENGLISH);
        try {
            Date metaDate = format.parse(datetime);
            Date ttl = format.parse(getTtl());
            if (metaDate.after(ttl)) {
                return true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Decodes the bytes with the platform default charset; a missing or unreadable file gives
     * null, which getAllLogRecords treats as no records.
     */
    private String readDataFromFile() {
        try {
            return new String(Files.readAllBytes(Paths.get(getStorageFilePath())));
        } catch (Exception e) {
            System.out.println("Exception occured in " + getClass().getCanonicalName() + ":readDataFromFile() " + e);
            return null;
        }
    }

    private String formatLogs(String data) {
        if (data == null || data.isEmpty())
            return null;
        // Only one trailing comma is dropped, the one saveMeta left after the last record.
        if (data.endsWith(",")) {
            data = data.substring(0, data.length() - 1);
        }
        data = "[" + data + "]";

        return data;

    }

    private String getTtl() {
        return getConfig().getStorage().getTtl();
    }

    private String getStorageFilePath() {
        return getConfig().getStorage().getFilepath();
    }

    /**
     * Falls back to JSON when no path is configured or fromExtension rejects the extension, as it
     * does for "app.log".
     */
    private DescriptorType getMarshallerType() {
        try {
            if(getStorageFilePath() != null){
                return DescriptorType.fromExtension(getStorageFilePath());    
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return DescriptorType.JSON;
    }

    /**
     * Reads the last two characters as the unit, in any case, and the rest as an integer, so
     * "10MB" gives 10 * 1024 * 1024 = 10485760 bytes. A null value, an unknown unit, a number that
     * fails to parse (as in "10 MB"), or more than 2 GB falls back to 100 MB, which is 104857600
     * bytes.
     */
    private long getMaxFileSize(String maxFileSizeString) {
        int defaultSize = 100 * 1024 * 1024;
        try {
            if (maxFileSizeString != null) {
                String unit = maxFileSizeString.substring(maxFileSizeString.length() - 2, maxFileSizeString.length());
                int size = Integer.parseInt(maxFileSizeString.substring(0, maxFileSizeString.length() - 2));
                switch (unit.toUpperCase()){
                    case "KB" :
                        return size * 1024;
                    case "MB" :
                        return size * 1024 * 1024;
                    case "GB" :
                        // Uses long arithmetic because 2 GB does not fit in an int; sizes above 2
                        // leave the switch and get the default.
                        if (size <=2) {
                            return size * 1024L * 1024 * 1024;
                        }
                }
            }
        } catch (Exception e) {
            System.out.println("Exception occured while converting file size it will use default size." + e);
        }
        return defaultSize;
    }
    
    @Override
    public Collection<LogMeta> filterByKeyword(String keyword) {
        // Matches on the text of every attribute value, so a keyword such as "PM" also hits the
        // DATETIME text; a null value is compared as "null".
        List<LogMeta> listToReturn = new ArrayList<LogMeta>();
        for (LogMeta logRecord : getAllLogRecords()) {
            Map<String, Object> logMetaMap = logRecord.getMetaMap();
            for (Object value : logMetaMap.values()) {
                // A record is added once, at its first attribute value that contains the keyword.
                if (String.valueOf(value).contains(keyword)) {
                    listToReturn.add(logRecord);
                    break;
                }
            }
        }
        return listToReturn;
    }

    @Override
    public Collection<LogMeta> filterByLevel(Level expectedLevel) {
        List<LogMeta> listToReturn = new ArrayList<LogMeta>();
        // A null level matches nothing, while Level.ALL matches every record whatever its stored
        // level.
        if (expectedLevel == null) {
            return listToReturn;
        }

        for (LogMeta logRecord : getAllLogRecords()) {
            String level = (String) logRecord.getMetaMap().get(LogMeta.LEVEL.value());
            if (expectedLevel.name().equals(level) || expectedLevel.name().equals(Level.ALL.name())) {
                listToReturn.add(logRecord);
            }
        }
        return listToReturn;
    }

    @Override
    public Collection<LogMeta> getLogRecordsByPage(Integer startIndex, Integer pageSize) {
        // Copies the records and clamps both bounds to the list size: with 25 records, start 20
        // and page size 10 give records 20 to 24, and a start past the end gives an empty list.
        // Both arguments must be non-null to unbox.
        List<LogMeta> logs = new ArrayList<LogMeta>(getAllLogRecords());
        return logs.subList(Math.min(startIndex, logs.size()), Math.min(startIndex + pageSize, logs.size()));
    }

    @Override
    public Collection<LogMeta> getLogRecordsByStartDate(String startDateOfLog) {

        List<LogMeta> listToReturn = new ArrayList<LogMeta>();
        Date startDate = null;
        // Only the first nine characters are used, in the form "Jan052024"; a shorter string
        // throws.
        startDateOfLog = startDateOfLog.substring(0, 9);

        DateFormat format = new SimpleDateFormat("MMMddyyyy", Locale.ENGLISH);
        try {
            startDate = format.parse(startDateOfLog);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        for (LogMeta logRecord : getAllLogRecords()) {
            String dateValue = logRecord.datetime();
            // The first twelve characters of a stored time such as "Jan 05,2024 02:30:15 PM" are
            // "Jan 05,2024 ". Without the comma they parse as Jan 5 2024, so records are compared
            // by day, with the start day included.
            dateValue = dateValue.substring(0, 12);
            dateValue = dateValue.replace(",", "");
            DateFormat recordFormat = new SimpleDateFormat("MMM ddyyyy", Locale.ENGLISH);

            try {
                Date recordDate = recordFormat.parse(dateValue);
                if (recordDate.compareTo(startDate) >= 0) {
                    listToReturn.add(logRecord);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return listToReturn;
    }

    @Override
    public Collection<LogMeta> getLogRecords(String startDate, String endDate) {

        return filterByDateTime(startDate, endDate, null, null);
    }

    @Override
    public Collection<LogMeta> getLogRecordsByStartTime(String startTime) {

        return filterByDateTime(null, null, startTime, null);
    }

    @Override
    public Collection<LogMeta> getLogRecordsByStartTimeEndTime(String startTime, String endTime) {

        return filterByDateTime(null, null, startTime, endTime);
    }

    @Override
    public Collection<LogMeta> getLogRecordsByDateAndTime(String startDate, String endDate, String startTime,
            String endTime) {

        return filterByDateTime(startDate, endDate, startTime, endTime);
    }

    /**
     * Both bounds are inclusive. A record whose DATETIME text fails to parse is skipped, and its
     * stack trace is printed.
     */
    private Collection<LogMeta> filterByDateTime(String startDateString, String endDateString, String startTime,
            String endTime) {
        List<LogMeta> listToReturn = new ArrayList<LogMeta>();

        Date startDate = null;
        Date endDate = null;
        SimpleDateFormat formatter = null;
        // The combined string is the nine date characters followed by the 24-hour time, for
        // example "Jan05202414:30". A start time without a start date counts from today.
        formatter = new SimpleDateFormat("MMMddyyyyHH:mm", Locale.ENGLISH);
        try {
            // Without a start date or a start time there is no lower bound, so only the end bound
            // filters the records.
            if (startDateString != null || startTime != null) {

                startDateString = getStartDate(startDateString, startTime);
                startDate = formatter.parse(startDateString);

            }
            // The end bound is always computed. Without an end date it falls back to today, and
            // without an end time to the end of the day.
            endDateString = getEndString(endDateString, endTime);
            endDate = formatter.parse(endDateString);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This is the pattern LogMeta uses when it stamps DATETIME, so stored times parse back to
        // the second.
        DateFormat recordFormat = new SimpleDateFormat("MMM dd,yyyy hh:mm:ss aa", Locale.ENGLISH);
        for (LogMeta logRecord : getAllLogRecords()) {

            try {
                Date logMetaDate = recordFormat.parse(logRecord.datetime());
                if ((startDate == null || logMetaDate.compareTo(startDate) >= 0) && logMetaDate.compareTo(endDate) <= 0) {
                    listToReturn.add(logRecord);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        return listToReturn;
    }

    /**
     * With no end date or end time on Jan 5 2024, this gives "Jan05202423:59:59.999999999", which
     * the HH:mm parse reads as 23:59 that day. A bad endTime throws DateTimeParseException from
     * LocalTime.parse, which the ParseException handler in filterByDateTime does not catch.
     */
    private String getEndString(String endDateString, String endTime) {
        LocalTime endLocalTime = null;
        if (endDateString != null && !endDateString.isEmpty()) {
            endDateString = endDateString.substring(0, 9);
        } else {
            endDateString = new SimpleDateFormat("MMMddyyyy", Locale.ENGLISH).format(new Date());
        }
        if (endTime != null && !endTime.isEmpty()) {
            endLocalTime = LocalTime.parse(endTime);
        } else {
            endLocalTime = LocalTime.MAX;
        }
        // LocalTime prints as "10:30", or "10:30:15" when seconds are non-zero. The trailing ":15"
        // is left over after HH:mm is parsed.
        return endDateString + endLocalTime;
    }

    /**
     * The start time is appended as given, so it must read like "14:30"; without one, the bound is
     * midnight, for example "Jan05202400:00".
     */
    private String getStartDate(String startDateString, String startTime) {
        startDateString = startDateString != null ? startDateString.substring(0, 9)
                : new SimpleDateFormat("MMMddyyyy", Locale.ENGLISH).format(new Date());
        if (startTime != null && !startTime.isEmpty()) {
            startDateString = startDateString + startTime;
        } else {
            startDateString = startDateString + "00:00";
        }
        return startDateString;
    }

    public Marshaller getMarshaller() {
        return marshaller;
    }

    @Inject
    public void setMarshaller(Marshaller marshaller) {
        this.marshaller = marshaller;
    }

    public LoggerConfig getConfig() {
        return config;
    }

    @Inject
    public void setConfig(@Config LoggerConfig config) {
        this.config = config;
    }

}
