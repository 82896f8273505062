/*
 * Immutable record of a requirement creation that the requirements event handler reads. It keeps
 * the query-stripped requirement URL, the project URL, a migration flag that makes the handler
 * skip the cache update, and a context copied through ChangeEventsUtil. It carries no timestamp.
 */
package com.ibm.rdm.fronting.server.core.changeevents.requirement;

import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventsUtil;
import com.ibm.rdm.fronting.server.core.changeevents.EventTypes;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.UriUtil;

public class ReqCreated implements RRSEvent {
	
	private final EventTypes eventType = EventTypes.CreateReqEvent;
	private final String requirementURL;
	private final String projectURL;
	private final boolean isReqProMigrationRequest;
	private IInternalServiceExecutionContext context;

	public ReqCreated(String reqURL, String projectUrl, boolean isReqProMigrationRequest, IInternalHttpServiceExecutionContext context) {
		// The query string is removed so that later cache lookups key on the bare requirement URL.
		this.requirementURL = UriUtil.stripQuery(reqURL);
		this.isReqProMigrationRequest = isReqProMigrationRequest;
		this.projectURL = projectUrl;
		// make a copy of the context
		this.context = ChangeEventsUtil.copyContext(context, IInternalServiceExecutionContext.JENA_MODEL);
	}
	
	public String getRequirementURL() {
		return requirementURL;
	}

	public String getProjectURL() {
		return projectURL;
	}

	public EventTypes getEventType() {
		return eventType;
	}

	/**
	 * When true, RecentRequirementsEventHandler leaves the updated-requirements cache untouched
	 * for this event.
	 */
	public boolean isReqProMigrationRequest() {
		return isReqProMigrationRequest;
	}

	public IInternalServiceExecutionContext getContext() {
		return context;
	}
}
