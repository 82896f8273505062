/*
 * Renders compact HTML for glossary info through glossary.jsp, using the inherited GET and HEAD
 * handling without any change.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class GlossaryHtmlCompactRenderer extends ArtifactHtmlCompactRenderer {

	public GlossaryHtmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
        super(context);
	}

	@Override
	protected String getJspPage(){
		return "glossary.jsp";
	}	
}
