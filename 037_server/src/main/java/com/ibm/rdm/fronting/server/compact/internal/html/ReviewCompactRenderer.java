/*
 * Renders compact HTML for review info through review.jsp, using the parent's GET and HEAD
 * handling unchanged.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class ReviewCompactRenderer extends HtmlCompactRenderer {

	public ReviewCompactRenderer(IInternalHttpServiceExecutionContext context) {
        super(context);
	}

	@Override
	protected String getJspPage(){
		return "review.jsp";
	}	
}
