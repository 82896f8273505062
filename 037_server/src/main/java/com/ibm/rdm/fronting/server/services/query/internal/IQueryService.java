/*
 * Contract for two query operations that run against an execution context: describing one resource
 * within a configuration context, and running a SPARQL query with a direct flag.
 * QueryUtilWrapperService implements it by delegating to QueryServiceUtil.
 */
package com.ibm.rdm.fronting.server.services.query.internal;

import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface IQueryService {

	public DescribeResult describe(String resourceURI, String configurationContext,
			IInternalHttpServiceExecutionContext context) throws Exception;

	public QueryResults querySparql(String query, IInternalHttpServiceExecutionContext context, boolean direct) throws Exception;

}
