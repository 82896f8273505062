/*
 * Holds one log4j logger's name, effective level and parent name for the config page, together
 * with HTML links that set each listed level through a config request carrying the current name
 * filter.
 */
package com.ibm.rdm.fronting.server.services.logging.internal;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggerViewInfo {
	
	public static final String updateLogLevelOperation = "updateLogLevel";
	
	/**
	 * Sets the order of the links; each name must be one Level.toLevel parses, or it would be read
	 * as DEBUG.
	 */
	private static final String [] logLevels = new String[]{"debug", "info", "warn", "error", "fatal", "off"}; 
	private Logger logger;
	private String logLevelContent = "";
	private String loggerName = "";
	private String currentLogLevel = "";
	private String loggerParent = "";
	
	public LoggerViewInfo(Logger logger, LogConfigParameters params){
		if(logger == null) {
			throw new NullArgumentException("logger");
		}
		this.logger = logger;
		this.loggerName = logger.getName();
		this.currentLogLevel = String.valueOf(logger.getEffectiveLevel());
		// The root logger has no parent, which gives null here.
		this.loggerParent = logger.getParent() == null ? null : logger.getParent().getName();
		this.logLevelContent = buildLogLevelSelectionContent(logger, params);
	}

	public Logger getLogger() {
		return logger;
	}

	public String getLogLevelContent() {
		return logLevelContent;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public String getCurrentLogLevel() {
		return currentLogLevel;
	}

	public String getLoggerParent() {
		return loggerParent;
	}	

	private String buildLogLevelSelectionContent(Logger logger, LogConfigParameters params) {		
		StringBuilder levelSelectionContent = new StringBuilder();
		for(int cnt =0; cnt < logLevels.length; cnt++) {
			StringBuilder urlBuilder = new StringBuilder();
			// Builds a relative config URL per level that keeps the name filter and filter type,
			// e.g. logger a.b with level warn and no filter gives
			// config?operation=updateLogLevel&logger=a.b&newLogLevel=warn&logNameFilter=&logNameFilterType=.
			urlBuilder.append("config?operation=").append(updateLogLevelOperation)
			.append("&logger=").append(logger.getName()).append("&newLogLevel=")
			.append(logLevels[cnt])
			.append("&logNameFilter=").append((params.getLogNameFilter() != null ? params.getLogNameFilter() : ""))
			.append("&logNameFilterType=").append((params.getLogNameFilterType() != null ? params.getLogNameFilterType() : ""));
			// A level equal to the logger's own or effective level is shown bold without a link;
			// the URL is HTML-escaped and single quotes are encoded because it sits inside a
			// single-quoted href.
			if( logger.getLevel() != Level.toLevel(logLevels[cnt])
					&& logger.getEffectiveLevel() != Level.toLevel(logLevels[cnt])) {
				levelSelectionContent.append("<a href='")
				.append(StringEscapeUtils.escapeHtml(urlBuilder.toString()).replace("'", "&#39;")).append("'>[")
				.append(logLevels[cnt].toUpperCase()).append("]</a>&nbsp");		
			}
			else {
				levelSelectionContent.append("<b>[").append(logLevels[cnt].toUpperCase()).append("]</b>&nbsp");
			}
		}
		
		return levelSelectionContent.toString();
	}
		
	
}
