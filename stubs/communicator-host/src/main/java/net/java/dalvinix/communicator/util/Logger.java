// Stand-in for the communicator host program (not rebuilt here): its logger, with a level of its own for the WISPA API; on java.util.logging.
package net.java.dalvinix.communicator.util;

import java.util.logging.Level;

public class Logger
{
    private static final Level WISPA = new Level("WISPA", 850) {};

    private final java.util.logging.Logger mLogger;

    private Logger(java.util.logging.Logger logger)
    {
        mLogger = logger;
    }

    public static Logger getLogger(Class<?> type)
    {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }

    public void entry()
    {
        log(Level.FINEST, "[entry]");
    }

    public void exit(Object... parts)
    {
        log(Level.FINEST, "[exit] ", parts);
    }

    public void wispa(Object... parts)
    {
        log(WISPA, "", parts);
    }

    public void debug(Object... parts)
    {
        log(Level.FINE, "", parts);
    }

    public void info(Object... parts)
    {
        log(Level.INFO, "", parts);
    }

    public void warn(Object... parts)
    {
        log(Level.WARNING, "", parts);
    }

    public void error(Object... parts)
    {
        log(Level.SEVERE, "", parts);
    }

    private void log(Level level, String prefix, Object... parts)
    {
        if (mLogger.isLoggable(level))
        {
            StringBuilder message = new StringBuilder(prefix);
            for (Object part : parts)
            {
                message.append(part);
            }
            mLogger.log(level, message.toString());
        }
    }
}
