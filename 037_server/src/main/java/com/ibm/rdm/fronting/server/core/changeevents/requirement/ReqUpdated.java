/*
 * Record of a requirement update, holding the query-stripped requirement URL, the project URL, a
 * migration flag and a context copied through ChangeEventsUtil. The handler passes the URL,
 * project and context to the cache's update call, unless the flag marks a migration request. It
 * has no timestamp.
 */
package com.ibm.rdm.fronting.server.core.changeevents.requirement;

import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventsUtil;
import com.ibm.rdm.fronting.server.core.changeevents.EventTypes;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.UriUtil;

public class ReqUpdated implements RRSEvent {
	
	private final EventTypes eventType= EventTypes.UpdateReqEvent;
	private String requirementURL;
	private final boolean isReqProMigrationRequest;
	private IInternalServiceExecutionContext context;
	private String projectUrl;
	
	/**
	 * Unlike ReqCreated, the migration flag comes before the project URL, so callers must follow
	 * this argument order.
	 */
	public ReqUpdated(String reqURL, boolean isReqProMigrationRequest, String projectUrl, IInternalHttpServiceExecutionContext context) {
	    this.isReqProMigrationRequest=  isReqProMigrationRequest;
		// Stripping the query keeps the cache key the same as for ReqCreated and ReqDeleted on the
		// same requirement.
		this.requirementURL = UriUtil.stripQuery(reqURL);
        this.context = ChangeEventsUtil.copyContext(context, IInternalServiceExecutionContext.JENA_MODEL);
        this.projectUrl = projectUrl;
	}

	public String getRequirementURL() {
		return requirementURL;
	}

	public EventTypes getEventType() {
		return eventType;
	}

	public boolean isReqProMigrationRequest() {
		return isReqProMigrationRequest;
	}

	public IInternalServiceExecutionContext getContext() {
		return context;
	}
	
	/**
	 * Returns the value passed as projectUrl unchanged; unlike the requirement URL it is not
	 * stripped.
	 */
	public String getProjectURL() {
		return projectUrl;
	}


}
