/*
 * Renders compact HTML for text info through text.jsp, using the parent's GET and HEAD handling
 * unchanged.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class TextHtmlCompactRenderer extends ArtifactHtmlCompactRenderer {

	public TextHtmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
        super(context);
	}

	@Override
	protected String getJspPage(){
		return "text.jsp";
	}
	
}
