/*
 * Answers retrieval of link preferences in one of two ways. If a specific link preferences URI is
 * given, that resource is read from storage at its resolved version. Otherwise every link
 * preferences resource in the resource context is queried, optionally narrowed to one artifact
 * type, through LinkPreferencesQueryCache. On a cache miss the cache calls the static
 * queryLinkPreferences, which builds a SPARQL query, runs it and turns each result row into RDF
 * statements in a response model. The create, update and delete requests invalidate that cache per
 * configuration, so repeated queries are served from it until one of them writes.
 */
package com.ibm.rdm.fronting.server.core.linkPreferences.isrs;

import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinkPreferences;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.linkPreferences.LinkPreferencesParams;
import com.ibm.rdm.fronting.server.core.linkPreferences.internal.LinkPreferencesQueryCache;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;
import com.ibm.rdm.fronting.server.services.vvc.VersionUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the ISRS for a link preferences resource.
 * <P>
 * This implementation of the ISRS handles retrieve of the link preferences resource.
 * If a URI parameter is specified the specific link preferences is retrieved,
 * otherwise the link preferences of the resource context are queried.
 * <p>
 * Versioning support:
 * <ul>
 * <li> {@link #executeServiceRequest()} retrieves the current version of a specific link preferences.</li>
 * </ul>
 */
public class RetrieveLinkPreferencesRequestJAF extends OrdinaryServiceRequest<LinkPreferencesParams> {
	
	private static final long serialVersionUID = 8170195238261499565L;

	/**
	 * Shared by the static helpers; each debug helper checks isDebugEnabled before building its
	 * message, so message text is only built when debug logging is on.
	 */
	static Log logger = LogFactory.getLog(RetrieveLinkPreferencesRequestJAF.class);

	public RetrieveLinkPreferencesRequestJAF(LinkPreferencesParams params) {
		super(params);
	}

	/**
	 * Gets a link preferences resource from the JAF storage service, or queries
	 * the link preferences of the resource context.
	 */
	public IServiceResponse executeServiceRequest() {
		String uri = params.getURI();
		String resourceContext = params.getProjectContext();
		// A URI ending in "/linkPreferences" addresses the collection, not one resource, so it is
		// cleared and the request takes the query path. For example ".../linkPreferences" is
		// queried, while ".../linkPreferences/abc" is retrieved directly.
		if (uri != null && uri.endsWith("/linkPreferences")) {
			uri = null;
		}
		if (uri == null && resourceContext == null) {
			throw new IllegalArgumentException("Either a specific link preferences URI or a resourceContext parameter is required");
		}
		
		debugRetrievingLinkPref(uri);
		
		try {
			
			IServiceResponse sr = null;
			if (uri == null) {
				// The cache is keyed first by configuration URI and then by artifact type, or by
				// project context when no type is given. If loading fails with an
				// ExecutionException the cache returns null, and this method then returns null as
				// well.
				sr = LinkPreferencesQueryCache.get(params); 
			} else {
				StorageParams cp = (StorageParams) params.init(new StorageParams()).setURI(uri);
				cp.setConceptUri(uri);
				// Resolves the concept URI to a version URI; when no version is found, the concept
				// URI itself is read.
				String versionUri = VersionUtils.getVersion(this, cp);
				if (versionUri == null) {
					versionUri = uri;
				}
				StorageParams storageParams = (StorageParams) params.init(new StorageParams());
				storageParams.setURI(versionUri);
				// Storage is addressed by the version URI, and the concept URI is passed alongside
				// it.
				storageParams.setConceptUri(uri);
				sr = IStorageService.RETRIEVE.create(storageParams).execute();
				debugRetrievedLinkPref(uri);
			}
			return sr;
		} catch (RRSException ex) {
			errorRetrievingLinkPref(uri, ex);
			// Throwables.propagate rethrows the exception unchanged if it is unchecked, and
			// otherwise wraps it in a RuntimeException.
			throw Throwables.propagate(ex);
		} 
	}
	
	@Override
	protected boolean hasRequestSequence() {
		return false;
	}
	
	
	
	/**
	 * Static so the cache loader can run it without a request instance; every value it uses comes
	 * from the parameters passed in.
	 */
	public static IServiceResponse queryLinkPreferences(final LinkPreferencesParams params) {
		IServiceResponse sr = null;
		String resourceContext = params.getProjectContext();
		String artifactType =params.getArtifactType();
		QueryParams queryParams = (QueryParams) params.init(new QueryParams());
		
		debugSetQueryContext(resourceContext);
		
		// With a null artifact type no type filter is added, so the query returns every link
		// preferences resource in the context.
		String sparql = queryLinkPreferencesContentForArtifactType(artifactType);
		
		debugGeneratedSparql(sparql);
		
		//Execute the query using the SPARQL API, and build the service response
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		// The resource context is handed to the query service as the "context" request parameter,
		// which scopes the SPARQL query.
		paramMap.put("context", new String[] { resourceContext } );
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql, params.as(RestParams.class), queryParams, paramMap, true, true);
		sr = buildGetResponse(queryResults, resourceContext);
		
		
		debugExecutedSparql(queryResults);
		return sr;
	}
	


	/**
	 * Jena's createResource returns the same node for the same URI, so rows that repeat a URI add
	 * to one resource. For example, two rows for X with subjectOf A and B give X both
	 * canBeSubjectOf A and canBeSubjectOf B.
	 */
	private static IServiceResponse buildGetResponse(QueryResults queryResults, String resourceContext) {
		Model responseModel = RRMModel.initialiseRRMModel(new XmlNamespaces[] { XmlNamespaces.Html40, XmlNamespaces.Xsd, XmlNamespaces.Jfs, XmlNamespaces.DcTerms, 
				XmlNamespaces.Dc, XmlNamespaces.RRS30, XmlNamespaces.Rdf, XmlNamespaces.OWL });
		
		
		for (Result result : queryResults.getResults()) {
			
			// uri and artifactType are required patterns in the query, so these bindings are read
			// without null checks; the later three are OPTIONAL and are checked.
			String resource = result.getBindingByName("uri").getUri();
			String artifactType = result.getBindingByName("artifactType").getUri();
			
			// LinkPrefs instance
			Resource linkPrefResource = responseModel.createResource(resource, RRMLinkPreferences.LinkPreferences);
			linkPrefResource.addProperty(RRMLinkPreferences.artifactType, responseModel.createResource(artifactType));
			
			// Optional subjectOf
			Binding binding = result.getBindingByName("subjectOf");
			if (binding != null) {
				linkPrefResource.addProperty(RRMLinkPreferences.canBeSubjectOf, responseModel.createResource(binding.getUri()));
			}
			
			// optional objectOf
			binding = result.getBindingByName("objectOf");
			if (binding != null) {
				linkPrefResource.addProperty(RRMLinkPreferences.canBeObjectOf, responseModel.createResource(binding.getUri()));
			}
			
			// Optional Component
			binding = result.getBindingByName("component");
			String componentURI = null;
			if(binding != null)
				componentURI = binding.getUri();
			// A missing component is passed to OriginalComponentCache with the context so it can
			// be mapped to a component; if the result is still null, no component property is
			// added and a warning is logged.
			componentURI = OriginalComponentCache.convertNullToOriginalComponent(componentURI, resourceContext);
			if (componentURI != null) {
				linkPrefResource.addProperty(OslcConfig.component, responseModel.createResource(componentURI));
			} else {
				logger.warn("LinkPrefsRetrieval: No component found for artifact "+resource+" in rc "+resourceContext);
			}	
		}
		
		ServiceResponse sr = new ServiceResponse();
		sr.setContentType(HttpContentTypes.RdfXml.getMimeType());
		sr.setModel(responseModel);
		return sr;
	}
	
	
	

	/**
	 * The artifact type is placed inside angle brackets as an IRI, so it is escaped first; the
	 * remaining patterns are the same for every query.
	 */
	private static String queryLinkPreferencesContentForArtifactType(String artifactType) {
		StringBuffer queryString = new StringBuffer();
		queryString.append("PREFIX rdf:  <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n")
			.append("PREFIX rm:   <http://www.ibm.com/xmlns/rdm/rdf/>\n")
			.append("PREFIX dc:   <http://purl.org/dc/terms/>\n")
			.append("PREFIX oslc: <" + OslcConfig.NS + ">\n")
			.append("SELECT ?uri ?artifactType ?subjectOf ?objectOf ?component \n")
			.append("WHERE { \n");
		if ( artifactType != null ) {
			queryString.append("?uri rm:artifactType <").append(escapeIri(artifactType)).append("> .\n");
		}
			
		queryString.append("?uri rdf:type rm:LinkPreferences .\n")
		.append("?uri rm:artifactType ?artifactType .\n")
		.append("OPTIONAL {\n")
		.append("?uri rm:canBeSubjectOf ?subjectOf .\n")
		.append("}\n")
		.append("OPTIONAL {\n")
		.append("?uri rm:canBeObjectOf ?objectOf .\n")
		.append("}\n");
		queryString
		.append("OPTIONAL {\n")
		.append("?uri oslc:component ?component .\n")
		.append("}\n");
		
			
		queryString.append("}");
		
		return queryString.toString();
	}
	
	/**
	 * Percent-encodes the characters that are not allowed inside a SPARQL IRI reference,
	 * so that the value cannot break out of the surrounding angle brackets.
	 */
	private static String escapeIri(String iri) {
		StringBuilder escaped = new StringBuilder();
		for (char c : iri.toCharArray()) {
			// Only characters at or below 0x20 and the listed ASCII characters are encoded, so two
			// hex digits always fit. For example, a space becomes %20 and '>' becomes %3E, while
			// all other characters pass through unchanged.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				escaped.append('%').append(String.format("%02X", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	
	
	
	private static void debugSetQueryContext(String resourceContext) {
		if(logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			
			msg.append("[PROCESS PARAMETERS] Setting Query context=<").append(resourceContext).append(">");
			
			logger.debug(msg);
		}
	}
	
	
	private static void debugRetrievedLinkPref(String uri) {
		if(logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			
			msg.append("[RETRIEVED LINK PREFERENCE RESOURCE] Url = <").append(uri).append(">");
			
			logger.debug(msg.toString());
		}
	}
	
	
	private static void errorRetrievingLinkPref(String uri, RRSException ex) {
		// Failures are written only at debug level; the exception itself is still rethrown by the
		// caller.
		if(logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			
			msg.append("[ERROR RETRIEVING LINK PREFERENCE RESOURCE] Url = <").append(uri)
			.append(">, Error=").append(ex.getMessage());
			
			logger.debug(msg.toString());
		}
	}
	
	

	private static void debugRetrievingLinkPref(String uri) {
		if(logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			
			msg.append("[RETRIEVING LINK PREFERENCE RESOURCE] params.getURI() = <")
				.append(uri).append(">");
			
			logger.debug(msg.toString());
		}
	}
	
	private static void debugGeneratedSparql(String sparql) {
		if(logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			
			msg.append("[PROCESS PARAMETERS] Built SPARQL Query to retrieve Aggregate Link Preferences :\n");
			msg.append("[\n").append(sparql).append("]\n Running query ..");
			
			logger.debug(msg);
		}
	}
	
	
	private static void debugExecutedSparql(QueryResults queryResults) {
		if(logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			
			// The result count is read from the same QueryResults that buildGetResponse has
			// already walked.
			msg.append("[RUN SPARQL] Executed SPARQL Query, ")
				.append(queryResults.getResults().size()).append(" Result(s).");
			
			logger.debug(msg);
		}
	}
	
	
}
