/*
 * Compact-info implementation that carries no data. initialize does nothing and every getter
 * returns null, so callers handle resources without compact rendering through the same interface.
 */
package com.ibm.rdm.fronting.server.compact.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class NullCompactInfo implements ICompactResourceInfo {

	public String getDescription() {
		return null;
	}

	public String getTitle() {
		return null;
	}

	/**
	 * This overload is not in the interface and is reachable only through a NullCompactInfo
	 * reference.
	 */
	public void initialize(IInternalHttpServiceExecutionContext context) throws Exception {
		// do nothing 
	}

	public void initialize(Model resourceGraph,
			IInternalHttpServiceExecutionContext context, String contentType)
			throws Exception {
		// do nothing 
	}

	public String getId() throws Exception {
		return null;
	}

	public String getIconName() {
		return null;
	}
}
