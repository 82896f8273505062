/*
 * Records one property added to or removed from a resource, together with the affected RDF node.
 * toString renders it as a readable sentence, and all fields are set only in the constructor.
 */
package com.ibm.rdm.fronting.server.common.diff;

import com.hp.hpl.jena.rdf.model.RDFNode;

public class RDFStructuralChange extends RDFChangeBase implements IRDFStructuralChange {
	
	private RDFStructureChangeType changeType;
	private RDFNode objectOfChange;

	/**
	 * Constructs a new structural change event.
	 * @param resourceUri
	 * @param propertyUri
	 * @param changeType
	 * @param objectOfChange
	 */
	public RDFStructuralChange(String resourceUri, String propertyUri, RDFStructureChangeType changeType,
			RDFNode objectOfChange) {
		super(resourceUri, propertyUri);
		this.changeType = changeType;
		this.objectOfChange = objectOfChange;
	}

	@Override
	public RDFNode getChangedNode() {
		return objectOfChange;
	}

	@Override
	public RDFStructureChangeType getChangeType() {
		return changeType;
	}

	@Override
	public String toString() {
		String toString = "Property <" + getPropertyUri() + "> was ";
		// Only Deleted produces "removed from"; Added, and also a null changeType, give "added
		// to". For example, deleting property p from resource r yields "Property <p> was removed
		// from resource <r>."
		if (changeType == RDFStructureChangeType.Deleted) {
			toString += "removed from ";
		} else {
			toString += "added to ";
		}
		toString += "resource <" + getResourceUri() + ">.";
		return toString;
	}

}
