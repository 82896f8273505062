package com.ibm.team.repository.common;

import org.apache.commons.logging.Log;

/**
 * Gives the logger of a log channel (a component id, a class name or another name) of the
 * repository; the loggers are those of Commons Logging.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /**
     * The channel name goes unchanged to Commons Logging, which picks the logging implementation.
     */
    public static Log getLog(String channelName) {
        return org.apache.commons.logging.LogFactory.getLog(channelName);
    }
}
