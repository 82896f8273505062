/*
 * Adapts the abstract OSLC content handler to OSLC RM 1.0. After the base model load, link types
 * are converted to their 1.0 forms, and the requested media type is checked against the artifact's
 * format to pick the requirement or collection class. Describe entries are listed as rdf:li
 * members typed as an rdf:Bag. Validation and implementation links are looked up under the 2.0
 * predicates and written with the 1.0 ones. Working state lives in inherited fields such as
 * requirementResource, oslcModel, contentType and resourceType.
 */
package com.ibm.rdm.fronting.server.services.calm.internal;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;

import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Handles the conversion of an artifact into its OSLC 1.0 representation 
 */
public class OSLC10ContentHandler extends AbstractOSLCContentHandler {

	/**
	 * Load the model for the artifact and convert its link types to OSLC 1.0
	 * 
	 * @param context
	 * @throws Exception
	 */
	@Override
	protected void loadModel(IInternalHttpServiceExecutionContext context) throws Exception {
		// The base load runs first, so the 1.0 link-type conversion works on the model that load
		// produced.
		super.loadModel(context);
		OSLCUtil.convert10linkTypes(requirementResource);
	}

	/**
	 * Returns the resource type for the requested content type, checking the artifact format
	 * 
	 * @param context
	 */
	@Override
	protected Resource getResourceType(IInternalHttpServiceExecutionContext context) throws Exception {
		// Computed once and cached in the inherited field. A content type matching neither 1.0
		// type leaves it null, so null is returned and the check repeats on the next call.
		if (resourceType == null) {
			Resource collectionFormatValue = typeSystem.getWellKnownArtifactFormat(
					RRMType.ArtifactFormats.Collection, context);
			Resource textFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Text,
					context);
            String artifactType = getInternalArtifactType(context);

            if (getRequirementContentType().equals(contentType)) {
                // A null artifact type is rejected too; for example, asking for the 1.0
                // requirement type on a collection artifact yields a Not Acceptable error naming
                // the Text format.
                if (artifactType == null || !artifactType.equals(textFormatValue.getURI())) {
                    throw RRSException.newNotAcceptableException(NLS.bind(ServerMessages.AbstractOSLCContentHandler_Artifact_Format_Must_Be,
                            RRMType.ArtifactFormats.Text.getName()));
                }
                resourceType = OSLCModel.requirementClass;
            } else if (getCollectionContentType().equals(contentType)) {
                if (artifactType == null || !artifactType.equals(collectionFormatValue.getURI())) {
                    throw RRSException.newNotAcceptableException(NLS.bind(ServerMessages.AbstractOSLCContentHandler_Artifact_Format_Must_Be,
                            RRMType.ArtifactFormats.Collection.getName()));
                }
                resourceType = OSLCModel.requirementCollectionClass;
            }
		}
		return resourceType;
	}

	@Override
	protected void addAdditionalProperties(IInternalHttpServiceExecutionContext context) throws Exception {
		super.addAdditionalProperties(context);
		
		if (describeResult != null) {

			// Each describe value under "artifact" becomes an rdf:li member. The Bag type is added
			// only when at least one member exists, so an empty collection carries no Bag type.
			DescribeEntry[] describeEntries = describeResult.getDescribeEntries("artifact");

			for (DescribeEntry describeEntry : describeEntries) {
				requirementResource.addProperty(OSLCModel.rdfLiWORKAROUND,
						oslcModel.createResource(describeEntry.getValue()));
			}
			if (describeEntries.length > 0) {
				requirementResource.addProperty(OSLCModel.rdfTypeWORKAROUND, oslcModel
						.createResource(RDF.Bag.getURI()));
			}
		}
	}
	
	
	@Override
	protected void addLinks(IInternalHttpServiceExecutionContext context) throws Exception {
		// The query uses the 2.0 predicate URI, while matches are written with the 1.0 validatedBy
		// property; rows whose linkTarget has no URI are skipped.
		QueryResults queryResults = OSLCUtil.queryLinkCollections(OSLCModel.validatedBy20.getURI(),
				resourceUrl, context);

		List<Result> results = queryResults.getResults();
		for (Result result : results) {
			Binding bindingByName = result.getBindingByName("linkTarget");
			String uri = bindingByName.getUri();
			if (uri != null) {
				requirementResource.addProperty(OSLCModel.validatedBy, oslcModel.createResource(uri));
			}
		}
		
		// Same lookup for implementation links, mapping implementedBy20 onto the 1.0 implementedBy
		// property.
		queryResults = OSLCUtil.queryLinkCollections(OSLCModel.implementedBy20.getURI(),
				resourceUrl, context);

		results = queryResults.getResults();
		for (Result result : results) {
			Binding bindingByName = result.getBindingByName("linkTarget");
			String uri = bindingByName.getUri();
			if (uri != null) {
				requirementResource.addProperty(OSLCModel.implementedBy, oslcModel.createResource(uri));
			}
		}
	}
	
	/**
	 * getResourceType compares the requested content type with this value to choose the
	 * requirement branch; the collection getter below plays the same role for collections.
	 */
	protected String getRequirementContentType() {
		return HttpContentTypes.OslcRm10Requirement.getMimeType();
	}

	protected String getCollectionContentType() {
		return HttpContentTypes.OslcRm10RequirementCollection.getMimeType();
	}

	/**
	 * Returns false, so the base class's includeRdfTags check is off for this 1.0 handler.
	 */
	@Override
	protected boolean includeRdfTags() {
		return false;
	}

	
}
