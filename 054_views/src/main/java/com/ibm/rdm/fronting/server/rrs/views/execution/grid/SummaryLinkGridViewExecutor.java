/*
 * Link grid executor in summary mode. It builds the factory's grouped summary query and generates
 * links with the subject first, no explicit subject-object ordering and no link from/to
 * optimisation.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class SummaryLinkGridViewExecutor extends LinkGridViewExecutor {

	public SummaryLinkGridViewExecutor(IInternalDomainService service,
			IInternalHttpServiceExecutionContext context, GridView view) {
		super(service, context, view);
	}

	@Override
	protected boolean isSummary() {
		return true;
	}

	@Override
	protected String createLinkViewQuerySparql(String linkSparql,
			String[] selectedObjects, String selectedLinkType,
			String selectedDirection) {
		// The summary query filters selected objects on R1 and counts rows per R1, link type and
		// L1_subjObj1.
		return sparqlFactory.createSummaryLinkViewQuerySparql(linkSparql, selectedObjects, selectedLinkType, selectedDirection);
	}

	@Override
	protected boolean isLinkSubjectFirst() {
		return true;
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
