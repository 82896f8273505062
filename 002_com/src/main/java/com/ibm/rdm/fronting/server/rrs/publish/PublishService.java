/*
 * Handles publish REST requests by adjusting request headers and then handing the request to the
 * base class's performService. Both domain-service getters return one static
 * PublishServiceInternal shared by every instance of this service. Before delegating, a GET to the
 * version, link-type or modified-since resource endpoints that carries an OAuth consumer key is
 * tagged with a publish_etl header. A Configuration-Context header is removed from any request
 * when the global configuration application is unavailable.
 */
package com.ibm.rdm.fronting.server.rrs.publish;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PublishServiceInternal;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class PublishService extends RRSRestServiceBase {
	public static Log logger = LogFactory.getLog(PublishService.class);
	/**
	 * Created once when the class loads and shared by every PublishService, since both
	 * domain-service getters return this same object.
	 */
	public static PublishServiceInternal domainService = new PublishServiceInternal();

	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}
	
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	protected Log getLogger() {
		return logger;
	}

	protected IInternalDomainService getInternalRequestHandlerService(
			InternalHttpExecutionContext parentExecutionContext) {
		// set the request type to private
		HttpRequest request = parentExecutionContext.getRequest(); 
		// addHeader appends rather than replaces, so each call on the same request adds another
		// copy of this header.
		request.addHeader("DoorsRP-Request-Type", "private");
		return getInternalRdpDomainService();
	}

	public static boolean shouldUseMultiRequests() {
		return true;
	}

	@Override
	protected boolean performService(String requestType, HttpRequest request, HttpResponse response) throws Exception {
		if (HttpConstants.HttpMethod.GET.name().equals(requestType)) {
			String uri = request.getRequestLine().getUri();
			if (!CharUtil.isNullOrBlank(uri)) {
				// The version and linktypes paths match on their own, while resources also needs
				// "modifiedsince" somewhere in the URI, matched case-insensitively;
				// "/publish/resources?modifiedSince=x" matches but "/publish/resources?size=10"
				// does not.
				if (uri.contains("/publish/version") || uri.contains("/publish/linktypes") ||
					(uri.contains("/publish/resources") &&
					 uri.toLowerCase().contains("modifiedsince"))) {
					// mark OAuth requests as coming from the ETL
					for (Header header : request.getAllHeaders()) {
						// Every header's value is searched for the consumer key substring,
						// whatever the header's name.
						if (!CharUtil.isNullOrBlank(header.getValue()) && header.getValue().contains("oauth_consumer_key")) {
							// A publish_etl header already on the request is kept as is and not
							// duplicated.
							if (request.getFirstHeader("publish_etl") == null) {
								request.addHeader("publish_etl", "rrc");
							}
							// One matching header is enough, so the scan stops at the first.
							break;
						}
					}
				}
			}
		}
		IGlobalConfigurationService gcService = (IGlobalConfigurationService)Activator.getInstance().getService(IGlobalConfigurationService.class);
		// This runs for every request method, not only the GET requests handled above.
		if (!gcService.isGcApplicationAvailable()) {
			request.removeHeaders("Configuration-Context");
		}
		return super.performService(requestType, request, response);
	}

}
