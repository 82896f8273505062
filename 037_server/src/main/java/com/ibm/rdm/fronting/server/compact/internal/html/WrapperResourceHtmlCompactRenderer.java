/*
 * Supplies wrapperresource.jsp as the page for wrapper resources and otherwise reuses
 * ArtifactHtmlCompactRenderer unchanged, passing the context straight to it.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class WrapperResourceHtmlCompactRenderer extends
		ArtifactHtmlCompactRenderer {

	public WrapperResourceHtmlCompactRenderer(
			IInternalHttpServiceExecutionContext c) {
		super(c);
	}

	protected String getJspPage() {
		return "wrapperresource.jsp";
	}

}
