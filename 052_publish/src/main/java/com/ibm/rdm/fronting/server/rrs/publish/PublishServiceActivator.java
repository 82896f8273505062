/*
 * Registers the publishing service with the server's service-info registry under the name Publish
 * and the fronting path segment publish, with a display name and a description.
 */
package com.ibm.rdm.fronting.server.rrs.publish;

import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;

public class PublishServiceActivator extends RRSActivator {

	private final String PUBLISH_SERVICE_NAME = "Publish";
	private final String PUBLISH_SERVICE_FRONTING_NAME = "publish";
	private final String PUBLISH_SERVICE_DISPLAY_NAME = "RRS Reportable REST API";
	private final String PUBLISH_SERVICE_DESCRIPTION = "Used for product-specific and common reporting";

	@Override
	public void registerServiceInfo(IServiceInfoRegistry serviceInfoRegistry) {
		// The third argument is passed as null; the last two select the ALL index rule and the
		// SINGLE history mode.
		serviceInfoRegistry.createServiceInfo(PUBLISH_SERVICE_NAME,
				PUBLISH_SERVICE_FRONTING_NAME, 
				null,
				PUBLISH_SERVICE_DISPLAY_NAME,
				PUBLISH_SERVICE_DESCRIPTION, 
				ServiceInfo.INDEX_RULE.ALL, ServiceInfo.HISTORY_MODE.SINGLE);
	}
		
}
