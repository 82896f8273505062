/*
 * Maps level names to the numeric levels the logger uses and builds file loggers. It substitutes a
 * NullL3Logger whenever construction throws a runtime exception, so getLogger returns a logger
 * instead of failing.
 */
package com.ibm.rdm.fronting.server.services.l3tools.logging;

/**
 * <p>Logger factory for L3 Tools.</p>
 */
public class L3LoggerFactory
{
    public static String[] LOGGING_LEVELS = {"ERROR", "WARNING", "INFO", "DEBUG"};
    public static final String DEFAULT_LOGGING_LEVEL_NAME = LOGGING_LEVELS[2];

    public static int getLoggingLevel(String loggingLevel)
    {
        for (int index=0; index < LOGGING_LEVELS.length; ++index)
        {
            // Matching ignores case, so "debug" gives 3 and "Warning" gives 1; a null name matches
            // nothing and reaches the INFO fallback.
            if (LOGGING_LEVELS[index].equalsIgnoreCase(loggingLevel))
            {
                return index;
            }
        }
        // unknown names fall back to INFO
        return 2;
    }

    public static IL3Logger getLogger(String logFileName, int loggingLevel)
    {
        try
        {
            return new L3Logger(logFileName, loggingLevel);
        }
        catch (RuntimeException e)
        {
            return new NullL3Logger();
        }
    }
}
