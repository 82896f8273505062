package com.ibm.rdm.repository.client.cache;

import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;

import org.eclipse.core.runtime.IStatus;

/**
 * Runs queries and keeps their successful results for a short while, so the same query asked
 * again at once (e.g. by several views) runs once. The time, in milliseconds, is the system
 * property rrc.queryresults.time (default 3000).
 */
public class CachedResultQueryRunner {

	public static final CachedResultQueryRunner INSTANCE = new CachedResultQueryRunner();

	/**
	 * Read once when the class loads, so setting the property later has no effect.
	 */
	private static final long TIME_TO_LIVE = Long.getLong("rrc.queryresults.time", 3000); //$NON-NLS-1$

	/**
	 * At most 64 query results are kept.
	 */
	private final DefaultTimeCache<String, Results> results = new DefaultTimeCache<String, Results>(64, TIME_TO_LIVE);

	private CachedResultQueryRunner() {
	}

	/**
	 * Queries are the same when they go to the same repository with the same query text and
	 * project context.
	 */
	public Results run(Query query) {
		String key = query.getCacheKey();
		Results cached = results.get(key);
		if (cached != null) {
			return cached;
		}
		Results result = query.run();
		// Only results with an OK status are kept, so a failed or partial query runs again on the
		// next call.
		if (result != null && result.getQueryStatus() != null && result.getQueryStatus().getSeverity() == IStatus.OK) {
			results.put(key, result);
		}
		return result;
	}
}
