/*
 * Describes a property added to or removed from a resource, with its node.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.diff;

import com.hp.hpl.jena.rdf.model.RDFNode;

public interface IRDFStructuralChange extends IRDFChange {
	
	RDFStructureChangeType getChangeType();
	
	RDFNode getChangedNode();
}
