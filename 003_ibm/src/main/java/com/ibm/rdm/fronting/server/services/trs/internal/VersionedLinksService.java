/*
 * Answers a request for a versioned link. It maps the requested URI to the storage URL of that
 * link version, reads the stored RDF, and rebuilds a response model from the link's concept,
 * subject, predicate and object. retrieveVersionedLink drives these steps and records each stage
 * and intermediate result in a VersionDebugInfo. The caller can receive that record through
 * outVDI, even when a later step throws. retrieveLink does the storage read and fills the private
 * VersionedLink holder, whose toModel builds the output. A link whose project or component is no
 * longer valid is reported as not found, optionally after a TRS delete event is published for it.
 */
package com.ibm.rdm.fronting.server.services.trs.internal;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.oslc.AccessContextHelper;
import com.ibm.rdm.fronting.server.services.trs.Trs2UtilsHelper;
import com.ibm.rdm.fronting.server.services.trs.TrsCommonHelper;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.VersionDebugInfo;

/*
 * This code provides the functionality for handling versioned (TRS 2.0) links.
 * 
 */
public class VersionedLinksService {
	
	/**
	 * Every member is static, so instances are not needed.
	 */
	protected VersionedLinksService() {}

	/**
	 * 
	 * Retrieve the data for this versioned link.
	 * 
	 * @param params Stores the information about the current client request.
	 * 
	 * @return the data of the retrieved versioned link 
	 */
	public static Model retrieveVersionedLink(RestParams params, VersionDebugInfo[] outVDI)
	{
		URIUtil.ParsedURI uriVersionedLink = params.getURI();
		
		VersionDebugInfo versionDebugInfo = new VersionDebugInfo(uriVersionedLink.toString(), VersionedLinksService.class);
		
		// The debug record is handed out before any work starts, so a caller that catches an
		// exception can still inspect the state reached. A null or empty array just skips this.
		if (outVDI != null && outVDI.length > 0)
			outVDI[0] = versionDebugInfo;
		
		//
		// Get the URL of the link version in TRS 2.0 Storage
		//
		versionDebugInfo.setState(VersionDebugInfo.VDIState.VDI001_COMPUTE_VERSION);
		
		// Later steps read storage, look up the project and build the model from this derived
		// link-version URL, while the requested URI is used as the subject of the response and in
		// delete events.
		URIUtil.ParsedURI uriLinkVersion = TrsCommonHelper.versionedLinkToLinkVersion(uriVersionedLink);
		
		versionDebugInfo.setIdentifiedVersionStorageURL(uriLinkVersion.toString());
		
		//
		// Retrieve the (versioned) link from the storage.
		//
		versionDebugInfo.setState(VersionDebugInfo.VDIState.VDI005_GET_STORAGE_MODEL);
		
		// retrieveLink either returns a populated link or throws an internal-server-error
		// RRSException.
		VersionedLink link = retrieveLink(uriLinkVersion, versionDebugInfo);
		
		//
		// If there is no such link, return null
		//
		if (link != null)
		{
			TrsEnvironment trsEnv = TrsEnvironment.instance();
			//
			// If the link is associated with a project, check whether that project
			// has been archived. If it has, then respond as if the requested link does not exist.
			//
			// Get the URL of the project that contains this link, if any
			//
			String sProjectUri = null;
			
			versionDebugInfo.setState(VersionDebugInfo.VDIState.VDI025_GET_RESOURCE_PROJECT);
			
			// The project is looked up by the storage URL of the link version, not by the
			// requested URI.
			sProjectUri = trsEnv.getProjectForResource(uriLinkVersion.toString()); 
			
			versionDebugInfo.setProjectURL(sProjectUri);
			
			// A link with no project skips this check. For an invalid project the request ends as
			// not found. When the configuration enables auto-deletion, a delete event for the
			// requested versioned URI is published first, and the exception is logged before it is
			// thrown.
			if ((sProjectUri != null) && (!trsEnv.isValidProject(sProjectUri))) 
			{
				if (Config.getInstance().autoDeleteTRS2ResourcesFromArchived()) {
					Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[]{uriVersionedLink.toString()});
				}
				
				RRSException e = RRSException.newNotFoundException();
				TrsLogger.restServiceException(VersionedLinksService.class, params, e);
				throw e;
			}
			
			//
			// Complete the generated model with configuration and access context info
			//
			versionDebugInfo.setState(VersionDebugInfo.VDIState.VDI011_COMPLETE_MODEL);
			
			// The model is built and recorded in the debug info before the component check, so a
			// later component failure still leaves it visible there.
			Model model = link.toModel(uriVersionedLink.toString(), sProjectUri);
			
			versionDebugInfo.setCompleteModel(model);
			
			versionDebugInfo.setState(VersionDebugInfo.VDIState.VDI019_CHECK_COMPONENT);
			
			// This component URL came from the storage response metadata in retrieveLink, not from
			// the stored RDF. A null value skips the component check.
			String sComponentUri = link.sComponentUri;
			if (sComponentUri != null){
				//
				// If the link is associated with a component, check whether that component
				// has been archived. If it has, then respond as if the requested link does not exist.
				//				
				if (! trsEnv.isValidComponent(sComponentUri)) {
					if (Config.getInstance().autoDeleteTRS2ResourcesFromArchived()) {
						Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[]{uriVersionedLink.toString()});
					}
					
					RRSException e = RRSException.newNotFoundException();
					TrsLogger.restServiceException(VersionedLinksService.class, params, e);
					throw e;
				}
			}
			
			return model;
		}
		
		return null;
	}

	
	// ==================================================================================
	// ===========================  PRIVATE IMPLEMENTATION ==============================
	// ==================================================================================
	
	
	/**
	 * Retrieve the resource content for the given link version URL.
	 */
	private static VersionedLink retrieveLink(URIUtil.ParsedURI uriLinkVersion, VersionDebugInfo versionDebugInfo)
	{
		// The storage read is marked as preauthorized and addressed by the link-version URL.
		StorageParams storageParams = new StorageParams();
        storageParams.setPreauthorizedUser();
        storageParams.setURI(uriLinkVersion);
        
        IServiceResponse response = IStorageService.RETRIEVE.execute(storageParams);
        
        // The ETag is recorded before parsing, so it is present in the debug info even when
        // parsing fails.
        versionDebugInfo.setETag(response.getEtag());
        
        // Every exception in this block is rewrapped as an "Invalid link data"
        // internal-server-error with the original as its cause. That includes the "Empty link
        // properties" RRSException thrown below.
        try
        {
        	versionDebugInfo.setState(VersionDebugInfo.VDIState.VDI007_PARSE_STORAGE_MODEL);
        	
        	Model modelLink = (Model) response.getAdapter(Model.class);
        	
        	versionDebugInfo.setStorageModel(modelLink);
        	
        	// Only the first resource typed as a link is used. If there is none, nextResource
        	// throws, and the catch below reports invalid data.
        	ResIterator	rIterator	= modelLink.listResourcesWithProperty(RDF.type, RRS30.linkClass);
        	Resource resourceLink = rIterator.nextResource();
        	
        	String sConceptUri = resourceLink.getURI();
        	
        	versionDebugInfo.setIdentifiedConceptURL(sConceptUri);
        	
        	// getRequiredProperty throws when a property is missing, and getResource throws when
        	// the value is a literal. A blank-node value gives a null URI, which the blank check
        	// below rejects.
        	Statement statementSubject = resourceLink.getRequiredProperty(RDF.subject);
			Statement statementObject = resourceLink.getRequiredProperty(RDF.object);
			Statement statementPredicate = resourceLink.getRequiredProperty(RDF.predicate);
			
			String	sSubjectUri   = statementSubject.getResource().getURI();
        	String	sObjectUri    = statementObject.getResource().getURI();
        	String	sPredicateUri = statementPredicate.getResource().getURI();
        	
        	// All four URIs must be non-blank. If any is null or only whitespace, the link is
        	// rejected.
        	if (CharUtil.isNullOrBlank(sSubjectUri) || CharUtil.isNullOrBlank(sObjectUri) ||
        		CharUtil.isNullOrBlank(sPredicateUri) || CharUtil.isNullOrBlank(sConceptUri))
        	{
        		throw RRSException.newInternalServerErrorException(
        				new StringBuilder("Empty link properties in the storage at <").append(uriLinkVersion.toString()).append(">").toString());
        	}
        	
        	String sComponentUri = null;
        	// A missing component is not an error; it is only logged at debug level, and the link
        	// is built without one.
        	if (response.getComponentUrl() == null) {
        		TrsLogger.debug("Link version <%s> does not have the component property", uriLinkVersion);
        	}
        	else {
        		sComponentUri = response.getComponentUrl();
        	}
        	
        	return new VersionedLink(sConceptUri,
        			                 sSubjectUri,
        			                 sPredicateUri,
        			                 sObjectUri,
        			                 sComponentUri);
        }
        catch (Exception e)
        {
        	throw RRSException.newInternalServerErrorException(
    				new StringBuilder("Invalid link data in the storage at <").append(uriLinkVersion.toString()).append(">").toString())
    				.initCause(e);
        }
	}
	
	
	/**
	 * An immutable holder for the parsed link data. sComponentUri may be null, and the other four
	 * fields have passed the blank check in retrieveLink.
	 */
	private final static class VersionedLink
	{
		private final String sConceptUri;
		private final String sSubject;
		private final String sPredicate;
		private final String sObject;
		private final String sComponentUri;
		
		protected VersionedLink(String sConceptUri,
                                String sSubject,
			                    String sPredicate,
			                    String sObject,
			                    String sComponentUri) {
			
			this.sConceptUri = sConceptUri;
			this.sSubject = sSubject;
			this.sPredicate = sPredicate;
			this.sObject = sObject;
			this.sComponentUri = sComponentUri;
		}
		
		/**
		 * Builds a fresh model in which the requested version resource is typed as a configuration
		 * version and points to the concept through dcterms:isVersionOf. The link is written as
		 * one direct subject–predicate–object statement, not in the rdf:subject/predicate/object
		 * form used in storage. Access context is added only when a project is known, and the
		 * component is attached to the concept, not to the version.
		 */
		protected Model toModel(
				String sLinkVersionedUri, 
				String sProjectUri) {
			Model model = ModelFactory.createDefaultModel();
			
			model.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), XmlNamespaces.DcTerms.getURL());
	        model.setNsPrefix(XmlNamespaces.OSLC_RM_20.getPrefix(), XmlNamespaces.OSLC_RM_20.getURL());
	        model.setNsPrefix(XmlNamespaces.RRS30Types.getPrefix(), XmlNamespaces.RRS30Types.getURL());
	        model.setNsPrefix(XmlNamespaces.OSLC_Config.getPrefix(), XmlNamespaces.OSLC_Config.getURL());
	        model.setNsPrefix(XmlNamespaces.OSLC_Acc.getPrefix(), XmlNamespaces.OSLC_Acc.getURL());
			
	        // Link version
	        Resource resourceLinkVersioned = model.createResource(sLinkVersionedUri, OslcConfig.VersionResourceClass);
	        
	        // Link Concept
	        Resource resourceLinkConcept = model.createResource(sConceptUri);
	        resourceLinkVersioned.addProperty(DCTerms.isVersionOf, resourceLinkConcept);
	        
	    
	        String sLinkPredicate = sPredicate;
	        // The stored predicate is replaced only when the latest same-as URI exists and is in
	        // SystemTypeUris. A same-as outside that set is ignored, and the stored predicate is
	        // kept.
	        Optional<String> typeSameAs = VersionedShapeHelper.getLatestSameAs(sPredicate, sProjectUri);
	        if (typeSameAs.isPresent()){
	        	String sSameAs = typeSameAs.get();
	        	if (TrsCommonHelper.SystemTypeUris.contains(sSameAs))
	        		sLinkPredicate = sSameAs;
	        }
	        
	        Resource resourceSubject = model.createResource(sSubject);
	        Resource resourceObject = model.createResource(sObject);
	        Property propertyPredicate = model.createProperty(sLinkPredicate);
            resourceSubject.addProperty(propertyPredicate, resourceObject);
	        
			// Access context
	        if (sProjectUri != null) {
	        	AccessContextHelper.addAccessContextInfo(resourceLinkVersioned, sProjectUri);
	        }
			
			// The component resource is added only when the storage response carried a component
			// URL.
			if (sComponentUri != null) {
				Resource resourceComponent = model.createResource(sComponentUri);
				resourceLinkConcept.addProperty(OslcConfig.component, resourceComponent);
			}
			return model;
		}			
	}

	
}
