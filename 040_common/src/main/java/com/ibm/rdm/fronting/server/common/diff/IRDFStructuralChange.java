/*
 * A change in which a property was added or removed, plus the affected RDF node.
 */
package com.ibm.rdm.fronting.server.common.diff;

import com.hp.hpl.jena.rdf.model.RDFNode;

public interface IRDFStructuralChange extends IRDFChange {
	
	RDFStructureChangeType getChangeType();
	
	RDFNode getChangedNode();
}
