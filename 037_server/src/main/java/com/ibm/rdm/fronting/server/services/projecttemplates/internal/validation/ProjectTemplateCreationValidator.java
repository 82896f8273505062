/*
 * Checks every property-value change of a project template being created and collects one error
 * per broken rule instead of stopping at the first. validateChanges picks a rule by property URI.
 * The project reference is checked last through resourceExists and isFrontSideUrl, which send a
 * HEAD request using the context's HTTP client and current request. isBooleanValueValid builds the
 * accepted boolean forms in a throwaway Jena model.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal.validation;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplate;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.validation.ExpectedPropertyValidatonError;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.StructureChangeValidationError;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.internal.validation.PropertyValidationError;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Validates the changes made when creating a project template.
 * 
 */
public class ProjectTemplateCreationValidator implements IResourceChangeValidator {
	/**
	 * Supplies the HTTP client service and the incoming request used by resourceExists.
	 */
	private IInternalHttpServiceExecutionContext context;
	private static Log logger = LogFactory.getLog(ProjectTemplateCreationValidator.class);

	/**
	 * Create new validator for identified change descriptors
	 * @param context
	 */
	public ProjectTemplateCreationValidator(IInternalHttpServiceExecutionContext context) {
		this.context = context;
	}

	/**
	 * Returns an empty list when all changes pass; each change adds at most one error, in
	 * descriptor order.
	 */
	public List<ValidationError> validateChanges(IResourceDiffDescriptor changes) {

		List<ValidationError> errors = new ArrayList<ValidationError>();

		for (IRDFPropertyValueChange propertyChange : changes.getChanges(IRDFPropertyValueChange.class)) {
			if (propertyChange.getPropertyUri().equals(RRMProjectTemplates.title.getURI())) {
				if (propertyChange.getTo() == null || propertyChange.getTo().length() == 0) {
					errors.add(new ExpectedPropertyValidatonError(changes.getResourceUri(), RRMProjectTemplates.title.getURI()));
				}
			} else if (propertyChange.getPropertyUri().equals(RRMProjectTemplates.description.getURI())) {
				// Allow changes to the description
			} else if (propertyChange.getPropertyUri().equals(RRMProjectTemplates.projectProperty.getURI())) {
				String projectUrl = propertyChange.getTo();
				// A non-empty value is resolved against the project templates URL, so a relative
				// project reference becomes absolute before the existence check runs.
				if (projectUrl != null && projectUrl.length() != 0) {
					projectUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getProjectTemplateUrl(), projectUrl);
				}
				if (projectUrl == null || projectUrl.length() == 0) {
					errors.add(new ExpectedPropertyValidatonError(changes.getResourceUri(), RRMProjectTemplates.projectProperty.getURI()));
				} else if (propertyChange.getFrom() != null && propertyChange.getTo() != null && !propertyChange.getFrom().equals(propertyChange.getTo())) {
					// Both old and new values present and different means the reference was
					// changed rather than set, which is rejected with the new value.
					errors.add(new PropertyValidationError(RRMProjectTemplates.projectProperty, propertyChange.getTo()));
				} else {
					// Check to make sure that the project url is valid
					if (!resourceExists(projectUrl)) {
						// Only a reference that is present and unchanged reaches the HEAD request,
						// so missing or changed values cost no network call.
						errors.add(new PropertyValidationError(RRMProjectTemplates.projectProperty, propertyChange.getTo()));
					}
				}
			} else if (propertyChange.getPropertyUri().equals(RRMProjectTemplates.archive.getURI())) {
				// An archive value is never accepted at creation.
				errors.add(new StructureChangeValidationError(RDFStructureChangeType.Added, RRMProjectTemplates.archive.getURI()));
			} else if (ProjectTemplate.validContentUris.contains(propertyChange.getPropertyUri())) {
				// The value must equal the string form or the lexical form of one of the typed
				// boolean literals that isBooleanValueValid builds on a temporary resource.
				if (!this.isBooleanValueValid(RRMProjectTemplates.archive, propertyChange.getTo())) {
					// The error needs a Property object, so the matching entry is looked up by
					// URI; if none matches, no error is added.
					for (Property property : ProjectTemplate.validProperties) {
						if (property.getURI().equals(propertyChange.getPropertyUri())) {
							errors.add(new PropertyValidationError(property, propertyChange.getTo()));
							break;
						}
					}
				}
			} else if (propertyChange.getPropertyUri().equals(RRMProjectTemplates.type.getURI())) {
				// The constant is compared first, so a null new value fails without a
				// NullPointerException.
				if (!RRMProjectTemplates.projectTemplateType.getURI().equals(propertyChange.getTo())) {
					errors.add(new PropertyValidationError(RRMProjectTemplates.type, propertyChange.getTo()));
				}
			} else {
				errors.add(new StructureChangeValidationError(RDFStructureChangeType.Added, propertyChange.getPropertyUri()));
			}
		}
		return errors;
	}

	/**
	 * True when the URL answers HEAD with 200 or lies outside the front-side server; false on any
	 * other status or an exception.
	 */
	private boolean resourceExists(String url) {

		// Map placeholder URLs onto the project templates service URL
		if (url.startsWith("http://emptyAboutUrlWorkaround")) {
			StringBuffer buf = new StringBuffer();
			buf.append(Config.getInstance().getRDMFrontSideURL());
			buf.append("/");
			buf.append(RRCConstants.Service.ProjectTemplates.getName());
			buf.append(url.substring(url.lastIndexOf("/")));
			url = buf.toString();
		}

		// cannot check otherwise
		if (!isFrontSideUrl(url)) {
			return true;
		}

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = null;
		try {
			try {
				jfsResponse = httpClient.headResource(url, context.getRequest());
				int rc = jfsResponse.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK == rc) {
					return true;
				}
			} finally {
				if (jfsResponse != null) {
					// Runs even when the status is not 200 or the request throws, before control
					// returns.
					httpClient.finalizeResponse(jfsResponse);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * An unset or empty base makes every URL count as outside the front-side server.
	 */
	private boolean isFrontSideUrl(String url) {
		String base = Config.getInstance().getRDMFrontSideURL();
		if (base == null || base.length() == 0 || !url.startsWith(base)) {
			return false;
		}
		return url.length() == base.length() || base.endsWith("/") || "/?#".indexOf(url.charAt(base.length())) >= 0;
	}

	/**
	 * Validates the value of a boolean property in a Jena Model.
	 * 
	 * @param property
	 * @param value
	 */
	private boolean isBooleanValueValid(Property property, String value) {
		// Add all boolean values
		Resource temp = ModelFactory.createDefaultModel().createResource();
		// The statements listed below are exactly these two typed xsd:boolean literals on a blank
		// resource.
		temp.addProperty(property, String.valueOf(false), XSDDatatype.XSDboolean);
		temp.addProperty(property, String.valueOf(true), XSDDatatype.XSDboolean);

		List<Statement> stmts = temp.listProperties(property).toList();

		// Check that the given value is present
		for (Statement stmt : stmts) {
			// A value matches the literal's full string form or its lexical form, such as "true";
			// anything else, including null, returns false.
			if (stmt.getObject().toString().equals(value) || stmt.getLiteral().getLexicalForm().equals(value)) {
				return true;
			}
		}
		return false;
	}
}
