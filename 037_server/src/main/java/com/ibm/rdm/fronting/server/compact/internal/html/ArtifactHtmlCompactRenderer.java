/*
 * Abstract HTML renderer that adds nothing to its parent; the collection, document, glossary, term
 * and text renderers extend it.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public abstract class ArtifactHtmlCompactRenderer extends HtmlCompactRenderer {
	
	public ArtifactHtmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
		super(context);
	}
}
