/*
 * Renders compact HTML for document info through document.jsp, using the inherited GET and HEAD
 * handling without any change.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class DocumentHtmlCompactRenderer extends ArtifactHtmlCompactRenderer {

	public DocumentHtmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
        super(context);
	}

	@Override
	protected String getJspPage(){
		return "document.jsp";
	}	
}
