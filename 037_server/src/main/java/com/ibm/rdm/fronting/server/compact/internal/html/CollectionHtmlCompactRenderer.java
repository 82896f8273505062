/*
 * Renders compact HTML for collection info through collection.jsp, using the parent's GET and HEAD
 * handling unchanged.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class CollectionHtmlCompactRenderer extends ArtifactHtmlCompactRenderer {

	public CollectionHtmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
        super(context);
	}

	protected String getJspPage(){
		return "collection.jsp";
	}	
}
