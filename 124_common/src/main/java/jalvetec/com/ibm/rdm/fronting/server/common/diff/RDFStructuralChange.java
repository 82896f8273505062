/*
 * Records that a property was added to or deleted from a resource, together with the node
 * involved, and renders this as a fixed English sentence.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.diff;

import com.hp.hpl.jena.rdf.model.RDFNode;

public class RDFStructuralChange extends RDFChangeBase implements IRDFStructuralChange {

	private RDFStructureChangeType changeType;
	private RDFNode objectOfChange;
	
	public RDFStructuralChange(String resourceUri, String propertyUri,
			RDFStructureChangeType changeType, RDFNode objectOfChange) {
		super(resourceUri, propertyUri);
		this.changeType = changeType;
		this.objectOfChange = objectOfChange;
	}
	
	public RDFStructureChangeType getChangeType() {
		return changeType;
	}
	
	public RDFNode getChangedNode() {
		return objectOfChange;
	}
	
	public String toString() {
		String toString = "Property <" + getPropertyUri() + "> was "; //$NON-NLS-1$ //$NON-NLS-2$
		// Any value other than Deleted, including a null change type, is worded as an addition;
		// for example, Deleted on property p of resource r gives "Property <p> was removed from
		// resource <r>."
		if (changeType == RDFStructureChangeType.Deleted) {
			toString += "removed from "; //$NON-NLS-1$
		} else {
			toString += "added to ";
		}
		toString += "resource <" + getResourceUri() + ">.";
		
		  return toString;
	}

}
