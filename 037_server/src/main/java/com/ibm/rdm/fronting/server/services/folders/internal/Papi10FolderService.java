/*
 * Answers GET and PUT requests for folders and the resources they contain. GET picks one of five
 * branches from the request path suffix and the oslc.where and oslc.properties query values. Each
 * branch reads the folder's stored copy through the HTTP client wrapper, builds an RDF/XML reply
 * with Jena, and copies headers and status from the storage response. Sub-folders are found by
 * SPARQL queries on parent links. PUT compares the stored member list with the rdfs:member list in
 * the body, then sets the parent of each added or removed member.
 */
package com.ibm.rdm.fronting.server.services.folders.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.Papi10FolderQueryResultResource;
import com.ibm.rdm.fronting.server.common.discovery.Papi10FolderResource;
import com.ibm.rdm.fronting.server.common.jena.core.OslcRmV20;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.jena.core.RmPublicV10;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IContainedResourcesService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.HTTP;

/**
 * Every request this service handles goes through a license check, because requiresLicenseCheck
 * returns true.
 */
@SuppressWarnings("deprecation")
public class Papi10FolderService extends InternalDomainServiceBase {
	private static Log logger = LogFactory.getLog(Papi10FolderService.class);
	static public Log getLogger() {
		return logger;
	}
	private static final String EMPTY_URL = "";
	/**
	 * Path suffix that marks a contained-resources request. The folder URI is the request URI with
	 * the last occurrence of this suffix cut off.
	 */
	private static final String CONTAINED_RESOURCES_SEGMENT = "/containedResources";
	private static final String FOLDERS_SEGMENT = "/folders";
	/**
	 * Predicates in the stored contained-resources document. Objects of the first are artifact
	 * members, and objects of the next one are sub-folder members.
	 */
	private static final String CONTAINED_RESOURCE_PROPERTY_URI = "http://com.ibm.rdm/navigation#containedResource";
	private static final String CONTAINED_FOLDER_PROPERTY_URI = "http://com.ibm.rdm/navigation#containedFolder";
	private static final String OSLC_PROPERTIES = "oslc.properties";
	/**
	 * Tested with contains, so any oslc.where text holding this string counts as a resource-type
	 * filter, whatever type follows.
	 */
	private static final String OSLC_QUERY_WHERE_RESOURCE_TYPE = "oslc.where=oslc:resourceType";
	private static final String OSLC_QUERY_WHERE_PARENT = "public_rm:parent=";
	/**
	 * The oslc.properties value must equal this string exactly for sub-folder titles and
	 * descriptions to be added.
	 */
	private static final String MEMBER_WITH_TYPE_DESC_PROPS = "rdfs:member{dcterms:title,dcterms:description}";


	/**
	 * The same service kind is reported whatever the request URI is.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Folders;
	}

	/**
	 * The branches are tested in order and the first match wins. If none matches, for example a
	 * path ending in FOLDERS_SEGMENT with no parent filter, this method sets no entity and no
	 * status.
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
		String fullRequestUri = RequestUtils.getRequestURI(context.getRequest());
		// The decoded copy is used only as the URL of the folder-query result in the parent-filter
		// branch.
		String fullRequestUriDecoded = URLDecoder.decode(fullRequestUri,CharSet.Utf8.getJavaNioCanonicalForm());
		String baseRequestURI = RequestUtils.getBaseUri(context, false);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		// These parsed parameters are read only by the sub-folder branch, to decide whether titles
		// and descriptions are added.
		Map<String,String> queryParams = RequestUtils.buildQueryParamsMap(fullRequestUri);
		
		URI requestURI = URI.create(fullRequestUri);
		// getQuery returns the decoded query, or null when there is none; extractOslcParameter
		// turns null into an empty value.
		String queryString = requestURI.getQuery();

		// The value keeps the parameter name. For the query
		// "oslc.where=oslc:resourceType=<X>&oslc.properties=p" this gives
		// "oslc.where=oslc:resourceType=<X>", and the properties value is "oslc.properties=p".
		String oslcWhereParam = extractOslcParameter(queryString, "oslc.where");
		String oslcPropertiesParam = extractOslcParameter(queryString, OSLC_PROPERTIES);

		// With no OSLC parameters and no contained-resources suffix, the request is for the
		// folder's own description.
		if( (oslcPropertiesParam.length() == 0) && (oslcWhereParam.length() == 0) && !baseRequestURI.endsWith(CONTAINED_RESOURCES_SEGMENT)) {
			getFolderResource(context, baseRequestURI, httpClient);
			
		} else if (baseRequestURI.endsWith(CONTAINED_RESOURCES_SEGMENT) && oslcWhereParam.contains(OSLC_QUERY_WHERE_RESOURCE_TYPE) && 
				(oslcWhereParam.endsWith("<"+RmPublicV10.FolderClass.getURI()+">")) ) {
			getContainedSubFolders(context, baseRequestURI, queryParams, httpClient);
			
		} else if (baseRequestURI.endsWith(CONTAINED_RESOURCES_SEGMENT) && oslcWhereParam.contains(OSLC_QUERY_WHERE_RESOURCE_TYPE) && 
				(oslcWhereParam.endsWith("<"+OslcRmV20.RequirementClass.getURI()+">")) ) {
			// A requirement-type filter returns artifact members only and leaves sub-folders out.
			getContainedArtifacts(context, true, false);
			
		} else if(baseRequestURI.endsWith(CONTAINED_RESOURCES_SEGMENT) && !oslcWhereParam.contains(OSLC_QUERY_WHERE_RESOURCE_TYPE)) {
			// A contained-resources request with no resource-type filter returns both artifacts
			// and sub-folders as members.
			getContainedArtifacts(context, true, true);
			
		} else if(baseRequestURI.endsWith(FOLDERS_SEGMENT) && oslcWhereParam.contains(OSLC_QUERY_WHERE_PARENT)) {
			String[] whereSplit = oslcWhereParam.split("=");
			String parentUrl = whereSplit[2];
			List<Result> results = getChildFolderInfoByParent(context, parentUrl);
			List<String> childUrls = new ArrayList<String>();
			
			for (Result result : results) {
				Binding uriBinding = result.getBindingByName("uri");
				String childUri = null;
				if (uriBinding != null) {
					childUri = uriBinding.getUri();
				}
				// A result without a uri binding still adds an entry to the list, as null.
				childUrls.add(childUri);
			}
			
			// Each child folder is fetched from storage in turn and wrapped in a single
			// query-result document.
			getFolderResources(context, fullRequestUriDecoded, childUrls, httpClient);
			
		}
	}

	/**
	 * Runs a SPARQL query for folders whose navigation parent is parentUrl. Only folders that have
	 * a dc:title match, because the title pattern is required. Each result carries uri and title
	 * bindings, in the order the query service returns them.
	 */
	public List<Result> getChildFolderInfoByParent(IInternalHttpServiceExecutionContext context, String parentUrl)
			throws IOException {

		/* Build subfolders query */
		StringBuilder childFolderQuery = new StringBuilder();
		childFolderQuery.append(String.format("PREFIX rdf: <%s>\n",XmlNamespaces.Rdf.getURL()));
		childFolderQuery.append(String.format("PREFIX ns: <%s>\n",XmlNamespaces.RRMNavigation.getURL()));
		childFolderQuery.append(String.format("PREFIX dc: <%s>\n",XmlNamespaces.DcTerms.getURL()));
		childFolderQuery.append("\n");
		childFolderQuery.append("SELECT ?uri ?title\n");
		childFolderQuery.append("WHERE { \n");
		// The parent IRI is escaped so that a space or '>' in it cannot end the IRI reference
		// early and change the query.
		childFolderQuery.append(String.format("\t?uri ns:parent <%s> .\n", escapeIriForSparql(parentUrl)));
		childFolderQuery.append(String.format("\t?uri rdf:type <%sfolder> .\n", XmlNamespaces.RRMNavigation.getURL()));
		childFolderQuery.append("\t?uri dc:title ?title .\n");
		childFolderQuery.append("}");

		QueryResults queryResults = QueryServiceUtil.querySparql(childFolderQuery.toString(), context, true);
		return queryResults.getResults();
	}

	// Percent-encodes characters that are not allowed inside a SPARQL IRI reference
	private static String escapeIriForSparql(String iri) {
		if (iri == null) {
			return null;
		}
		// Example: "a b>c" becomes "a%20b%3Ec". Control characters, space and the listed
		// characters are encoded; every other character, including non-ASCII, is kept as is.
		StringBuilder escaped = new StringBuilder(iri.length());
		for (int i = 0; i < iri.length(); i++) {
			char c = iri.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				// Every encoded character is at or below 0x7F, so %02X always writes exactly two
				// uppercase hex digits.
				escaped.append(String.format("%%%02X", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}


	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doHeadInternal(context);
	}

	/**
	 * Steps must run in this order: derive the folder and storage URIs, set the owning context,
	 * read the stored members, read the proposed members, compare the two lists, update parents,
	 * then HEAD the storage copy for the reply.
	 */
	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		String baseRequestURI = RequestUtils.getBaseUriWithPlaceholder(context);
        // Example: ".../folders/F1/containedResources" gives ".../folders/F1". If the suffix is
        // absent, lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        String folderUri = baseRequestURI.substring(0,baseRequestURI.lastIndexOf(CONTAINED_RESOURCES_SEGMENT));
        String storageUri = context.getService(IContainedResourcesService.class).getContainedResourcesStorageLocation(folderUri);

        //Initialise owning context in request
        String contextUrl = intialiseResourceContextFromFolderDescribe(context, folderUri);
		
        //Build internal GET for JFS call
        IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		OAuthAccessToken token = internalExecutionService.getAccessTokenFromRequest(context.getRequest());
		String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("net.galbenia.jfs.owning-context", contextUrl);
		// The internal GET context carries the caller's token, correlation id and owning context.
		// It is used both for the storage read and for every parent update below.
		IInternalHttpServiceExecutionContext internalContext = internalExecutionService.createCommandContextForGet(token, null, storageUri, headers, correlationId);

		//Retrieve the stored contained resources of the folder to find the existing member set
		HttpResponse jfsResponse = httpClient.getResource(storageUri, internalContext.getRequest());
		
		// Any status other than 200 from storage is reported to the caller as not-found.
		if (jfsResponse.getStatusLine().getStatusCode() != 200) {
			throw RRSException.newNotFoundException("Couldn't find the Resource Container.");
		}
				
		Model containedResourcesModel = RRS30.createModel();
		List<String> existingMemberUrls = new ArrayList<String>();
		List<String> proposedMemberUrls = new ArrayList<String>();
		
		try {
			//Read the stored folder and collect its current members
			InputStream content = jfsResponse.getEntity().getContent();
			// The folder URI is the base for resolving relative URIs in the stored document.
			containedResourcesModel.read(content, folderUri);

			// Artifact members and sub-folder members go into one list, so both kinds can be added
			// or removed by a PUT. Duplicates are kept.
			addExistingContainedMemberPropertiesToList(containedResourcesModel, existingMemberUrls, CONTAINED_RESOURCE_PROPERTY_URI);
			addExistingContainedMemberPropertiesToList(containedResourcesModel, existingMemberUrls, CONTAINED_FOLDER_PROPERTY_URI);
			
		} finally {
			// The response is released here, before the variable is reused for the HEAD call at
			// the end.
			httpClient.finalizeResponse(jfsResponse);
		}
		
		//Look at incoming PUT data and initialise a list to contain desired folder members for this folder
		if (!(context.getRequest() instanceof HttpEntityEnclosingRequest)) {
			throw RRSException.newMethodForbiddenException("");
		}
		
		HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) context.getRequest();
        Model proposedModel = RmPublicV10.initialiseRRMModel();
		// The body is parsed with the contained-resources URI as its base, so relative member URIs
		// resolve against that URI.
		proposedModel.read(entityRequest.getEntity().getContent(),baseRequestURI);

		//Build list of proposedMemberUrls
		StmtIterator proposedContainedResourceMembers =  proposedModel.listStatements(null, RDFS.member, (RDFNode)null);
		while (proposedContainedResourceMembers.hasNext()) {
			Statement memberProp = proposedContainedResourceMembers.nextStatement();
			// Each rdfs:member object, from any subject, must be a resource, since getResource
			// fails on a literal. A blank node adds a null URI.
			proposedMemberUrls.add(memberProp.getResource().getURI());
		}
		
		//Ensure the request carries an entity
		if (!(context.getRequest() instanceof HttpEntityEnclosingRequest)) {
			throw RRSException.newBadRequestException("No entity");
		}

		List<String> addedUris = new ArrayList<String>();
		List<String> removedUris = new ArrayList<String>();
		//Check against each other
		for (String memberUrlInProposedContainer : proposedMemberUrls) {
			if (!existingMemberUrls.contains(memberUrlInProposedContainer)) {
				addedUris.add(memberUrlInProposedContainer);
			}
		}
		for (String memberUrlInExistingContainer : existingMemberUrls) {
			if (!proposedMemberUrls.contains(memberUrlInExistingContainer)) {
				removedUris.add(memberUrlInExistingContainer);
			}
		}
		
		//Update PARENT property of additions/subtractions
		ProjectContext projectContext = new ProjectContext(context.getRequest());
		for (String addedMemberUri : addedUris) {//Members added to the folder get this folder as their parent
			// Members added to the folder take the folder URI as their parent.
			BookmarkUtil.updateParent(addedMemberUri, folderUri, internalContext, projectContext);
		}
		// The root folder is looked up in the project context found from the folder's describe
		// data.
		String rootFolder = context.getService(IFolderHelper.class).getRootFolder(contextUrl, context);// Get the root folder
		for (String removedMemberUri : removedUris) {// Members removed from the folder are moved to the root folder
			BookmarkUtil.updateParent(removedMemberUri, rootFolder, internalContext, projectContext);
		}
		
		
		//Return the headers of the stored container
		try {
			// The HEAD runs after all parent updates, so the reply carries the stored container's
			// current headers and status.
			jfsResponse = httpClient.headResource(storageUri, internalContext.getRequest());
			HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, baseRequestURI);
			context.getResponse().setStatusLine(jfsResponse.getStatusLine());
		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}
	
	/**
	 * Reads the folder's describe data, takes its resourceContext value, adds it as the
	 * owning-context header on the incoming request, and initialises the owning context from it.
	 * Each call adds another header, so a multi-folder GET adds one per folder.
	 */
	private String intialiseResourceContextFromFolderDescribe(IInternalHttpServiceExecutionContext context, String folderUri) throws IOException {
		Map<String,String> folderDescribe = QueryServiceUtil.describe(folderUri, context);
		String contextUrl  = folderDescribe.get("resourceContext");
        context.getRequest().addHeader("net.galbenia.jfs.owning-context", contextUrl);
        context.initializeOwningContext();
        
        return contextUrl;
	}

	/**
	 * Adds the object URI of every statement with the given predicate, whatever its subject, to
	 * the list. The last parameter is that predicate's URI.
	 */
	private void addExistingContainedMemberPropertiesToList(Model containedResourcesModel, List<String> existingMemberUrls, String CONTAINED_RESOURCE_URL) {
		Property internalContainedResourceProperty = containedResourcesModel.createProperty(CONTAINED_RESOURCE_URL);
		StmtIterator existingContainedResourceMembers =  containedResourcesModel.listStatements(null, internalContainedResourceProperty, (RDFNode)null);
		while (existingContainedResourceMembers.hasNext()) {
			Statement containedResourceProp = existingContainedResourceMembers.nextStatement();
			existingMemberUrls.add(containedResourceProp.getResource().getURI());
		}
	}
	
	/**
	 * Returns the text from the first occurrence of paramName up to, but not including, the next
	 * '&'. The name can match anywhere in the query: "a=1&oslc.where=x&b=2" gives "oslc.where=x".
	 */
	private String extractOslcParameter(String queryString, String paramName) {
		String param = EMPTY_URL;
		if (queryString == null) {
			return param;
		}
		
		int paramIndex = queryString.indexOf(paramName);
		if (paramIndex >= 0) {
			param = queryString.substring(paramIndex);
			if (param.contains("&")) {
				param = param.substring(0, param.indexOf("&"));
			}
		}
		return param;
	}



	private void getFolderResource(IInternalHttpServiceExecutionContext context, String baseRequestURI,
			IHttpClientWrapperService httpClient) throws Exception {

		String storageUri = getStorageLocation(context, baseRequestURI);

		HttpResponse jfsResponse = httpClient.getResource(storageUri, context.getRequest());

		// The helper releases the storage response, so only its status line and headers are read
		// after this call.
		Papi10FolderResource folder = getSingleFolderResourceFromJFS(context, baseRequestURI, httpClient, jfsResponse);

		String content = folder.getRdfXmlString();

		BasicHttpEntity outEntity = new BasicHttpEntity();
		context.getResponse().setEntity(outEntity);
		// The RDF/XML text is sent as UTF-8 bytes.
		outEntity.setContent(new ByteArrayInputStream(content.getBytes(CharSet.Utf8.getJavaNioCanonicalForm())));

        HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, baseRequestURI);
        context.getResponse().setStatusLine(jfsResponse.getStatusLine());
	}

	/**
	 * Children are fetched one after another. A non-200 for any child throws from the helper and
	 * stops the whole query. Otherwise the reply is always RDF/XML with status 200, whatever the
	 * storage statuses were, and an empty list gives a result with no folders.
	 */
	private void getFolderResources(IInternalHttpServiceExecutionContext context, String folderQueryUrl, List<String> folderURIs,
			IHttpClientWrapperService httpClient) throws Exception {

		List<Papi10FolderResource> folders = new ArrayList<Papi10FolderResource>();

		for (String folderUri : folderURIs) {

			String storageUri = getStorageLocation(context, folderUri);

			HttpResponse jfsResponse = httpClient.getResource(storageUri, context.getRequest());

			Papi10FolderResource folder = getSingleFolderResourceFromJFS(context, folderUri, httpClient, jfsResponse);
			folders.add(folder);
		}

		// The decoded request URL is the identity of the query-result document.
		Papi10FolderQueryResultResource foldersQueryResult = new Papi10FolderQueryResultResource(folderQueryUrl, folders);
		String content = foldersQueryResult.getRdfXmlString();

		BasicHttpEntity outEntity = new BasicHttpEntity();
		context.getResponse().setEntity(outEntity);
		outEntity.setContent(new ByteArrayInputStream(content.getBytes(CharSet.Utf8.getJavaNioCanonicalForm())));

		context.getResponse().removeHeaders(HTTP.CONTENT_TYPE);
		context.getResponse().addHeader(HTTP.CONTENT_TYPE, HttpContentTypes.RdfXml.getMimeType());

		context.getResponse().setStatusLine(new BasicStatusLine(context.getResponse().getProtocolVersion(), HttpStatus.SC_OK, "OK"));
	}

	/**
	 * Checks for a 200 status, then builds the folder resource from the stored RDF. The
	 * contained-resources URI is the folder URI plus the suffix, and the service provider URL
	 * comes from the folder's resource context. The storage response is released even when an
	 * exception is thrown.
	 */
	private Papi10FolderResource getSingleFolderResourceFromJFS(IInternalHttpServiceExecutionContext context, String baseRequestURI,
			IHttpClientWrapperService httpClient, HttpResponse jfsResponse) throws Exception {
		Papi10FolderResource folder = null;
		try {
			if (HttpStatus.SC_OK != jfsResponse.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(jfsResponse);
			}

			//Create folder resource
			folder = new Papi10FolderResource();
			folder.setcontainedResourcesUri(baseRequestURI + CONTAINED_RESOURCES_SEGMENT);

			String resourceContextUrl = intialiseResourceContextFromFolderDescribe(context, baseRequestURI);
			String serviceProviderUrl = OSLCUtil.getProjectServiceDescriptorUrl(resourceContextUrl);
			folder.setServiceProviderUrl(serviceProviderUrl);

			//Read the stored folder model
			InputStream contentStream = jfsResponse.getEntity().getContent();
			Model folderModel = RRS30.createModel();
			folderModel.read(contentStream, baseRequestURI);  //Needs BaseURI
			// getResource returns a resource even if the model has no statements about it. Then
			// neither property test passes, and the title and description stay unset.
			Resource folderResource = folderModel.getResource(baseRequestURI);

			folder.setAboutUri(baseRequestURI);

			//Set Title
			if (folderResource.hasProperty(DCTerms.title)) {
				// When a property has several values, only the single value getProperty returns is
				// used.
				String title = folderResource.getProperty(DCTerms.title).getString();
				folder.setTitle(title);
			}

			//Set Description
			if (folderResource.hasProperty(DCTerms.description)) {
				String description = folderResource.getProperty(DCTerms.description).getString();
				folder.setDescription(description);
			}
		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}
		return folder;
	}

	/**
	 * The folder's stored copy is fetched only to confirm it exists and to supply headers and
	 * status. The member list comes from the SPARQL query, not from the stored content.
	 */
	private void getContainedSubFolders(IInternalHttpServiceExecutionContext context, String baseRequestURI, Map<String,String> queryParams,
			IHttpClientWrapperService httpClient) throws Exception,
			UnexpectedResponseException, IOException {
		
		String folderUri = baseRequestURI.substring(0,baseRequestURI.lastIndexOf(CONTAINED_RESOURCES_SEGMENT));
		String storageUri = getStorageLocation(context, folderUri);

		HttpResponse jfsResponse = httpClient.getResource(storageUri, context.getRequest());
		try {
			// Fail if the folder's stored data could not be retrieved
			if (HttpStatus.SC_OK != jfsResponse.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(jfsResponse);
			}
	
			Model resultsModel = buildSubFoldersModelWithTitleDescProperties(context, folderUri, queryParams);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			resultsModel.write(bos, "RDF/XML-ABBREV", "");
	
			BasicHttpEntity outEntity = new BasicHttpEntity();
			context.getResponse().setEntity(outEntity);
			outEntity.setContent(new ByteArrayInputStream(bos.toByteArray()));
	
			HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, baseRequestURI);
	        // The content type copied from storage is replaced, because the body is generated here
	        // as RDF/XML.
	        context.getResponse().removeHeaders(HTTP.CONTENT_TYPE);
			context.getResponse().addHeader(HTTP.CONTENT_TYPE, HttpContentTypes.RdfXml.getMimeType());
	        
			context.getResponse().setStatusLine(jfsResponse.getStatusLine());
		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}
	}

	/**
	 * The two flags choose which stored predicates become rdfs:member entries of an RDF Bag. A
	 * non-200 from storage is passed through with its headers and status and no entity.
	 */
	private void getContainedArtifacts(IInternalHttpServiceExecutionContext context, boolean includeContainedArtifacts, boolean includeContainedFolders) throws Exception, IOException {
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		String baseRequestURI = RequestUtils.getBaseUriWithPlaceholder(context);
        String folderUri = baseRequestURI.substring(0,baseRequestURI.lastIndexOf(CONTAINED_RESOURCES_SEGMENT));
        String storageUri = context.getService(IContainedResourcesService.class).getContainedResourcesStorageLocation(folderUri);
		HttpResponse jfsResponse = httpClient.getResource(storageUri, context.getRequest());
		try {
			//Build Model isMemberOf <folderURL>/cr
	        if (jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	        	HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, baseRequestURI);
				context.getResponse().setStatusLine(jfsResponse.getStatusLine());
	        } else {
		        Model resourceContainer = OslcRmV20.initialiseRRMModel();
		        // The Bag's subject is rebuilt as the folder URI plus the suffix, which matches
		        // the contained-resources request URI.
		        Resource containerResource = resourceContainer.createResource(folderUri + CONTAINED_RESOURCES_SEGMENT);
		        containerResource.addProperty(RDF.type, RDF.Bag);
		        
		        //Add artifacts rdfs:member <artifact>
		        InputStream content = jfsResponse.getEntity().getContent();
				Model containedResourcesModel = RRS30.createModel();
				containedResourcesModel.read(content, folderUri);
				
				//Add the requested container properties (contained resources and/or contained folders) to the outgoing model
				if (includeContainedArtifacts) {
					// A Jena model holds each triple once, so a resource listed under both
					// predicates appears as a single member.
					addContainerPropertiesToOutgoingModel(resourceContainer, containerResource, containedResourcesModel, CONTAINED_RESOURCE_PROPERTY_URI);
				}
				if (includeContainedFolders) {
					addContainerPropertiesToOutgoingModel(resourceContainer, containerResource, containedResourcesModel, CONTAINED_FOLDER_PROPERTY_URI);
				}

				//Get as bytestream rdfxml/abbrev
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				resourceContainer.write(bos, "RDF/XML-ABBREV", "");

				//Return data from Papi
				BasicHttpEntity outEntity = new BasicHttpEntity();
				context.getResponse().setEntity(outEntity);
				outEntity.setContent(new ByteArrayInputStream(bos.toByteArray()));

				HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, baseRequestURI);
				context.getResponse().setStatusLine(jfsResponse.getStatusLine());
			}
		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}
	}

	/**
	 * Copies the object of every statement with the given predicate, whatever its subject, into
	 * the outgoing model as an rdfs:member of the container. Each object must be a resource.
	 */
	private void addContainerPropertiesToOutgoingModel(Model resourceContainer, Resource containerResource, Model containedResourcesModel, String containerPropertyUri) {
		Property containedResource = containedResourcesModel.createProperty(containerPropertyUri);
		StmtIterator containedResProps =  containedResourcesModel.listStatements(null, containedResource, (RDFNode)null);
		while (containedResProps.hasNext()) {
			Statement containedRes = containedResProps.nextStatement();
			String resourceUri = containedRes.getResource().getURI();
			containerResource.addProperty(RDFS.member, resourceContainer.createResource(resourceUri));
		}
	}
	
	/**
	 * Uses the same query as getChildFolderInfoByParent plus an optional description. Each result
	 * becomes an rdfs:member typed as a public folder. A result without a uri binding throws and
	 * no reply is built.
	 */
	protected Model buildSubFoldersModelWithTitleDescProperties(IInternalHttpServiceExecutionContext context, String folderURL,
			Map<String, String> queryParams) throws IOException, Exception {
		
		// Build subfolders query
		StringBuilder childFolderQuery = new StringBuilder();
		childFolderQuery.append(String.format("PREFIX rdf: <%s>\n",XmlNamespaces.Rdf.getURL()));
		childFolderQuery.append(String.format("PREFIX ns: <%s>\n",XmlNamespaces.RRMNavigation.getURL()));
		childFolderQuery.append(String.format("PREFIX dc: <%s>\n",XmlNamespaces.DcTerms.getURL()));
		childFolderQuery.append("\n");
		childFolderQuery.append("SELECT ?uri ?title ?description\n");
		childFolderQuery.append("WHERE { \n");
		childFolderQuery.append(String.format("\t?uri ns:parent <%s> .\n", escapeIriForSparql(folderURL)));
		childFolderQuery.append(String.format("\t?uri rdf:type <%sfolder> .\n", XmlNamespaces.RRMNavigation.getURL()));
		childFolderQuery.append("\t?uri dc:title ?title .\n");
		// This pattern is optional, so a sub-folder without a dc:description is still listed,
		// with no ?description binding.
		childFolderQuery.append("\tOPTIONAL { ?uri dc:description ?description . }\n");
		childFolderQuery.append("}");

		QueryResults queryResults = QueryServiceUtil.querySparql(childFolderQuery.toString(), context, true);
		List<Result> results = queryResults.getResults();
		
		//Using results, generate model with metadata and return to the caller
		Model subFoldersModel = RmPublicV10.initialiseRRMModel();
        Resource subFoldersResource = subFoldersModel.createResource(folderURL + CONTAINED_RESOURCES_SEGMENT);
        subFoldersResource.addProperty(RDF.type, RDF.Bag);
        
		for (Result result : results) {
			Binding uriBinding = result.getBindingByName("uri");
			String uri = null;
			String title = null;
			String desc = null;
			
			if (uriBinding != null) {
				uri = uriBinding.getUri();
			} else {
				throw new Exception("Expected a ?uri binding in the query results.");
			}
			
			//Create childFolderResource and add RDF:type of public_rm folder
			Resource memberResource = subFoldersModel.createResource(uri);
			subFoldersResource.addProperty(RDFS.member, memberResource);
			memberResource.addProperty(RDF.type, RmPublicV10.FolderClass); 
			
			//Add dct:title and dct:description properties if required
			if (queryParams.containsKey(OSLC_PROPERTIES) && queryParams.get(OSLC_PROPERTIES).equals(MEMBER_WITH_TYPE_DESC_PROPS)) {
				
				//Extract Title from binding
				Binding titleBinding = result.getBindingByName(DCTerms.title.getLocalName());
				if (titleBinding != null) {
					title = titleBinding.getLiteral().getContent();
					memberResource.addProperty(DCTerms.title, title);
				} 
				
				//Extract Description from binding
				Binding descBinding = result.getBindingByName(DCTerms.description.getLocalName());
				// A folder with no description has no description binding, because that query
				// pattern is optional, so the property is skipped.
				if (descBinding != null) {
					desc = descBinding.getLiteral().getContent();
					memberResource.addProperty(DCTerms.description, desc);
				} 
			}
		}
		
		return subFoldersModel;
		
	}
}
