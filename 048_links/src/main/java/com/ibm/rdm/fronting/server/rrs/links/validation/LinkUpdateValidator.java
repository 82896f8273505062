/*
 * Scans a resource diff for structural changes that delete rdf:object, rdf:subject or
 * rdf:predicate, and returns one expected-property error per deleted property, tagged with the
 * resource URI.
 */
package com.ibm.rdm.fronting.server.rrs.links.validation;

import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import com.ibm.rdm.fronting.server.common.validation.ExpectedPropertyValidatonError;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * validates that an update does not remove link properties 
 */
public class LinkUpdateValidator implements IResourceChangeValidator {


	public List<ValidationError> validateChanges(
			IResourceDiffDescriptor diffDescriptor) {
		List<ValidationError> ret = new ArrayList<ValidationError>();
		
		// changes
		List<IRDFStructuralChange> structuralChanges = diffDescriptor
				.getChanges(IRDFStructuralChange.class);
		// Each flag starts true and is cleared only by a deletion; nothing sets it back, so a diff
		// that deletes and re-adds the same property still reports an error.
		boolean hasObjectProperty = true;
		boolean hasSubjectProperty = true;
		boolean hasPredicateProperty = true;
		// A change matches at most one branch, since its property URI can equal only one of the
		// three; an empty change list leaves all flags true and yields an empty result.
		for (IRDFStructuralChange structureChange : structuralChanges) { 
			// check link required properties 
			if (structureChange.getChangeType() == RDFStructureChangeType.Deleted
					&& structureChange.getPropertyUri().equals(RDF.object.getURI())) {
				hasObjectProperty = false;
			}
			else if (structureChange.getChangeType() == RDFStructureChangeType.Deleted
					&& structureChange.getPropertyUri().equals(RDF.subject.getURI())) {
				hasSubjectProperty = false;
			}
			else if (structureChange.getChangeType() == RDFStructureChangeType.Deleted
					&& structureChange.getPropertyUri().equals(RDF.predicate.getURI())) {
				hasPredicateProperty = false;
			}
		}
		// check links required properties
		if (! hasObjectProperty ) 
			ret.add(new ExpectedPropertyValidatonError(diffDescriptor.getResourceUri(), RDF.object.getURI() ));
		
		// Errors are appended in the fixed order object, subject, predicate, and repeated
		// deletions of one property produce a single error.
		if (! hasSubjectProperty ) 
			ret.add(new ExpectedPropertyValidatonError(diffDescriptor.getResourceUri(), RDF.subject.getURI()));
			
		if (! hasPredicateProperty ) 
			ret.add(new ExpectedPropertyValidatonError(diffDescriptor.getResourceUri(), RDF.predicate.getURI()));
	
		return ret;
	}

}
