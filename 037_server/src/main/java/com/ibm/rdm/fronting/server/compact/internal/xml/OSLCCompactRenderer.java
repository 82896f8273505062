package com.ibm.rdm.fronting.server.compact.internal.xml;

import com.ibm.rdm.fronting.server.common.compact.CompactRendering;
import com.ibm.rdm.fronting.server.common.compact.OSLCCompactRendering;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

/**
 * 
 * This class is used for rendering compact title and icon for OSLC spec response
 * 
 * 
 */
public class OSLCCompactRenderer extends RdfXmlCompactRenderer {

	public OSLCCompactRenderer(IInternalHttpServiceExecutionContext context) {
		super(context);
	}
	
	/**
	 * Overrides the base rendering so only the document type differs; URLs, title and sizes are
	 * still filled in by the inherited compactRender.
	 */
	protected CompactRendering getCompactRendering() {
		return new OSLCCompactRendering();
	}
}
