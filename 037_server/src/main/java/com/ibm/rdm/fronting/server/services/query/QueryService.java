/*
 * Exposes the query REST service by plugging one static QueryServiceInternal, a class-wide logger
 * and the activator's service provider into the RRSRestServiceBase hooks. The service name
 * reported for a request comes from the execution context when a name has been set there, which
 * QueryServiceInternal.setServiceName does for each query, and otherwise from the base class.
 */
package com.ibm.rdm.fronting.server.services.query;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryService extends RRSRestServiceBase 
{
	public static Log logger = LogFactory.getLog(QueryService.class);

	public static QueryServiceInternal domainService = new QueryServiceInternal();

	@Override
	protected Log getLogger()
	{
		return logger;
	}


	@Override
	protected IInternalDomainService getInternalRdpDomainService()
	{
		return domainService;
	}
	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext context) {

		// use the name set on the context, falling back to the default one
		String name = context.getServiceName();
		// Null when setServiceName found no describe, query, search or size input and so stored a
		// null driver name.
		if (name == null) {
			name = super.getServiceName(context);
		}
		
		return name;
	}
}
