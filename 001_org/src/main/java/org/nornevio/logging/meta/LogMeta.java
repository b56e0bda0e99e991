/*
 * Holds one log record as a map from attribute name to value, and stamps DATETIME at construction
 * in the text form the file store parses back. The builder methods add attributes and return the
 * same record for chaining, and the reader methods turn stored values into text.
 */
package org.nornevio.logging.meta;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.nornevio.core.constant.IterableConstant;

public class LogMeta {

    /**
     * The time is formatted in English, the locale the store reads it back with.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd,yyyy hh:mm:ss aa", Locale.ENGLISH);

    public LogMeta() {
        // Every new record starts with its creation time, for example "Jan 05,2024 02:30:15 PM".
        addAttribute(DATETIME.value(), formatter.format(new Date()));
    }

    public static final class DefaultAttribute extends IterableConstant<String> {

        protected DefaultAttribute(String value) {

            super(value);
        }

    }

    /**
     * The constants' values are the map keys, so stored records use these exact upper-case names.
     */
    public static final DefaultAttribute LEVEL                  = new DefaultAttribute("LEVEL");
    public static final DefaultAttribute MESSAGE = new DefaultAttribute("MESSAGE");
    public static final DefaultAttribute LOG_TYPE               = new DefaultAttribute("LOG_TYPE");
    public static final DefaultAttribute DATETIME               = new DefaultAttribute("DATETIME");
    public static final DefaultAttribute LOGGERNAME             = new DefaultAttribute("LOGGERNAME");

    private Map<String, Object> metaMap = new HashMap<>();

    public Object getAttributeValue(String key) {
        return metaMap.get(key);
    }

    /**
     * An exception is kept as its text, which every store format can marshal.
     */
    public LogMeta addAttribute(String key, Object value) {
        metaMap.put(key, value instanceof Throwable ? value.toString() : value);
        return this;
    }

    public LogMeta withLevel(Level level) {
        return addAttribute(LEVEL.value(), level);
    }

    public LogMeta withMessage(String msg) {
        return addAttribute(MESSAGE.value(), msg);
    }

    public Map<String, Object> getMetaMap() {
        return metaMap;
    }

    public void setMetaMap(Map<String, Object> metaMap) {
        // Replacing the map also drops the DATETIME stamped by the constructor, so the new map
        // needs its own for the date filters to match.
        this.metaMap = metaMap;
    }

    /**
     * LEVEL holds a Level when set by withLevel and its name after unmarshalling; both give the
     * name.
     */
    public String level() {
        return Objects.toString(getAttributeValue(LEVEL.value()), null);
    }

    /**
     * An absent message gives the text "null", whereas level() gives null.
     */
    public String message() {
        return String.valueOf(getAttributeValue(MESSAGE.value()));
    }

    /**
     * The cast needs DATETIME to hold a String, as the constructor stores it.
     */
    public String datetime() {
        return (String) getAttributeValue(DATETIME.value());
    }
}
