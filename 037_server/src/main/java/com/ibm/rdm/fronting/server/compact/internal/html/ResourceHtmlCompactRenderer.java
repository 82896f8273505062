/*
 * Fallback renderer for info types without a dedicated renderer, using resource.jsp and the
 * parent's handling.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class ResourceHtmlCompactRenderer extends HtmlCompactRenderer {

	public ResourceHtmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
        super(context);
	}

	@Override
	protected String getJspPage(){
		return "resource.jsp";
	}	
}
