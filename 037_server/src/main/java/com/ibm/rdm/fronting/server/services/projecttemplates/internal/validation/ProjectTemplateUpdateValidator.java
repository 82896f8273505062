/*
 * Checks each property-value change on an existing project template and collects a validation
 * error for every change outside the editable set. Only a non-empty title or any description
 * change passes; changes to the project reference, archive or content flags give expected-property
 * errors, and every other property a structure-addition error.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal.validation;

import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplate;
import com.ibm.rdm.fronting.server.common.validation.ExpectedPropertyValidatonError;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.StructureChangeValidationError;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates the changes made when updating a project template.
 * 
 */
public class ProjectTemplateUpdateValidator implements IResourceChangeValidator {
	private IInternalHttpServiceExecutionContext context;
	private static Log logger = LogFactory.getLog(ProjectTemplateUpdateValidator.class);

	/**
	 * Create new validator for identified change descriptors
	 * @param context
	 */
	public ProjectTemplateUpdateValidator(IInternalHttpServiceExecutionContext context) {
		this.context = context;
	}

	/**
	 * Returns an empty list when all changes pass, with at most one error per change in descriptor
	 * order.
	 */
	public List<ValidationError> validateChanges(IResourceDiffDescriptor changes) {

		List<ValidationError> errors = new ArrayList<ValidationError>();

		for (IRDFPropertyValueChange propertyChange : changes.getChanges(IRDFPropertyValueChange.class)) {
			if (propertyChange.getPropertyUri().equals(RRMProjectTemplates.title.getURI())) {
				// Clearing the title, to null or empty, is rejected just as at creation.
				if (propertyChange.getTo() == null || propertyChange.getTo().length() == 0) {
					errors.add(new ExpectedPropertyValidatonError(changes.getResourceUri(), RRMProjectTemplates.title.getURI()));
				}
			} else if (propertyChange.getPropertyUri().equals(RRMProjectTemplates.description.getURI())) {
				// allow changes to description
			} else if (propertyChange.getPropertyUri().equals(RRMProjectTemplates.projectProperty.getURI())) {
				// The project reference is fixed after creation, so any change to it is an error,
				// whatever the new value.
				errors.add(new ExpectedPropertyValidatonError(propertyChange.getResourceUri(), RRMProjectTemplates.projectProperty.getURI()));
			} else if (propertyChange.getPropertyUri().equals(RRMProjectTemplates.archive.getURI())) {
				errors.add(new ExpectedPropertyValidatonError(propertyChange.getResourceUri(), RRMProjectTemplates.archive.getURI()));
			} else if (ProjectTemplate.validContentUris.contains(propertyChange.getPropertyUri())) {
				// Content flag URIs are checked after the named properties, so they are rejected
				// here even though creation accepts boolean values for them.
				errors.add(new ExpectedPropertyValidatonError(propertyChange.getResourceUri(), propertyChange.getPropertyUri()));
			} else {
				// Anything unrecognized is reported as a structural addition.
				errors.add(new StructureChangeValidationError(RDFStructureChangeType.Added, propertyChange.getPropertyUri()));
			}
		}
		return errors;
	}
}
