package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

/**
 * Link grid that reads the object of each link statement rather than the subject; link-from/to
 * optimisation is turned off.
 */
public class FullLinkGridViewExecutor extends LinkGridViewExecutor {

	public FullLinkGridViewExecutor(IInternalDomainService domainService, IInternalHttpServiceExecutionContext context, GridView view) {
		
		super(domainService, context, view);
		
	}

	@Override
	/* This is a full link (URI) grid view so we are interested in the object of the
	 * link statement, not the subject.
	 */
	
	protected String createLinkViewQuerySparql(String linkSparql, String[] selectedObjects, String selectedLinkType, String selectedDirection) {
		
		return sparqlFactory.createFullLinkViewQuerySparql(linkSparql, selectedObjects, selectedLinkType, selectedDirection);
		
	}
	
	@Override
	protected boolean isLinkSubjectFirst() {
		return false;
	}

	@Override
	protected boolean isExplicitSubjectObjectFirst() {
		return false;
	}
	
	@Override
	protected boolean isOptimiseLinkFromToEnabled() {
		return false;
	}


}
