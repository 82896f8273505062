/*
 * Builds, at construction, a name-sorted list of LoggerViewInfo entries for the Log4j root logger
 * and the current loggers. The current loggers may be narrowed by the name filter in
 * LogConfigParameters. The list and the log feed URL are then read through getters.
 */
package com.ibm.rdm.fronting.server.services.logging.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LogConfigViewInfo {

	/**
	 * Filter-type values compared with getLogNameFilterType; any other type, including null, acts
	 * as begins-with.
	 */
	public final static String containsFilter = "Contains";
	public final static String beginsWithFilter = "Begins With";

	private String logFeedUrl = "";
    private LogConfigParameters params;
    private List<LoggerViewInfo> loggerInfos = new ArrayList<LoggerViewInfo>();
    
	public LogConfigViewInfo(LogConfigParameters params, String logFeedUrl)
	{
		this.params = params;
		this.logFeedUrl = logFeedUrl;
		initialiseLoggerInformation();
	}
	
	public String getLogFeedUrl()
	{
		return logFeedUrl;
	}

	public LogConfigParameters getParams() {
		return params;
	}

	public List<LoggerViewInfo> getLoggerViewInfo()
	{
		return loggerInfos;
	}
	
	/**
	 * Gets the root logger and the Log4j loggers matching the name filter,
	 * sorted by name.
	 */
	@SuppressWarnings("unchecked")
	private void initialiseLoggerInformation()
	{
		Enumeration loggers = LogManager.getCurrentLoggers();
		// Keyed by logger name, so a name seen twice keeps only one logger.
		Map<String, Logger> loggersMap = new HashMap<String, Logger>(128);
		Logger rootLogger = LogManager.getRootLogger();
		// The map is new, so this test always passes and the root logger is included whatever the
		// filter.
		if (!loggersMap.containsKey(rootLogger.getName()))
			loggersMap.put(rootLogger.getName(), rootLogger);
		while (loggers.hasMoreElements())
		{
			Logger logger = (Logger) loggers.nextElement();
			// A null or blank filter admits every current logger.
			if (params.getLogNameFilter() != null && params.getLogNameFilter().trim().length() != 0) {
				if (containsFilter.equals(params.getLogNameFilterType())) {
					// Contains ignores case: filter "rdm" matches a logger named "com.IBM.RDM.x".
					if (logger.getName().toUpperCase().indexOf(params.getLogNameFilter().toUpperCase()) >= 0)
						loggersMap.put(logger.getName(), logger);
				} else {
					// Begins-with is case sensitive: filter "com.ibm" does not match "COM.IBM.x".
					if (logger.getName().startsWith(params.getLogNameFilter()))
						loggersMap.put(logger.getName(), logger);
				}
			} else {
				loggersMap.put(logger.getName(), logger);				
			}

		}
		
		Set<String> loggerKeys = loggersMap.keySet();
		String[] keys = new String[loggerKeys.size()];
		keys = loggerKeys.toArray(keys);
		// Case-insensitive sort, so "alpha" comes before "Beta" even though 'B' precedes 'a' in
		// plain string order.
		Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
		
		for (int i = 0; i < keys.length; i++) {
			Logger logger = loggersMap.get(keys[i]);
			LoggerViewInfo loggerViewInfo = new LoggerViewInfo(logger, params);
			loggerInfos.add(loggerViewInfo);
		}
	}

}
