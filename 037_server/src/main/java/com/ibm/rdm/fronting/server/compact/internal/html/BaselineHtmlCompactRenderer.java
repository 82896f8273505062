/*
 * Renders compact HTML for baseline info through baseline.jsp, using the parent's GET and HEAD
 * handling unchanged.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class BaselineHtmlCompactRenderer extends HtmlCompactRenderer {

	public BaselineHtmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
		super(context);
	}

	protected String getJspPage(){
		return "baseline.jsp";
	}

}
