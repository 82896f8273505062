package com.ibm.rdm.fronting.server.rrs.links.validation;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.validation.ModelValidationError;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IResourceValidator;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.links.LinkService20Messages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.validation.ResourceValidatorWithTypeSystem;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Validates a posted link model: exactly one link resource, well formed non system attributes, an
 * existing link type, and any link end constraints the link type declares.
 */
public class LinkResourceValidator extends ResourceValidatorWithTypeSystem {


	private static Log logger = LogFactory.getLog(LinkResourceValidator.class);
	/**
	 * The model must contain exactly this many resources typed as rrs link; both zero and more
	 * than one are errors.
	 */
	private static int ALLOWED_LINK_COUNT_PER_RESOURCE = 1;
	
	@Override
	public List<ValidationError> validateResource(Resource resource, IInternalHttpServiceExecutionContext httpContext) throws Exception {
		if (resource == null) {
			throw new InvalidParameterException("Parameter resource cannot be null.");
		}
		if (httpContext == null) {
			throw new InvalidParameterException("Parameter httpContext cannot be null.");
		}
			IProjectTypeSystem typeSystem = httpContext.getProjectTypeSystem();

		Model model = resource.getModel();
		List<ValidationError> errors = new ArrayList<ValidationError>();
		
		//Validate there is exactly one link resource
		validateExpectedNumberOfResourcesWithLinkType(model, errors);
		
		
		//Validate attribute points to another resource and is not a system attribute
		validateAttributes(model, httpContext, typeSystem, errors);
		
		// The link type checks run after the count check even when it failed, so all errors are
		// collected together.
		validateLinkTypeExists(model, httpContext, typeSystem, errors);
		
		validateLinkBasedOnLinkTypeConstraints(resource,httpContext,typeSystem, errors);
		
		
		
		return errors;
	}

	/**
	 * Ensure that the LinkType exists
	 * 
	 * @param model
	 * @param httpContext
	 * @param typeSystem 
	 * @param errors 
	 * @throws Exception 
	 */
	public void validateLinkTypeExists(Model model, IInternalHttpServiceExecutionContext httpContext, IProjectTypeSystem typeSystem, List<ValidationError> errors) throws Exception {

		NodeIterator nodes = model.listObjectsOfProperty(RDF.predicate);
		if (!nodes.hasNext())
			return;	//this error will be caught and reported by LinkCreationValidator so no need to report it again here.
		
		RDFNode node = nodes.nextNode();
		
		// A literal predicate throws instead of adding a validation error.
		if (!node.isResource()) {
			throw new InvalidParameterException("model must contain an RDF:predicate with an rdf:resource for object.");
		}

		boolean containsLinkType = typeSystem.containsLinkType(((Resource)node).getURI(), httpContext);
		if (!containsLinkType) {
			String msg = NLS.bind(LinkService20Messages.Error_NonExistent_LinkType_For_Predicate, typeSystem.getProjectUrl());
			ModelValidationError error = new ModelValidationError(model, msg);
			errors.add(error);
		}
		
	}

	/**
	 * Check if there are any Link Type Constraints for the Resource
	 * 
	 * @param resourceToBeValidated
	 * @param httpContext 
	 * @param typeSystem 
	 * @param errors 
	 * @throws Exception 
	 */
	public void validateLinkBasedOnLinkTypeConstraints(Resource resourceToBeValidated, IInternalHttpServiceExecutionContext httpContext, IProjectTypeSystem typeSystem, List<ValidationError> errors) throws Exception	{
		if (resourceToBeValidated == null) {
			throw new InvalidParameterException("Parameter resourceToBeValidated cannot be null.");
		}

		Model modelToBeValidated = resourceToBeValidated.getModel();

		//Lets grab the resource that contains the Link
		ResIterator linkResources = modelToBeValidated.listResourcesWithProperty(RDF.type, RRS30.linkClass);
		// Each link resource is checked separately, so a link without rdf:predicate is skipped
		// with only a debug log.
		while (linkResources.hasNext()) {
			Resource linkResource = linkResources.nextResource();
			Statement predicate = linkResource.getProperty(RDF.predicate);
			if (predicate == null) {
				if (logger.isWarnEnabled()) { 
					String warnMsg = String.format(
							"Link <%s> did not assert rdf:predicate so could not retrieve Link Type.",
							 linkResource.getURI());
					logger.debug(warnMsg);
				}
				continue;
			}
			
			String linkTypeUri = predicate.getResource().getURI();
			Model linkTypeModel = null;
			try {
				// Retrieve the Link Type (linkTypeUri) and its model and check for
				// Type Constraints
		        linkTypeModel = typeSystem.getTypeResource(linkTypeUri, httpContext).getModel();
				
			} catch (UnexpectedResponseException ex) {
				// Only 404 turns into a validation error for a missing link type; any other
				// unexpected status is rethrown and stops validation.
				switch (ex.getResponse().getStatusLine().getStatusCode()) {
					case 404: {
						// The link type does not exist in the project
						String msg = NLS.bind(LinkService20Messages.Error_NonExistent_LinkType_For_Predicate, typeSystem.getProjectUrl());
						ModelValidationError error = new ModelValidationError(resourceToBeValidated.getModel(), msg);
						errors.add(error);
						continue;
					}
					default: {
						throw ex; //rethrow other exceptions
					}
				}
			}
			
			NodeIterator typeConstraintResources = linkTypeModel.listObjectsOfProperty(RRS30.typeConstraint);
			while(typeConstraintResources.hasNext()) {
				RDFNode constraintNode = typeConstraintResources.nextNode();
				
				// Constraint nodes that are not resources are skipped silently apart from a debug
				// log.
				if (!(constraintNode instanceof Resource)) {
					if (logger.isWarnEnabled()) {
						String msg = String.format(
								"Type Constraint \"%s\" is not valid, it must be a valid resource.",
								constraintNode.toString());
						logger.debug(msg);
					}
					continue;
				}
				
				// If the Type Constraint contains a link end constraint:
				if (((Resource)constraintNode).hasProperty(RDF.type, RRS30.linkEndConstraintClass)) {
					
					// Validate the Link against the Link End constraint	
					validateResourceAgainstLinkEndConstraint(resourceToBeValidated, httpContext, errors, constraintNode);
				}
			}
		}
	}
	
	/**
	 * Validate the resource against a link end constraint using the registered link end constraint validator.
	 * 
	 * @param resourceToBeValidated
	 * @param httpContext
	 * @param errors
	 * @param constraintNode
	 * @throws Exception 
	 */
	private void validateResourceAgainstLinkEndConstraint(Resource resourceToBeValidated, IInternalHttpServiceExecutionContext httpContext, List<ValidationError> errors, RDFNode constraintNode) throws Exception
	{
		//Lets try to retrieve the LinkEndConstraint validator
		IValidatorRegistry validatorRegistry = httpContext.getService(IValidatorRegistry.class);
		// Assumes a validator is registered for link end constraints; if none is, the call on it
		// throws.
		IResourceValidator linkEndConstraintValidator = validatorRegistry.getResourceValidator(RRS30.linkEndConstraintClass);
		//The constraint is copied into the resource so the link end constraint validator can read it from there
		copyConstraintIntoResourceToBeValidated(resourceToBeValidated, constraintNode);
		errors.addAll(linkEndConstraintValidator.validateResource(resourceToBeValidated, httpContext));
	}

	/**
	 * Copy all of the properties from the typeConstraint into the resource to be validated
	 * @param resourceToBeValidated
	 * @param constraintNode
	 */
	private void copyConstraintIntoResourceToBeValidated(	Resource resourceToBeValidated, RDFNode constraintNode) {
		// The copy is a new blank node inside the model being validated, so the model is changed
		// and the copies build up when a link type has several constraints. The link end validator
		// reads typeConstraint through getProperty, which returns an arbitrary one of those
		// copies.
		Resource copiedConstraint = resourceToBeValidated.getModel().createResource();
		for(StmtIterator iter = ((Resource)constraintNode).listProperties(); iter.hasNext(); ) {
			Statement constraintStatement = iter.nextStatement();
			copiedConstraint.addProperty(constraintStatement.getPredicate(), constraintStatement.getObject()); 
		}
		resourceToBeValidated.addProperty(RRS30.typeConstraint, copiedConstraint);
	}

	/**
	 * Counts all link typed resources in the whole model, not just the one passed in.
	 */
	private void validateExpectedNumberOfResourcesWithLinkType(Model model, List<ValidationError> errors) throws UnsupportedEncodingException {		
		ResIterator linkResources = model.listResourcesWithProperty(RDF.type, RRS30.linkClass);
		int linkResourceCount = 0;
		while (linkResources.hasNext()) {
			linkResourceCount++;
			linkResources.next();
		}
		
		if (linkResourceCount != ALLOWED_LINK_COUNT_PER_RESOURCE) {
			ValidationError error = buildIncorrectLinkResourceCount(model, linkResourceCount); 
			errors.add(error);
			//don't return because there might be other errors reported 
		}
	}

	/**
	 * Every hasAttrVal must point to a resource carrying hasAttrDef; otherwise a malformed
	 * attribute error is added and checking goes on.
	 */
	private void validateAttributes(Model model, IInternalHttpServiceExecutionContext httpContext, IProjectTypeSystem typeSystem, List<ValidationError> errors) throws Exception {
		StmtIterator attrVals = model.listStatements(null, RRMRequirements.hasAttrVal, (String) null);
		while(attrVals.hasNext())
		{
			//Validate that the attribute value has an attribute definition attached.
			Statement stmt = attrVals.nextStatement();
			RDFNode attrValBlankNode =	stmt.getObject();		
			if(attrValBlankNode.isResource())
			{
				
				Resource attrValResource = attrValBlankNode.as(Resource.class);
				if(attrValResource.hasProperty(RRMRequirements.hasAttrDef))
				{
					//Next lets validate that the AttrDef does *not* represent a system attribute
					checkForSystemAttributes(model, httpContext, typeSystem, errors, attrValResource);
					
				}
				else
				{
					//There is no attrDef
				    ValidationError error = buildMalformedAttributeValueError(model, stmt);
					errors.add(error);					
				}
			}
			else
			{
				//The Attribute Value is not a blankNode representing the RRM Attribute Value so it is malformed
				ValidationError error = buildMalformedAttributeValueError(model, stmt);
				errors.add(error);
			}
		}
	}

	/**
	 * Check that the attribute definition is not a system defined attribute.
	 * 
	 * @param model
	 * @param httpContext
	 * @param typeSystem
	 * @param errors
	 * @param attrValResource
	 * @throws Exception
	 */
	private void checkForSystemAttributes(Model model,
			IInternalHttpServiceExecutionContext httpContext,
			IProjectTypeSystem typeSystem, List<ValidationError> errors,
			Resource attrValResource) throws Exception {
		Statement attrDefStmt = attrValResource.getProperty(RRMRequirements.hasAttrDef);
		
		// A literal attribute definition is reported and the system attribute check is skipped,
		// since it needs a URI.
		if(!attrDefStmt.getObject().isResource())
		{
			//Then it is a literal which is not allowed to point to a literal
			String msg = NLS.bind(LinkService20Messages.Literal_Values_Not_Permitted, new Object[] { RRMRequirements.hasAttrDef	.getURI(),	attrDefStmt.toString() });
			errors.add(new ModelValidationError(model, msg));
			return;
		}
		
		
		//If the attribute is a system defined attribute that is usually not allowed to be set.
		if(typeSystem.isSystemAttribute(attrDefStmt.getResource().getURI(), httpContext))
		{
			
			String msg = NLS.bind(LinkService20Messages.Property_Is_System_Defined, new Object[] { attrDefStmt.getObject().toString() });
			errors.add(new ModelValidationError(model, msg));
		}
		
	}

	private ValidationError buildMalformedAttributeValueError(Model model,
			Statement stmt) {
		String msg = NLS.bind(LinkService20Messages.Malformed_Attribute_Value,
				new Object[] {
						stmt.toString(),
						RDF.value.getURI(),
						RRMRequirements.hasAttrDef.getURI() });
		return new com.ibm.rdm.fronting.server.common.validation.ModelValidationError(model, msg);
	}

	private ValidationError buildIncorrectLinkResourceCount(Model model, int linkResourceCount) throws UnsupportedEncodingException {
		// The message includes the whole model serialized as abbreviated XML, which can make it
		// large.
		String msg = NLS.bind(LinkService20Messages.Required_Resource_Not_Found, new Object[] { ALLOWED_LINK_COUNT_PER_RESOURCE, RRS30.linkClass.getURI(), linkResourceCount, RRS30.getAbbreviatedXml(model, null)});
		return new ModelValidationError(model, msg);
	}

}
