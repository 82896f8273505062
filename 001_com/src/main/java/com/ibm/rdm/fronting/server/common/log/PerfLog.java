package com.ibm.rdm.fronting.server.common.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performance logging. The performance messages of a class go to a log category of their own,
 * "perf." followed by the class name, so they can be switched on apart from the class's ordinary log.
 */
public class PerfLog {

	private static final String PERF_CATEGORY_PREFIX = "perf.";

	/**
	 * Each class gets its own category, e.g. OslcWhereParser logs to
	 * "perf.com.ibm.oslc.query.parser.where.OslcWhereParser".
	 */
	public static Log getPerfLogger(Class<?> clazz) {
		return LogFactory.getLog(PERF_CATEGORY_PREFIX + clazz.getName());
	}
}
