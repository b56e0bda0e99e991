/*
 * Drives the logger and its destinations from configuration JSON read through the marshaller. The
 * first test runs for every logger type. There the logger checks each record against the
 * configured level and hands passing ones to the file store and to the destination, whose console
 * handler filters by regular expression and whose file handler writes a log file. The other tests
 * build only a destination through the console helper, which swaps System.out for a buffer while
 * the destination is configured and fed, and returns what was printed.
 */
package org.nornevio.logging.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.nornevio.logging.destination.DestinationLogger;
import org.nornevio.logging.destination.DestinationLoggerStore;
import org.nornevio.logging.destination.JavaUtilLogger;
import org.nornevio.logging.destination.Log4jLogger;
import org.nornevio.logging.destination.LogbackLogger;
import org.nornevio.logging.logger.config.LoggerConfig;
import org.nornevio.logging.logger.config.constant.LoggerType;
import org.nornevio.logging.logger.store.FileLogStoreImpl;
import org.nornevio.logging.meta.Level;
import org.nornevio.logging.meta.LogMeta;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.marshaller.guice.MarshallerModule;

class LoggerImplTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @EnumSource(LoggerType.class)
    void recordsReachTheConsoleTheFileAndTheStoreByLevelAndFilter(LoggerType type) throws Exception {
        Marshaller marshaller = Guice.createInjector(new MarshallerModule()).getInstance(Marshaller.class);
        // Sets level WARN, a console handler that denies any message matching ".*secret.*", and a
        // file handler, with both paths inside the temporary folder.
        String json = "{\"destinationLogger\":\"" + type + "\",\"level\":\"WARN\",\"storage\":{\"filepath\":\""
                + dir.resolve("store.json") + "\"},\"handlers\":[{\"name\":\"CONSOLE\",\"filters\":[{\"name\":\"RegEx\","
                + "\"applyOn\":\"MESSAGE\",\"expression\":\".*secret.*\",\"onMatch\":\"DENY\"}]},"
                + "{\"name\":\"FILE\",\"config\":{\"FILENAME\":\"" + dir.resolve("app.log") + "\"}}]}";
        LoggerConfig config = marshaller.unmarshall(json, LoggerConfig.class, DescriptorType.JSON);
        FileLogStoreImpl store = new FileLogStoreImpl();
        store.setMarshaller(marshaller);
        store.setConfig(config);
        DestinationLoggerStore destinations = new DestinationLoggerStore(Log4jLogger::new, JavaUtilLogger::new,
                LogbackLogger::new);
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Both streams are swapped before setConfig builds the handlers, and System.err points at
        // the same buffer, so whichever stream a destination prints to is captured.
        System.setOut(new PrintStream(console, true));
        System.setErr(System.out);
        try {
            destinations.setConfig(config);
            LoggerImpl logger = new LoggerImpl();
            logger.setConfig(config);
            logger.setLogStore(store);
            logger.setDestinationLogger(destinations::get);
            // SEVERE is above the WARN level, so log answers true.
            assertTrue(logger.withLevel(Level.SEVERE).withMessage("disk full").log());
            // The record passes the level and log answers true, yet the console filter keeps it
            // off the console.
            assertTrue(logger.withLevel(Level.WARNING).withMessage("secret key").log());
            // INFO is below WARN, so log answers false and the record goes nowhere.
            assertFalse(logger.withLevel(Level.INFO).withMessage("cache started").log());
        } finally {
            // Handlers are removed before the streams are restored, so none stays attached after
            // the test or keeps printing into the buffer.
            destinations.get().removeAllHandlers();
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(console.toString().contains("disk full"), console.toString());
        assertFalse(console.toString().contains("secret"), console.toString());
        assertFalse(console.toString().contains("cache started"), console.toString());
        assertTrue(Files.readString(dir.resolve("app.log")).contains("disk full"));
        List<String> stored = new ArrayList<>();
        for (LogMeta record : store.getAllLogRecords()) {
            stored.add(record.level() + " " + record.message());
        }
        // The store keeps both records that passed the level, including the one the console filter
        // denied, so the filter acts only on its own handler.
        assertEquals(List.of("SEVERE disk full", "WARNING secret key"), stored);
    }

    @ParameterizedTest
    @EnumSource(value = LoggerType.class, names = {"LOG4J", "LOGBACK"})
    void aFineRecordStaysBelowAnInfoHandler(LoggerType type) {
        // The handler's own LEVEL of INFO drops the FINE record, and the %msg%n pattern gives one
        // bare line per record.
        String console = console(type, "{\"name\":\"CONSOLE\",\"config\":{\"PATTERN\":\"%msg%n\",\"LEVEL\":\"INFO\"}}",
                destination -> {
                    destination.log(Level.FINE, "debug detail");
                    destination.log(Level.INFO, "started");
                });
        assertEquals(List.of("started"), console.lines().toList());
    }

    @ParameterizedTest
    @EnumSource(value = LoggerType.class, names = {"LOG4J", "LOGBACK"})
    void aBareDateLeavesTheDayTokenOfThePatternAlone(LoggerType type) {
        String console = console(type, "{\"name\":\"CONSOLE\",\"config\":{\"PATTERN\":\"%d %dd %msg%n\"}}",
                destination -> destination.log(Level.INFO, "started"));
        // The bare %d prints the date and the time to the second, while %dd comes out as the
        // literal "dd".
        assertTrue(console.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d dd started\\R"), console);
    }

    @Test
    void logbackWritesRecordsAtAllAndOff() {
        String console = console(LoggerType.LOGBACK, "{\"name\":\"CONSOLE\",\"config\":{\"PATTERN\":\"%msg%n\"}}",
                logback -> {
                    // Even ALL and OFF, the two ends of the level scale, are written and answer
                    // true.
                    assertTrue(logback.log(Level.ALL, "every detail"));
                    assertTrue(logback.log(Level.OFF, "last words"));
                });
        assertEquals(List.of("every detail", "last words"), console.lines().toList());
    }

    @Test
    void eachLogbackHandlerKeepsToItsOwnLevel() throws Exception {
        // Two file handlers share one destination: the first has no LEVEL and takes both records,
        // while the second, at WARN, takes only "slow".
        console(LoggerType.LOGBACK, "{\"name\":\"FILE\",\"config\":{\"FILENAME\":\"" + dir.resolve("all.log")
                + "\",\"PATTERN\":\"%msg%n\"}},{\"name\":\"FILE\",\"config\":{\"FILENAME\":\"" + dir.resolve("warn.log")
                + "\",\"PATTERN\":\"%msg%n\",\"LEVEL\":\"WARN\"}}",
                logback -> {
                    logback.log(Level.INFO, "started");
                    logback.log(Level.WARN, "slow");
                });
        assertEquals(List.of("started", "slow"), Files.readAllLines(dir.resolve("all.log")));
        assertEquals(List.of("slow"), Files.readAllLines(dir.resolve("warn.log")));
    }

    @Test
    void theLogbackFileRollsOverBySizeKeepingMaxBackupIndexFiles() throws Exception {
        Path log = dir.resolve("app.log");
        // Each record is "record NN" padded with 90 spaces, about 100 bytes with its line end, so
        // 40 records roll a 1KB file several times; with MAX_BACKUP_INDEX 1, only app.log and
        // app.log.1 remain.
        console(LoggerType.LOGBACK, "{\"name\":\"FILE\",\"config\":{\"FILENAME\":\"" + log + "\",\"PATTERN\":\"%msg%n\","
                + "\"MAXSIZE\":\"1KB\",\"MAX_BACKUP_INDEX\":1}}", logback -> {
                    for (int i = 0; i < 40; i++) {
                        logback.log(Level.INFO, String.format("record %02d%90s", i, ""));
                    }
                });
        List<String> kept = new ArrayList<>(Files.readAllLines(Path.of(log + ".1")));
        kept.addAll(Files.readAllLines(log));
        assertFalse(Files.exists(Path.of(log + ".2")));
        for (int i = 0; i < kept.size(); i++) {
            // The kept lines must be the last records in order: with 15 lines kept, the first is
            // "record 25". Trim drops the padding.
            assertEquals(String.format("record %02d", 40 - kept.size() + i), kept.get(i).trim());
        }
    }

    // what the destination of the type, given this handler, prints while it takes the records
    private String console(LoggerType type, String handler, Consumer<DestinationLogger<?>> records) {
        Marshaller marshaller = Guice.createInjector(new MarshallerModule()).getInstance(Marshaller.class);
        // The configuration holds only the destination type and the given handlers; every other
        // setting keeps its default.
        LoggerConfig config = marshaller.unmarshall("{\"destinationLogger\":\"" + type + "\",\"handlers\":[" + handler
                + "]}", LoggerConfig.class, DescriptorType.JSON);
        DestinationLoggerStore destinations = new DestinationLoggerStore(Log4jLogger::new, JavaUtilLogger::new,
                LogbackLogger::new);
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Only System.out is swapped here, unlike in the first test, so output a destination sends
        // to System.err is not part of the result.
        System.setOut(new PrintStream(console, true));
        try {
            destinations.setConfig(config);
            records.accept(destinations.get());
        } finally {
            // Runs in finally, so the handlers go even when an assertion inside the records
            // consumer fails, and before System.out is restored.
            destinations.get().removeAllHandlers();
            System.setOut(out);
        }
        return console.toString();
    }
}
