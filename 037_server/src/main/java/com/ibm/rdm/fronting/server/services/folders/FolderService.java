/*
 * Serves requests on a single folder: it turns the HTTP method and query into an operation name
 * for the base class to dispatch on, and supplies a shared domain service. For each request it may
 * swap that handler for a per-request public-API handler, chosen by a request-type header.
 */
package com.ibm.rdm.fronting.server.services.folders;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.folders.internal.FolderServiceInternal;
import com.ibm.rdm.fronting.server.services.folders.internal.Papi10FolderService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

public class FolderService extends RRSRestServiceBase  {
	static public Log logger = LogFactory.getLog(FolderService.class);
	public static final String RESOURCES = "resources";
	
	/**
	 * One instance, shared by all requests and all FolderService instances.
	 */
	static public FolderServiceInternal domainService = new FolderServiceInternal();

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

		String serviceStringName;
		if ("GET".equals(requestMethod)) {
			// A GET on the folder itself gives "getFolder" whatever inBaseline says; any other GET
			// gives "getContainedResources", or "getContainedResourcesInBaseline" when inBaseline
			// is present with any value.
			if (serviceExecutionContext.getService(IFolderHelper.class).isFolderGet(serviceExecutionContext.getRequest())){
				serviceStringName = "getFolder";
			} else if (inBaseline == null) {
				serviceStringName = "getContainedResources";
			} else {
				serviceStringName = "getContainedResourcesInBaseline";
			}
		} else if ("POST".equals(requestMethod)) {
			serviceStringName = "postContainedResource";			
		} else {
			// PUT, DELETE and other methods keep the base class's naming.
			serviceStringName = super.getServiceName(serviceExecutionContext);
		}
		return serviceStringName;
	}
	@Override
	protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext serviceExecutionContext) {
		IInternalDomainService handlerService = super.getInternalRequestHandlerService(serviceExecutionContext);

		Header requestTypeHeader = serviceExecutionContext.getRequest().getFirstHeader("DoorsRP-Request-Type");

		// With no header the base handler is kept; only the exact, case-sensitive value "public
		// 1.0" makes a new public-API handler for this request.
		if(requestTypeHeader != null) {
			String requestType = requestTypeHeader.getValue();

			if(requestType.equals("public 1.0")) {
				handlerService = new Papi10FolderService();
			}
		}
		return handlerService;
	}
}
