/*
 * Contract for a resource's compact summary: initialize fills it from an RDF graph, request
 * context and content type, then getters expose id, title, description and icon.
 */
package com.ibm.rdm.fronting.server.compact.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface ICompactResourceInfo {
	public void initialize(Model resourceGraph, IInternalHttpServiceExecutionContext context, String contentType) throws Exception;
	public String getId() throws Exception;
	public String getTitle() throws Exception;
	public String getDescription() throws Exception;
        public String getIconName();
}
