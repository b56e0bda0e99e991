/*
 * Runs queries, paging and pruning on a file log store that the store helper fills with six
 * records. Three are on Jan 05 2024, one on Jan 07 2024 and two today, each under logger name
 * "cache" and stamped in the "MMM dd,yyyy hh:mm:ss a" form. The ttl passed to the helper sets how
 * far pruning reaches, and the 1KB maxFileSize is small enough for the filler test to fill.
 */
package org.nornevio.logging.logger.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Guice;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nornevio.logging.logger.config.LoggerConfig;
import org.nornevio.logging.meta.Level;
import org.nornevio.logging.meta.LogMeta;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.marshaller.guice.MarshallerModule;

class FileLogStoreImplTest {

    /**
     * Formatted with an English locale so today's date matches the month names of the stamps added
     * below, whatever the default locale.
     */
    private static final String TODAY = new SimpleDateFormat("MMM dd,yyyy", Locale.ENGLISH).format(new Date());

    @TempDir
    Path dir;

    private FileLogStoreImpl store(String ttl) {
        Marshaller marshaller = Guice.createInjector(new MarshallerModule()).getInstance(Marshaller.class);
        String json = "{\"storage\":{\"filepath\":\"" + dir.resolve("store.json") + "\",\"ttl\":\"" + ttl
                + "\",\"maxFileSize\":\"1KB\"}}";
        FileLogStoreImpl store = new FileLogStoreImpl();
        store.setMarshaller(marshaller);
        store.setConfig(marshaller.unmarshall(json, LoggerConfig.class, DescriptorType.JSON));
        add(store, "Jan 05,2024 09:15:00 AM", Level.INFO, "cache started");
        add(store, "Jan 05,2024 12:30:00 PM", Level.WARN, "cache slow");
        add(store, "Jan 05,2024 03:45:00 PM", Level.SEVERE, "disk full");
        add(store, "Jan 07,2024 10:00:00 AM", Level.INFO, "job done");
        add(store, TODAY + " 10:00:00 AM", Level.INFO, "today morning");
        add(store, TODAY + " 02:00:00 PM", Level.INFO, "today afternoon");
        return store;
    }

    private void add(FileLogStoreImpl store, String datetime, Level level, String message) {
        store.addLogRecord(new LogMeta().withLevel(level).withMessage(message).addAttribute(LogMeta.LOGGERNAME.value(),
                "cache").addAttribute(LogMeta.DATETIME.value(), datetime));
    }

    private List<String> messages(Collection<LogMeta> records) {
        List<String> messages = new ArrayList<>();
        records.forEach(record -> messages.add(record.message()));
        return messages;
    }

    @Test
    void queriesAnswerTheMatchingRecords() {
        FileLogStoreImpl store = store(null);
        assertEquals(6, store.getAllLogRecords().size());
        assertEquals(List.of("cache slow"), messages(store.filterByKeyword("slow")));
        // Every record carries the logger name "cache", so this keyword matches all six, even
        // those whose message lacks it, such as "job done".
        assertEquals(messages(store.getAllLogRecords()), messages(store.filterByKeyword("cache")));
        // Only records at exactly WARN come back, not the SEVERE one above it.
        assertEquals(List.of("cache slow"), messages(store.filterByLevel(Level.WARN)));
        assertEquals(6, store.filterByLevel(Level.ALL).size());
        // The start date uses the "MMMddyyyy" form; from Jan 06 2024 on, the Jan 07 record and
        // today's two remain.
        assertEquals(List.of("job done", "today morning", "today afternoon"),
                messages(store.getLogRecordsByStartDate("Jan062024")));
    }

    @Test
    void pagesStopAtTheLastRecord() {
        FileLogStoreImpl store = store(null);
        // The first argument is a zero-based start index and the second a count, so (1, 2) gives
        // the second and third records.
        assertEquals(List.of("cache slow", "disk full"), messages(store.getLogRecordsByPage(1, 2)));
        // From index 5 only one record is left, and from 7 none.
        assertEquals(List.of("today afternoon"), messages(store.getLogRecordsByPage(5, 2)));
        assertEquals(List.of(), messages(store.getLogRecordsByPage(7, 2)));
    }

    @Test
    void timeRangesUseTheTwentyFourHourClockAndDefaultToToday() {
        FileLogStoreImpl store = store(null);
        // 12:30 PM falls between "12:00" and "13:00" only if times are compared on the 24-hour
        // clock.
        assertEquals(List.of("cache slow"),
                messages(store.getLogRecordsByDateAndTime("Jan052024", "Jan052024", "12:00", "13:00")));
        assertEquals(List.of("cache started", "cache slow", "disk full"),
                messages(store.getLogRecords("Jan052024", "Jan052024")));
        // With no date given, only today's records count, so the 10:00 AM record is too early and
        // only the 2:00 PM record remains.
        assertEquals(List.of("today afternoon"), messages(store.getLogRecordsByStartTime("12:00")));
        assertEquals(List.of("today morning"), messages(store.getLogRecordsByStartTimeEndTime("09:00", "11:00")));
    }

    @Test
    void aRecordStampedUnderAnotherDefaultLocaleIsFoundByItsTime() {
        FileLogStoreImpl store = store(null);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            // No DATETIME attribute is given, so the store stamps the record itself while the
            // default locale is French; finding it by its time shows that the stamp still reads
            // back.
            store.addLogRecord(new LogMeta().withMessage("stamped now"));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(List.of("today morning", "today afternoon", "stamped now"),
                messages(store.getLogRecordsByStartTime("00:00")));
    }

    @Test
    void removeOlderLogsKeepsTheRecordsAfterTheTtl() {
        FileLogStoreImpl store = store("Jan 06,2024");
        // With the ttl at Jan 06 2024, the three Jan 05 records are dropped.
        store.removeOlderLogs();
        assertEquals(List.of("job done", "today morning", "today afternoon"), messages(store.getAllLogRecords()));
    }

    @Test
    void aRecordThatFindsTheStoreFullIsKeptOnceThePruneMadeRoom() {
        FileLogStoreImpl store = store("Jan 06,2024");
        String filler = "x".repeat(400);
        // With 1KB as the limit, the 400-character filler fills the store; the expected list shows
        // the Jan 05 records pruned by the ttl and both new records kept.
        add(store, "Jan 07,2024 11:00:00 AM", Level.INFO, filler);
        add(store, "Jan 07,2024 12:00:00 PM", Level.INFO, "after the limit");
        assertEquals(List.of("job done", "today morning", "today afternoon", filler, "after the limit"),
                messages(store.getAllLogRecords()));
    }

    @Test
    void aPruneThatKeepsNothingLeavesAStoreThatTakesTheNextRecord() {
        FileLogStoreImpl store = store(TODAY);
        // With the ttl at today, even today's records go, so records dated on the ttl day itself
        // are pruned.
        store.removeOlderLogs();
        assertEquals(List.of(), messages(store.filterByKeyword("cache")));
        add(store, TODAY + " 03:00:00 PM", Level.INFO, "after the prune");
        assertEquals(List.of("after the prune"), messages(store.getAllLogRecords()));
    }
}
