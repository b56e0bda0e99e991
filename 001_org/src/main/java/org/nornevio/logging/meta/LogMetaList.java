package org.nornevio.logging.meta;

import java.util.ArrayList;

/**
 * A list of log records, as the log store reads its file back.
 */
@SuppressWarnings("serial")
public class LogMetaList extends ArrayList<LogMeta> {
}
