/*
 * Checks that a resource change adds all three parts of an RDF reified statement (rdf:subject,
 * rdf:predicate and rdf:object), and reports one error for each part that is not added. Only the
 * change descriptor's structural changes are inspected; the model check only rejects a null model.
 */
package com.ibm.rdm.fronting.server.rrs.links.validation;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import com.ibm.rdm.fronting.server.common.validation.ExpectedPropertyValidatonError;
import com.ibm.rdm.fronting.server.common.validation.IModelValidator;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class LinkCreationValidator implements IResourceChangeValidator, IModelValidator {

	public List<ValidationError> validateChanges(IResourceDiffDescriptor diffDescriptor) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		List<IRDFStructuralChange> changes = diffDescriptor.getChanges(IRDFStructuralChange.class);
		boolean hasObject = false;
		boolean hasSubject = false;
		boolean hasPredicate = false;
		
		// Only changes of type Added set a flag, so removing or modifying one of these properties
		// counts as missing. Repeated additions just set the same flag again, and other properties
		// are ignored.
		for (IRDFStructuralChange structureChange : changes) {
			if (structureChange.getChangeType() == RDFStructureChangeType.Added && structureChange.getPropertyUri().equals(RDF.object.getURI())) {
				hasObject = true;
			} else if (structureChange.getChangeType() == RDFStructureChangeType.Added && structureChange.getPropertyUri().equals(RDF.subject.getURI())) {
				hasSubject = true;
			} else if (structureChange.getChangeType() == RDFStructureChangeType.Added && structureChange.getPropertyUri().equals(RDF.predicate.getURI())) {
				hasPredicate = true;
			}								
		}
		// Each missing property gives its own error tied to the resource URI. A change that adds
		// none of them yields three errors, and one that adds all three yields an empty list.
		if (!hasObject)
			errors.add(new ExpectedPropertyValidatonError(diffDescriptor.getResourceUri(), RDF.object.getURI()));
		if (!hasSubject)
			errors.add(new ExpectedPropertyValidatonError(diffDescriptor.getResourceUri(), RDF.subject.getURI()));
		if (!hasPredicate)
			errors.add(new ExpectedPropertyValidatonError(diffDescriptor.getResourceUri(), RDF.predicate.getURI()));
		return errors;
	}

	public List<ValidationError> validateModel(Model model) {
		if (model == null) {
			throw new InvalidParameterException("Parameter 'model' cannot be null");
		}
	
		return null;
	}
}
