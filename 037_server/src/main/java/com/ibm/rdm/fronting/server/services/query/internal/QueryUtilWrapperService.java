/*
 * Implements IQueryService by passing each call straight to the static QueryServiceUtil methods,
 * letting callers hold an instance in place of the static helpers.
 */
package com.ibm.rdm.fronting.server.services.query.internal;

import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class QueryUtilWrapperService implements IQueryService 
{
	public DescribeResult describe(String resourceURI, String configurationContext,
			IInternalHttpServiceExecutionContext context) throws Exception 
	{
		return QueryServiceUtil.describe(resourceURI, configurationContext, context);
	}

	public QueryResults querySparql(String query, IInternalHttpServiceExecutionContext context, boolean direct) throws Exception 
	{
		// Passes null as the third argument and false as the last; describe forwards its arguments
		// unchanged.
		return QueryServiceUtil.querySparql(query, context, null, direct, false);
	}	

}
