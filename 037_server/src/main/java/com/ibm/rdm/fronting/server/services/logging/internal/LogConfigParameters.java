/*
 * Holds the logging-configuration request parameters, read once from a name-to-value map under the
 * five keys below and then exposed through getters.
 */
package com.ibm.rdm.fronting.server.services.logging.internal;

import java.util.Map;

public class LogConfigParameters
{
    /**
     * Keys looked up in the parameter map passed to the constructor.
     */
    private static final String operation = "operation";
    private static final String logger = "logger";
    private static final String newLogLevel = "newLogLevel";
    private static final String logNameFilter = "logNameFilter";
    private static final String logNameFilterType = "logNameFilterType";
    /**
     * The empty-string defaults are always overwritten in the constructor, so a key missing from
     * the map leaves its field null rather than empty.
     */
    private String targetOperationParam = "";
    private String targetLoggerParam = "";
    private String targetLogLevelParam = "";
    private String logNameFilterParam = "";
    private String logNameFilterTypeParam = "";

    /**
     * Values are copied out once, so later changes to the map are not seen here.
     */
    public LogConfigParameters(Map<String, String> params)
    {
        targetOperationParam = params.get(operation);
        targetLoggerParam = params.get(logger);
        targetLogLevelParam = params.get(newLogLevel);
        logNameFilterParam = params.get(logNameFilter);
        logNameFilterTypeParam = params.get(logNameFilterType);
    }

    public String getTargetOperation()
    {
        return targetOperationParam;
    }

    public String getTargetLogger()
    {
        return targetLoggerParam;
    }

    public String getTargetLogLevel()
    {
        return targetLogLevelParam;
    }

    public String getLogNameFilter()
    {
        return logNameFilterParam;
    }

    public String getLogNameFilterType()
    {
        return logNameFilterTypeParam;
    }
}
