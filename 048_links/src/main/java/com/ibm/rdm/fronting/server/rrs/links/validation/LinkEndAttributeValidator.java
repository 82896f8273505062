package com.ibm.rdm.fronting.server.rrs.links.validation;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.validation.ModelValidationError;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.links.LinkService20Messages;
import com.ibm.rdm.fronting.server.services.query.internal.IQueryService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.validation.ResourceValidatorWithTypeSystem;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Validates a link against a link end constraint that has been copied into the resource under
 * rrs:typeConstraint, comparing an attribute value on each link end with the value the constraint
 * demands.
 */
public class LinkEndAttributeValidator extends ResourceValidatorWithTypeSystem {

	private static String ARTIFACT_FORMATS_VALUE_DELIMITER = "#";
	
	private static Log logger = LogFactory.getLog(LinkEndAttributeValidator.class);
	
	@Override
	public List<ValidationError> validateResource(Resource resource, IInternalHttpServiceExecutionContext httpContext) throws Exception {
				
		if (resource == null) {
			throw new InvalidParameterException("Parameter resource cannot be null.");			
		}
		if (httpContext == null) {
			throw new InvalidParameterException("Parameter httpContext cannot be null.");			
		}
		

		List<ValidationError> errors = new ArrayList<ValidationError>();
		
		//Determine the value and the type asked for by this typeConstraint
		Statement typeConstraintStmt = resource.getProperty(RRS30.typeConstraint);
		// Assumes the typeConstraint property is present and points to a resource; without it this
		// line throws rather than reporting a validation error.
		Resource constraintResource = typeConstraintStmt.getResource();

		//Get the Link End Attribute Value which the linkEnd must comply to.
		String constraintLinkEndAttrVal = constraintResource.getProperty(RRS30.linkEndAttrVal).getResource().getURI();
		//Get the Link End Attribute Definition which the link End must have an Attribute Value for.
		String constraintLinkEndAttrDef = constraintResource.getProperty(RRS30.linkEndAttrDef).getResource().getURI();			
		//Get the Link End Property which the link must have which is representative of the owning resource that link resides on.
		String constraintLinkProperty = constraintResource.getProperty(RRS30.linkEnd).getResource().getURI();
		
		
		// The constraint names which link property holds the link end, so the property is created
		// from that URI instead of being fixed.
		Property linkEndProperty = resource.getModel().createProperty(constraintLinkProperty);
		
		 
		//Lets now consider the project style constraints
		StmtIterator linkEndProperties = resource.getModel().listStatements(resource, linkEndProperty,  (String) null);	
		while(linkEndProperties.hasNext())
		{
			Statement linkEndStatement = linkEndProperties.nextStatement();
			String linkEndUri =  linkEndStatement.getResource().getURI();
			
			/**
			 * If the constraint Link End Attr Value has a well known Attr Value resource then
			 * we need to find out the scoped resource representing the value of this constraint within
			 * the linked to resource's project.
			 * 
			 * Then we need to compare that to the value of the resource we are attempting to link.
			 * 
			 */
			String wellKnownArtifactFromatsUri = new StringBuilder(RRMType.TypesNS).append(RRMType.WellKnownAttributeType.ArtifactFormats.name()).toString();
			// A well known ArtifactFormats value is generic across projects and has to be
			// rewritten to the scoped resource in the link end's project before it can match the
			// stored value.
			if(constraintLinkEndAttrVal.startsWith(wellKnownArtifactFromatsUri))
			{
				IProjectTypeSystem linkEndTypeSystem = getTypeSystemAssociatedWithLinkEnd(httpContext, linkEndUri);
				Resource projectScopedArtFormatsResource = linkEndTypeSystem.getTypeSystemResourceByWellKnownUri(wellKnownArtifactFromatsUri, httpContext);
				
				//url of the project scoped wellKnown Attribute Type ArtifactFormats resrouce.
				String projectScopedArtFormatsUri = projectScopedArtFormatsResource.getURI();
				// Expects the value to be of the form base#format; without a "#" the array has one
				// element and reading index 1 throws. For example base#html keeps "html" and
				// becomes projectScopedUri#html.
				String[] typeValueSplit = constraintLinkEndAttrVal.split(ARTIFACT_FORMATS_VALUE_DELIMITER);				
				String formatAttrVal = typeValueSplit[1];
				// This reassigns the constraint value, so with several link ends the second one
				// sees the already rewritten value and no longer starts with the well known
				// prefix.
				constraintLinkEndAttrVal = new StringBuilder(projectScopedArtFormatsUri).append(ARTIFACT_FORMATS_VALUE_DELIMITER).append(formatAttrVal).toString();
			}
			
			/**
			 * If the constraint Attribute Definition has a well known Attribute Definition resource then
			 * we need to find out the scoped resource representing this definition within
			 * the link ends's project.
			 * 
			 * Then we need to compare that to the attribute definition of the resource we are attempting to link.
			 * 
			 */
			if(constraintLinkEndAttrDef.startsWith(XmlNamespaces.RRS30Types.getURL()))
			{
				// Same rewriting for the attribute definition: the well known definition is
				// replaced by the project scoped definition, and this replacement also persists to
				// later link ends.
				IProjectTypeSystem linkEndTypeSystem = getTypeSystemAssociatedWithLinkEnd(httpContext, linkEndUri);
				Resource projectScopedAttrDef = linkEndTypeSystem.getTypeSystemResourceByWellKnownUri(constraintLinkEndAttrDef, httpContext);
				constraintLinkEndAttrDef = projectScopedAttrDef.getURI();	
			}
			

			getLinkEndAndValidateAgainstConstraint(httpContext, errors, constraintResource, constraintLinkEndAttrVal, constraintLinkEndAttrDef, constraintLinkProperty, linkEndUri);

		}
		
		return errors;
	}

	/**
	 * Looks up the resource context of the link end with a describe query and
	 * returns the type system of that project.
	 * 
	 * @param httpContext
	 * @param linkEndUri
	 * @return the type system of the link end's project
	 * @throws Exception
	 */
	private IProjectTypeSystem getTypeSystemAssociatedWithLinkEnd(
			IInternalHttpServiceExecutionContext httpContext, String linkEndUri)
			throws Exception {
		IQueryService queryService = httpContext.getService(IQueryService.class);		
		DescribeResult result = queryService.describe(linkEndUri,null, httpContext);
		// Assumes the describe result holds a resourceContext entry; if it does not, the next line
		// throws.
		DescribeEntry describeEntry = result.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(), JFSFoundationVocabulary.NS);
		//Get the project context of the link end
		String projectContextUrl = describeEntry.getValue();
		return httpContext.getProjectTypeSystem(projectContextUrl);
	}

	/**
	 * This will go out and retrieve the resource representing the LinkEnd and check the constraints.
	 * 
	 * @param httpContext
	 * @param errors
	 * @param constraintResource
	 * @param constraintLinkEndAttrVal
	 * @param constraintLinkEndAttrDef
	 * @param constraintLinkProperty
	 * @param linkEndResourceUri the link end resource uri.
	 * @throws Exception 
	 */
	private void getLinkEndAndValidateAgainstConstraint(
			IInternalHttpServiceExecutionContext httpContext,
			List<ValidationError> errors, Resource constraintResource,
			String constraintLinkEndAttrVal, String constraintLinkEndAttrDef,
			String constraintLinkProperty, String linkEndResourceUri) throws Exception {
			//Retrieve the link end and confirm that it is compliant with the constraint

			Map<String, String> attrValMap = new Hashtable<String, String>();
			// Fetches the link end as a model, accepting only a 200 response.
			Model linkEndResource = httpContext.getJFSServices(null).getResourceAsModel(linkEndResourceUri,new int[] { 200 });
			buildMapOfLinkEndResourcesAttributes(linkEndResourceUri, attrValMap, linkEndResource);
			String artifactFormatValue = attrValMap.get(constraintLinkEndAttrDef);
			// A missing attribute counts as a violation just like a different value.
			if (artifactFormatValue==null || !artifactFormatValue.equals(constraintLinkEndAttrVal)) {
				String errMsg = NLS.bind(LinkService20Messages.Error_Link_End_Constraint_Violation, new Object[] { linkEndResourceUri, constraintLinkEndAttrDef, constraintLinkEndAttrVal });
				ModelValidationError error = new ModelValidationError(constraintResource.getModel(), errMsg);
				errors.add(error);
			}
		
	}

	/**
	 * Build up a map that contains all the attributes that are associated with the Link End Resource.
	 * @param linkEndUri 			the uri of resource
	 * @param attrValMap
	 * @param linkEndResource
	 */
	private void buildMapOfLinkEndResourcesAttributes(String linkEndUri,
			Map<String, String> attrValMap, Model linkEndResource) {
		// Builds a map from attribute definition URI to rdf:value, both as object strings; if a
		// definition repeats, the last value read wins.
		NodeIterator hasAttrValNodes = linkEndResource.listObjectsOfProperty(RRMType.hasAttrVal);
		while(hasAttrValNodes.hasNext())
		{
			RDFNode hasAttrVValNode = hasAttrValNodes.next();
			// Literal hasAttrVal values are logged and skipped rather than reported as errors.
			if (!hasAttrVValNode.isResource()) {
				String msg = NLS.bind(LinkService20Messages.Property_Not_A_Resource, new Object[] {linkEndUri, RRMType.hasAttrVal.getURI() });
				logger.warn(msg);
				continue;
			}
			else
			{
				Resource hasAttrValResource = (Resource) hasAttrVValNode;
				//If there is a rdf:value property then the rdf:value is the value for the attr:hasAttrDef property
				String rdfValue = hasAttrValResource.getProperty(RDF.value).getObject().toString();
				String attrDefUrl = hasAttrValResource.getProperty(RRMType.hasAttrDef).getObject().toString();						
				attrValMap.put(attrDefUrl, rdfValue);
			}	
		}		
	}

}
