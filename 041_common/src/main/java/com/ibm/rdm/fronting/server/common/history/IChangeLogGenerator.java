/*
 * Produces a change log as a Jena model, and may throw any exception.
 */
package com.ibm.rdm.fronting.server.common.history;

import com.hp.hpl.jena.rdf.model.Model;

public interface IChangeLogGenerator {
	
	public Model createChangeLog() throws Exception;
	
}
