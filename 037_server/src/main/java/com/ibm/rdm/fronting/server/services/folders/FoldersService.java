/*
 * Serves requests on the folders collection with the same pattern as FolderService: a shared
 * domain service, operation names derived from the request, and a per-request public-API handler
 * when the request-type header asks for one. For GET, the name depends on whether the query names
 * a contained resource and whether inBaseline is present.
 */
package com.ibm.rdm.fronting.server.services.folders;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.folders.internal.FoldersServiceInternal;
import com.ibm.rdm.fronting.server.services.folders.internal.Papi10FolderService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

public class FoldersService extends RRSRestServiceBase  {
	
	/**
	 * Logs under FolderService's category, so its messages share that logger's name and level
	 * settings.
	 */
	static private Log logger = LogFactory.getLog(FolderService.class);
	static public FoldersServiceInternal domainService = new FoldersServiceInternal();

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}
	
	@Override
	protected Log getLogger() {
		return logger;
	}
	
	@Override
	protected String getServiceName(final IInternalHttpServiceExecutionContext serviceExecutionContext){
		String requestMethod = serviceExecutionContext.getRequest().getRequestLine().getMethod();
		String inBaseline = RequestUtils.getFirstParameterValue(serviceExecutionContext.getRequest(), "inBaseline"); //$NON-NLS-1$

		String serviceStringName = null;
		if ("GET".equals(requestMethod)) {
			try {  
				// Example: a query naming a contained resource with no inBaseline gives
				// "getParentFolder"; no contained resource but inBaseline present gives
				// "getAllFoldersInBaseline".
				if (serviceExecutionContext.getService(IFolderHelper.class).getContainedResourceFromQuery(serviceExecutionContext) != null) {
					if (inBaseline == null) {
						serviceStringName = "getParentFolder";
					} else {
						serviceStringName = "getParentFolderInBaseline";
					}
				} else {
					if (inBaseline == null) {
						serviceStringName = "getAllFolders";
					} else {
						serviceStringName = "getAllFoldersInBaseline";
					}
				}
			} catch  (Exception e) {
				// Any exception from the query lookup, including RRSException, falls back to the
				// generic "get" name instead of failing here.
				serviceStringName = "get";
			}
		} else {
			// Unlike FolderService, POST gets no special name here and takes the base class's name
			// like every other non-GET method.
			serviceStringName = super.getServiceName(serviceExecutionContext);
		}
		return serviceStringName;
	}
	@Override
	protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext serviceExecutionContext) {
		IInternalDomainService handlerService = super.getInternalRequestHandlerService(serviceExecutionContext);

		Header requestTypeHeader = serviceExecutionContext.getRequest().getFirstHeader("DoorsRP-Request-Type");

		// With no header the base handler stays; only the exact value "public 1.0" swaps in a new
		// public-API handler for this request.
		if(requestTypeHeader != null) {
			String requestType = requestTypeHeader.getValue();

			if(requestType.equals("public 1.0")) {
				handlerService = new Papi10FolderService();
			}
		}
		return handlerService;
	}
}
