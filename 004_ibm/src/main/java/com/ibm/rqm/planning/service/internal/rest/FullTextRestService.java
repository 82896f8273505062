/*
 * Runs a full-text search for the requested text and returns the scored results. getFind checks
 * that text is set, builds the search options (an optional single project area as owner, a
 * configured result limit and a filter for the current request's configuration), then passes them
 * to the full-text service. The log is created in activate and cleared in deactivate, so searches
 * must run only while the service is active.
 */
package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.planning.common.service.rest.IFullTextRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.fulltext.configaware.service.IConfigurationAwareFullTextService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FullTextRestService extends AbstractService implements
		IFullTextRestService {

	private static final int MAX_NUM_DEFAULT_LIMIT = 100;
	private static final String PROPERTY_LIMIT = "iFullTextRestService.limitResultSet";

	protected Log log;

	@Override
	protected void activate() {
		super.activate();
		log = LogFactory.getLog(getClass());
	}

	/**
	 * getFind dereferences log when checking debug level, so it must not be called after this
	 * runs.
	 */
	protected void deactivate() {
		log = null;
	}

	@Override
	public IScoredResult[] getFind(ParamsFind params)
			throws TeamRepositoryException {
		// A missing text parameter fails before any service lookup or search is done.
		if (!RestUtils.isParameterSet(params.text)) {
			throw new IllegalArgumentException(Messages.getClientString(
					"Planning_MissingParameter", new Object[] { "text" }));
		}

		// When no project area id is given, owners stays null and the search is not restricted to
		// one project area.
		UUID[] context = null;
		if (RestUtils.isParameterSet(params.projectAreaItemId)) {
			context = new UUID[] { UUID.valueOf(params.projectAreaItemId) };
		}

		IFullTextService.SearchOptions options = new IFullTextService.SearchOptions();
		options.content = params.text;
		options.searchScope = params.searchScope;
		options.owners = context;
		options.resultLimit = getResultLimit();
		IConfigurationAwareFullTextService contextSrv = getService(IConfigurationAwareFullTextService.class);
		// The filter is built from the configuration of the current service context, so results
		// follow the caller's configuration.
		IConfigurationHandle configuration = TeamServiceContext.getCurrent()
				.getConfiguration();
		options.userFilter = contextSrv
				.getConfigurationFilter(new IConfigurationHandle[] { configuration });

		long start = System.nanoTime();
		IScoredResult[] results = getService().search(options);
		if (log.isDebugEnabled()) {
			long stop = System.nanoTime();
			// Converts nanoseconds to seconds, e.g. 1,234,500,000 ns gives 1.2345, formatted as
			// "1.234" or "1.235" depending on rounding.
			double secs = (double) (stop - start) / 1000000000.0;
			String s = new DecimalFormat("#.###").format(secs);
			log.debug("*****+++++ full text search" + "for (" + params.text
					+ ") took " + s + " secs, count of returned: "
					+ results.length);
		}
		return results;
	}

	private int getResultLimit() {

		int configuredLimitNum = getIntegerConfigProperty(PROPERTY_LIMIT);

		// Any configured value of 0 or below, such as -5, gives 100; a positive value such as 250
		// is used as is.
		if (configuredLimitNum <= 0) {
			configuredLimitNum = MAX_NUM_DEFAULT_LIMIT;
		}

		return configuredLimitNum;
	}

	private IFullTextService getService() {
		return getService(IFullTextService.class);
	}
}
