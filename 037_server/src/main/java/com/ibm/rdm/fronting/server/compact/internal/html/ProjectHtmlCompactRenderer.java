/*
 * Renders compact HTML for project info through project.jsp, using the parent's GET and HEAD
 * handling unchanged.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class ProjectHtmlCompactRenderer extends HtmlCompactRenderer {

	public ProjectHtmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
        super(context);
	}

	@Override
	protected String getJspPage(){
		return "project.jsp";
	}	
}
