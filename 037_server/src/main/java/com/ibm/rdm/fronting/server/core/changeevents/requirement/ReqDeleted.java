/*
 * Record of a requirement deletion, holding the query-stripped requirement URL, the project URL,
 * an optional timestamp and a context copied through ChangeEventsUtil.
 * RecentRequirementsEventHandler uses it both to drop the requirement from the cache and to build
 * a delete-flagged feed item.
 */
package com.ibm.rdm.fronting.server.core.changeevents.requirement;

import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventsUtil;
import com.ibm.rdm.fronting.server.core.changeevents.EventTypes;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.UriUtil;

public class ReqDeleted implements RRSEvent {
	
	private final EventTypes eventType= EventTypes.DeleteReqEvent; 
	private String requirementURL;
	private String projectURL;
	private String timeStamp;
	private IInternalServiceExecutionContext context;
    

	/**
	 * Leaves timeStamp null, which then flows into the feed item the handler builds.
	 */
	public ReqDeleted(String reqURL, String projectUrl, IInternalHttpServiceExecutionContext context) {
		this.requirementURL = UriUtil.stripQuery(reqURL);
		this.projectURL = projectUrl;
		this.context = ChangeEventsUtil.copyContext(context, IInternalServiceExecutionContext.JENA_MODEL);
	}
	
    
	public ReqDeleted(String reqURL, String projectUrl, String timeStamp, IInternalHttpServiceExecutionContext context) {
	    // Delegates first so URL stripping and context copying happen in one place; the timestamp
	    // is then the only extra field set.
	    this(reqURL, projectUrl, context);
		this.timeStamp = timeStamp;
	}

	public String getTimeStamp() {
		return timeStamp;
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

	public IInternalServiceExecutionContext getContext() {
		return context;
	}
}
