/*
 * Renders compact HTML for comment info through comment.jsp, using the parent's GET and HEAD
 * handling unchanged.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class CommentHtmlCompactRenderer extends HtmlCompactRenderer {

	public CommentHtmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
        super(context);
	}

	protected String getJspPage(){
		return "comment.jsp";
	}	
}
