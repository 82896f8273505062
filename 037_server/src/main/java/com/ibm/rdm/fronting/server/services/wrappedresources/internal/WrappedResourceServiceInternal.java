/*
 * Serves HTTP requests for uploaded binary resources and keeps, for each one, a separate RDF
 * wrapper resource that points at it. A POST stores the bytes through the base class, taken either
 * from a multipart upload or fetched from a sourceResourceUri. It then builds a wrapper holding
 * the binary's URI, a revision URI made from the binary's ETag and its MIME type, stores it, and
 * fires a ReqCreated event; when the wrapper cannot be stored the binary is deleted again. A PUT
 * replaces the bytes, finds the wrapper by query and rewrites its revision and MIME type before
 * firing ReqUpdated. The change-API POST wraps both stores in a JFS change that is committed or
 * rolled back, and a successful GET gets a Content-Disposition file name from the wrapper's title
 * or identifier.
 */
package com.ibm.rdm.fronting.server.services.wrappedresources.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.fronting.server.IServerHelper;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.MultiFetchQueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqCreated;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqUpdated;
import com.ibm.rdm.fronting.server.core.internal.CSRFCheck;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.multifetch.MultiFetchService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPostRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.requirements.internal.WrapperRequirementPutRequest;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.IUIDService;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.services.wrappedresources.WrappedResourceService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.SanitizingFileUploader;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.rmi.UnexpectedException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

/*
 * This RRCWebService EndPoint is to perform CRUD operations on Resources and return
 * either RDF/XML, text/plain or the corresponding wrapper .
 */
public class WrappedResourceServiceInternal extends InternalDomainServiceBase {

	/**
	 * Request parameter naming a remote URL whose content is fetched and stored in place of an
	 * uploaded file.
	 */
	private static final String URI_PARAM_SOURCE_RESOURCE_URI = "sourceResourceUri"; //$NON-NLS-1$

	/**
	 * Request parameter whose first value becomes the owning-context header before the binary is
	 * stored.
	 */
	private static final String URI_PARAM_RESOURCE_CONTEXT = "resourceContext"; //$NON-NLS-1$
	
	/**
	 * Body posted to a JFS change URL to make the change permanent; commitChange sends it through
	 * doChangeOperation.
	 */
	private static final byte[] JFS_CHANGE_STATE_COMMIT_BYTES = "COMMIT".getBytes(); //$NON-NLS-1$
	/**
	 * Body posted to a JFS change URL to discard the change; rollbackChange sends it through
	 * doChangeOperation.
	 */
	private static final byte[] JFS_CHANGE_STATE_ROLLBACK_BYTES = "ROLLBACK".getBytes(); //$NON-NLS-1$
	
	/**
	 * Request parameter that, when its value is "true" in any case, makes a multipart POST run as
	 * doPutInternal.
	 */
	private static final String URI_PARAM_IS_PUT = "PUT"; //$NON-NLS-1$

	/**
	 * Shared US-ASCII encoder used by isPureAscii to decide whether a name can go into a plain
	 * quoted filename header.
	 */
	static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
	/**
	 * True when every character of the string maps to US-ASCII; for example "report.pdf" passes,
	 * while a title with an accented letter fails.
	 */
	private boolean isPureAscii(String v) {
		return asciiEncoder.canEncode(v);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.fronting.server.core.internal.WebServiceInternalBase#getServiceInfo()
	 */
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// Returns the same service for every request URI, so the argument is not consulted.
		return RRCConstants.Service.WrappedResources;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase#requiresLicenseCheck()
	 */
	public boolean requiresLicenseCheck() {
		// Every request to this service is subject to the license check.
		return true;
	}
	
	/**
	 * The base class performs the actual GET; the file name header is added afterwards so it is
	 * set on the response the base produced.
	 */
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doGetInternal(context);
		// only do this for successful requests
		if(context.getResponse().getStatusLine().getStatusCode() == 200)
			retrieveAndSetCorrespondingResourceNameAsContentDisposition(context);	
	}

	/**
	 * Sets Content-Disposition so a browser saves the binary under a readable name. The wrapper
	 * pointing at the requested path is looked up in the project; an ASCII title is used directly,
	 * otherwise the identifier (plus any ASCII extension of the title) is used, and when nothing
	 * is found or an error occurs the last path segment is used.
	 */
	private void retrieveAndSetCorrespondingResourceNameAsContentDisposition(
			IInternalHttpServiceExecutionContext context) {
				
		String resourceName = null;
		// Only the path before any query string identifies the binary, since the wrapper stores
		// the bare URI.
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		String [] uriQuerySplit = requestURI.split("\\?");
		final String resourceUriPath = uriQuerySplit[0];
		
		// The flag is constant, so the lookup branch below always runs.
		boolean shouldRetrieveResourceName = true; // true - if we want to set corresponding resource name, false - if we want root resourceName
		if(shouldRetrieveResourceName) {
			try {	
				// The project is needed to restrict the wrapper search to the binary's owning
				// context; with no project the code falls through to the path-based name.
				String projectUrl = RequirementServiceInternal.getProjectFromContextElseFromTheResource(resourceUriPath, context);
				if(projectUrl != null) {
					// At most 512 results are requested; nextPage is an out-parameter the
					// multi-fetch call can fill with a continuation and is not read here.
					int limit = 512;
					String [] nextPage = new String[1];		
					// Builds a query matching wrappers whose wrappedResourceURI equals this path
					// and whose resourceContext is the project, using the RRS30 namespace prefix.
					String query = XmlNamespaces.RRS30.getPrefix() + ":" + //$NON-NLS-1$
										RRMWrapperResource.wrappedResourceURI.getLocalName() + "=<" + //$NON-NLS-1$
										resourceUriPath + "> and jazz:resourceContext=<"
										+ projectUrl +">"; //$NON-NLS-1$ //$NON-NLS-2$
											
					InputStream doPerformMultiFetch = MultiFetchService.domainService.doPerformMultiFetch(
									context, query, null, null, null,
									MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS.MAY, 
									MultiFetchUtil.MultiFetchSettings.MODE.EXTENDED, limit, nextPage);
					
					// The parser turns the multi-fetch stream into describe results keyed by
					// resource, from which attribute values are read by name.
					MultiFetchQueryResultsParser parser = new MultiFetchQueryResultsParser(doPerformMultiFetch, true);
					final Map<String,DescribeResult> describeResultMap = parser.getResults().getDescribeResultMap();				
					if(describeResultMap!=null){							
						// A title that is non-null, non-empty and pure ASCII skips the block below
						// and is used as the quoted filename at the end of the method.
						resourceName = getAttributeValueFromDescribe(describeResultMap, RRMType.WellKnownAttributeDefinition.Title.name());
					  
						// Null, empty or non-ASCII titles cannot be placed in a plain quoted
						// filename, so the identifier becomes the base of the name.
						if (resourceName == null || resourceName.length() == 0 || 
								!isPureAscii(resourceName)) {
							// use the identifier as the default file name
							String extensionToAdd = null;
							// Keeps the title's extension when it is ASCII; for example a
							// non-ASCII title ending in ".pdf" yields ".pdf", while a title with
							// no period yields none.
							if (resourceName != null) {
								int lastIndexOf = resourceName.lastIndexOf('.');
								if (lastIndexOf != -1) {
									String fileExtension = resourceName.substring(lastIndexOf);
									if (isPureAscii(fileExtension)) {
										extensionToAdd = fileExtension;
									}
								}
							}

							// The identifier is read from the same describe results and is the
							// fallback name for every branch below.
							String resourceId = getAttributeValueFromDescribe(describeResultMap, RRMType.WellKnownAttributeDefinition.Identifier.name());

							if (extensionToAdd != null)
								resourceName = resourceName + extensionToAdd ;

							// Exactly one of two headers is set below, and both paths return so
							// the default header at the end of the method is not also written.
							try {
								// A missing User-Agent header leads to the UTF-8 encoded form, the
								// same as a Firefox agent.
								Header userAgentHeader = context.getRequest().getFirstHeader("User-Agent");
								if (userAgentHeader != null) {
									String ua = userAgentHeader.getValue();
									if (!ua.contains("Firefox")) {
										/*
										 * Only deal with Mozilla for now. Behaviors differ from browser to browser,
										 * so other user agents fall back to the plain identifier file name.
										 */
										throw new UnsupportedEncodingException();
									}
								}
								// Try utf8 following Firefox's lead
								resourceName = resourceId + "- " + resourceName ;
								// URL-encoding in UTF-8 turns non-ASCII characters into percent
								// escapes so the name survives inside an extended filename*
								// parameter.
								resourceName = URLEncoder.encode(resourceName, CharSet.Utf8.getJavaCanonicalForm());
								// encode spaces with percent instead of +
								resourceName = resourceName.replace("+", "%20");
							} catch (UnsupportedEncodingException ex) {
								// Reached for non-Firefox agents (and if UTF-8 encoding were
								// unavailable): the plain identifier with the ASCII extension is
								// sent as a quoted filename; for example identifier "42" and
								// extension ".pdf" give filename="42.pdf".
								resourceName = resourceId;
								// If the resourceName has an extension, it lost a
								// period so lets add it back
								if (extensionToAdd != null)
									resourceName = resourceName + extensionToAdd ;
								context.getResponse().setHeader(
										"Content-Disposition",
										"attachment;filename=" + '"' + resourceName
												+ '"');
								return;
							}
			
							// Uses the extended filename* form with the UTF-8 charset label so the
							// percent-encoded name is decoded as UTF-8.
							context.getResponse().setHeader(
								"Content-Disposition",
								"attachment;filename*=UTF-8'" + resourceName);
							return;
						}	
					}
				}
			} catch (Exception e) {
				// Any failure of the lookup is printed and does not fail the GET; the default file
				// name below is still set.
				e.printStackTrace();
			}
		}	
		
		// Falls back to the last path segment; for example a path ending in
		// "/wrappedResources/abc123" gives "abc123", and a path with no slash is used whole.
		if(resourceName == null || resourceName.length() ==0) {
			resourceName = resourceUriPath.substring(resourceUriPath.lastIndexOf('/') + 1);
		}
					
		context.getResponse()
		.setHeader("Content-Disposition", "attachment;filename=" + '"' + resourceName + '"'); //$NON-NLS-1$ //$NON-NLS-2$		
	}
	
	/**
	 * Scans every non-node describe result in the map's iteration order and returns the value of
	 * the first entry whose name matches case-insensitively; returns null when no entry matches or
	 * the map is empty.
	 */
	public static String getAttributeValueFromDescribe(
			Map<String,DescribeResult> describeList,
			String attributeName) {
		
		for(String key : describeList.keySet()) {
			DescribeResult describeResult = describeList.get(key);
			// Node results are skipped, so only attribute entries of the described resource are
			// considered.
			if (!describeResult.isNode()){
				for(DescribeEntry reqDescEntry: describeResult.getDescribeEntryList()){
					String attrValName = reqDescEntry.getName();

					if (attrValName.equalsIgnoreCase(attributeName)){
						return reqDescEntry.getValue();
					}
				}
			}
		}
		return null;
	}

	
		
	/**
	 * Reads the URI the wrapper at the given location points to from its wrappedResourceURI
	 * property, or null when that property is missing.
	 */
	public static String getWrappedResourceURIFromModel(String wrapperResourceLocation, Model wrapperResourceModel) {
		
		Resource resource = wrapperResourceModel.getResource(wrapperResourceLocation);
		String wrappedResourceURI = null;
		if (resource != null && resource.hasProperty(RRMWrapperResource.wrappedResourceURI))
		{
			Statement prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
			// The property's object is taken as a resource, so its URI rather than a literal value
			// is returned.
			wrappedResourceURI = prop.getResource().getURI();
		}
		return wrappedResourceURI;		         
	}
	
	/**
	 * Parses a wrapper's RDF from a response stream into a fresh RRM model, with the location as
	 * base URI, then extracts the wrapped URI from it.
	 */
	public static String getWrappedResourceURIFromResponse(String wrapperResourceLocation,
            InputStream response) {
		Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
        BaseJenaServiceClient.readStreamIntoModel(wrapperResourceLocation, wrapperResourceModel, response);
        return getWrappedResourceURIFromModel(wrapperResourceLocation, wrapperResourceModel);
	}
	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase#doHeadInternal(com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext)
	 */
    @Override
    public void doHeadInternal(IInternalHttpServiceExecutionContext context)
            throws Exception {
        // A request for the service root answers 200 with an ETag from the current time in
        // milliseconds, so each HEAD returns a new tag and no resource is read.
        if (isServiceRequest(context.getRequest())){
            Header header = new BasicHeader( HttpHeaders.ETAG, String.valueOf(System.currentTimeMillis()));
            context.getResponse().addHeader(header);
            context.getResponse().setStatusCode(200);
        } else {
            super.doHeadInternal(context);
        }
    }
    
	/**
	 * Opens a JFS change by posting an empty text/plain body to the configured changes URL and
	 * returns the change URL from the Location header of a 201 response. Any other status, a
	 * missing Location header or an exception returns null, and the response is always finalized.
	 */
	protected static String beginChange(IInternalHttpServiceExecutionContext context) {
		String jfsChangeURL = null;
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsStorageResponse = null;
		
		try {
			
			// The user's request is passed along so the change is opened with that request's
			// credentials.
			jfsStorageResponse = httpClient.postResource(Config.getInstance().getJFSChangesUrl(), new byte[] {}, 0L, HttpContentTypes.TextPlain.getMimeType(), null, context.getRequest());
	
			if( HttpStatus.SC_CREATED == jfsStorageResponse.getStatusLine().getStatusCode()) {
				Header header = jfsStorageResponse.getFirstHeader(HttpHeaders.LOCATION);
	            if(header != null)
	            	jfsChangeURL = header.getValue();
			}
			
		}catch(Exception e ) {
			WrappedResourceService.logger.error(e );
		}finally {
			if(jfsStorageResponse != null){
				try {
					httpClient.finalizeResponse(jfsStorageResponse);
				} catch (Exception e) {
					WrappedResourceService.logger.error(e );
				}
			}
		}
		
		return jfsChangeURL;		
	}

	/**
	 * Fetches the content at sourceUri and stores it through the base POST, returning the content
	 * type used: the fetched response's Content-Type when present, otherwise the caller's, reduced
	 * to its bare MIME type. A non-200 fetch is thrown as UnexpectedResponseException; other
	 * failures are wrapped with the source URI in the message.
	 */
	private String postRetrievedSourceContents(IInternalHttpServiceExecutionContext context,			
			String sourceUri,
			String userMimeType) throws Exception {
		
		HttpResponse jfsResponse = null;

		// Rejects, as a bad request, sources whose scheme does not begin with http or ftp in any
		// case, paths containing "../" or "..\", and hosts that isInternalSource flags; a null
		// source skips the check.
		if (sourceUri != null && ((!sourceUri.toLowerCase().startsWith("http") && //$NON-NLS-1$
				  !sourceUri.toLowerCase().startsWith("https") && //$NON-NLS-1$
				  !sourceUri.toLowerCase().startsWith("ftp")) || //$NON-NLS-1$
				 sourceUri.contains("../") || sourceUri.contains("..\\") || isInternalSource(context, sourceUri))) { //$NON-NLS-1$  //$NON-NLS-2$
				throw RRSException.newBadRequestException(NLS.bind(ServerMessages.WrappedResourceServiceInternal_14, 
						sourceUri));
		}		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		String contentType = userMimeType;

		try {

			
			// The source is fetched with the user's request, so whatever the client wrapper copies
			// from it goes along to the remote host.
			jfsResponse = httpClient.getResource(
														sourceUri,
														context
																.getRequest());
			
			if (jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new UnexpectedResponseException(NLS.bind(ServerMessages.WrappedResourceServiceInternal_15, sourceUri,
						jfsResponse.getStatusLine()),
						jfsResponse);

			if (jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				// the accurate binary resource mime type is required by JFS
				// when constructing the Wrapper.
				Header contentTypeHeader = jfsResponse.getFirstHeader(HttpHeaders.CONTENT_TYPE);
				// JFS needs the real binary MIME type to build the wrapper, so the fetched type
				// replaces the caller's when the source reports one.
				if(contentTypeHeader != null)
					contentType = contentTypeHeader.getValue();  
				
				contentType = normalizeRequestContentTypeToMimeType(contentType);
				
				InputStream input = jfsResponse.getEntity().getContent();

				// The owning context from the resourceContext parameter must be set before the
				// base POST so the binary is stored in that context.
				setContextFromURI(context);

				super.doPostInternal(context, StreamUtil.toBytes(input),
						contentType);
			}
		} catch (Exception e) {
			// UnexpectedResponseException already carries the failing response, so it is rethrown
			// as is; everything else is wrapped with the source URI.
			if (e instanceof UnexpectedResponseException)
				throw e; // no need to wrap
			throw new UnexpectedException(NLS.bind(ServerMessages.WrappedResourceServiceInternal_17, 
					sourceUri),
					e);
		} finally {
			if(jfsResponse!=null){
				try {
					// The fetched response is finalized in every outcome, after its content has
					// been read into bytes.
					httpClient.finalizeResponse(jfsResponse);
				} catch (Exception e) {
					WrappedResourceService.logger.error(e );
				}
			}
		}
		
		return contentType;
	}

	/**
	 * True when the source's host has a loopback, link-local, site-local or wildcard address and the
	 * source is neither on this server's or the JTS's origin nor a friend's, so a source cannot make
	 * the server read from inside its own network with the user's request.
	 */
	private static boolean isInternalSource(IInternalHttpServiceExecutionContext context, String sourceUri) {
		// Both the JFS server URL and the front-side URL count as the server's own origins when
		// checking the source.
		IConfig config = context.getService(IConfig.class);
		FriendsConfig friends = FriendsConfig.getFriendsConfig();
		if (SecurityUtil.isSafeUrl(sourceUri, new String[] { config.getJFSServerURL(), config.getRDMFrontSideURL() })
				|| (friends != null && friends.getFriendMatchForOauthDomain(sourceUri) != null))
			return false;
		try {
			// Every address the host resolves to is checked, so one internal address among several
			// public ones is enough to reject the source.
			for (InetAddress address : InetAddress.getAllByName(new URI(sourceUri).getHost())) {
				if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isAnyLocalAddress())
					return true;
			}
		} catch (Exception e) {
			// an unknown host or a malformed URI is left to the fetch, which fails on it as before
		}
		return false;
	}

	/**
	 * Strips parameters after the first semicolon; for example "text/plain; charset=UTF-8" becomes
	 * "text/plain". Multipart form types, values with no semicolon and null are returned
	 * unchanged.
	 */
	private String normalizeRequestContentTypeToMimeType(String contentType) {
		String resultingContentType = contentType;
		if(contentType != null && !contentType.startsWith(HttpContentTypes.WWWMultipartForm.getMimeType()))
		{
			//content types can be of the format content type ; charset encoding, we need to extract the defined content type
			String [] headerValueSegments = contentType.split(";");
			if(headerValueSegments.length > 1 ) {
				String contentMimeType = headerValueSegments[0];
				resultingContentType = contentMimeType;
			}
		}
		return resultingContentType;
	}

	/**
	 * Copies the first resourceContext parameter value into the owning-context request header and
	 * reinitialises the context's owning context from it; a missing map, missing parameter or
	 * empty value leaves the request as it was.
	 */
	private void setContextFromURI(IInternalHttpServiceExecutionContext context) {
		// The request parameters are read from a map stored as an HTTP parameter under this key;
		// values are string arrays.
		Map<?,?> paramMap = (Map<?,?>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		if(paramMap!=null){
			String[] param = (String[])paramMap.get(URI_PARAM_RESOURCE_CONTEXT);
			String p = null;
			if(param != null && param.length > 0) {
				p = param[0];
				if(p!=null && p.length()>0){
					context.getRequest().addHeader("net.galbenia.jfs.owning-context", p);
					context.initializeOwningContext();
				}
			}
		}
	}
	
	/**
	 * Returns the first value of the named parameter, or null when the map, the parameter or its
	 * values are absent.
	 */
	private String getParam(Map<?,?> paramMap, String paramName){
		if(paramMap!=null){
			String[] param = (String[])paramMap.get(paramName);
			String p = null;
			if(param != null && param.length > 0) {
				p = param[0];
			}
			return p;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase#doPostInternal(com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext)
	 */
    @Override
    public void doPostInternal(IInternalHttpServiceExecutionContext context)
            throws Exception {
    	
		// Parameters come from the same attached map that setContextFromURI reads.
		Map<?,?> paramMap = (Map<?,?>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		
		// The owning context is set before anything else so the CSRF check and every later store
		// see it.
		setContextFromURI(context);
	
    	// A request that fails the CSRF check is logged with its request line and headers and
    	// rejected as a bad request before any content is stored.
    	if (!CSRFCheck.isCsrfSafe(context)) {
    		WrappedResourceService.logger.warn(NLS.bind(ServerMessages.CSRF_Vulnerability_Request_Log, new String[] {context.getRequest().getRequestLine().toString(), CSRFCheck.buildHeaderString(context.getRequest())}));
   			throw RRSException.newBadRequestException(ServerMessages.CSRF_Vulnerability);
       	}
    	
    	
    	/*
    	 * A multipart POST flagged as PUT updates an existing wrapped resource
    	 */
		String isMultiPartPut = getParam(paramMap, URI_PARAM_IS_PUT);
   		// With the flag set, the whole request is handled as an update, and nothing below runs.
   		if(isMultiPartPut!=null && "true".equalsIgnoreCase(isMultiPartPut)){
			doPutInternal(context);
			return;
		}
		
		String contentType = null;
		Header contentTypeHeader = context.getRequest().getFirstHeader(HttpHeaders.CONTENT_TYPE);
		if(contentTypeHeader != null)
			contentType = contentTypeHeader.getValue();
    	
    	String userMimeType = null;
    	
    	String responseMimeType = null; // content type of a response sent to a browser

		/*
		 * Retrieve contents from the source URL provided. If it is empty,
		 * continue with existing behavior. If there is error, fail. 
		 */
		String sourceUri = getParam(paramMap, URI_PARAM_SOURCE_RESOURCE_URI );
		
		// A non-empty sourceResourceUri takes precedence over any uploaded file; the fetched
		// content type then becomes the wrapper's MIME type.
		if(sourceUri!=null && sourceUri.length()>0){
			String retrievedContentType = postRetrievedSourceContents(context, sourceUri, contentType);
			if(retrievedContentType!=null){
				userMimeType = retrievedContentType;
			}
		} else {	// doesn't have source
	    	SanitizingFileUploader uploader = new SanitizingFileUploader();
	    	// The multipart body is parsed; only the first file part is stored, and when there is
	    	// none nothing is posted and the status check below sees whatever response is already
	    	// set.
	    	List<FileItem> parseRequest = uploader.parseDojoRequest((HttpEntityEnclosingRequest) context.getRequest());
	    	FileItem item = getFirstFile(parseRequest);
	    	
	    	if(item != null){
	    		userMimeType = normalizeRequestContentTypeToMimeType(item.getContentType());
	    		// An optional responseMimeType form field later replaces the Content-Type of the
	    		// response sent to the browser.
	    		responseMimeType = getResponseMimeType(parseRequest);
				byte[] bytes = StreamUtil.toBytes(item.getInputStream());		
		    	super.doPostInternal(context, bytes, userMimeType);
	    	}
		}
		
		// A wrapper is only built once the binary store answered 201, since its Location and ETag
		// are needed for the wrapper's links.
		if( HttpStatus.SC_CREATED == context.getResponse().getStatusLine().getStatusCode()) {
			
			
			Header locationHeader = context.getResponse().getFirstHeader(HttpHeaders.LOCATION);
			String requestURI = locationHeader.getValue();
            
            // The binary's ETag becomes the revision part of the wrapper's revision URI.
            String etag = getETagFromResponseHeader(context.getResponse());
            
            // The wrapper's MIME type is the file or source type when known, else the request's
            // own Content-Type.
            String wrappedResourceContentType = contentType;
            
            if(userMimeType != null)
            	wrappedResourceContentType = userMimeType;
            
            // The last argument is true whenever a file or source type was found, which makes the
            // wrapper body in the response carry absolute URIs.
            boolean wrapperCreated = createWrapperForBinaryResource(context, requestURI, etag, wrappedResourceContentType, (userMimeType != null));
            
            if (wrapperCreated) {
         	
            	ProjectContext projectContext = new ProjectContext(context.getRequest());
                String projectUrl = projectContext.getOwningContextUrl();
                if(responseMimeType != null){
                	// createWrapperForBinaryResource set the response type to RDF/XML; for a
                	// browser upload the requested type replaces it.
                	context.getResponse().removeHeader(context.getResponse().getFirstHeader(HttpHeaders.CONTENT_TYPE));
                	context.getResponse().addHeader(HttpHeaders.CONTENT_TYPE, responseMimeType);
                } 
                // Location is read again because creating the wrapper replaced the response
                // headers, so it now holds the wrapper's front-side URI rather than the binary's.
                Header resLocationHeader = context.getResponse().getFirstHeader(HttpHeaders.LOCATION);
                
                ReqCreated reqCreatedEvent = new ReqCreated(resLocationHeader.getValue(), projectUrl, false, context);            	
            	// The creation event is dispatched asynchronously, after the response has been
            	// fully prepared.
            	ChangeEventDispatcher.processAsyncEvent(reqCreatedEvent);
            }           
		}		
    }

    /**
     * Returns the value of the first form field named responseMimeType, or null when the form has
     * none.
     */
    private String getResponseMimeType(List<FileItem> parseRequest) {
    	for (FileItem fileItem : parseRequest) {
    		if(fileItem.isFormField() && "responseMimeType".equals(fileItem.getFieldName())){
    			return fileItem.getString();
    		}
		}
		
		return null;
	}

	/**
	 * Returns the first part that is a file rather than a form field, or null when the upload has
	 * no file.
	 */
	private FileItem getFirstFile(List<FileItem> parseRequest) {
    	for (FileItem fileItem : parseRequest) {
    		if(!fileItem.isFormField())
    			return fileItem;
		}
		
		return null;
	}
	
	/**
	 * True only when the migration header is present with the value "true" in any case; used to
	 * flag the creation event.
	 */
	private boolean isReqProMigrationRequest(
			IInternalHttpServiceExecutionContext context) {
		Header reqProMigrationRequest = context.getRequest().getFirstHeader("X-com-ibm-rdm-reqpro-migration-request");
		if(reqProMigrationRequest != null && reqProMigrationRequest.getValue().equalsIgnoreCase("true")) {
			return true;
		} 
		return false;
	}


	/**
	 * Builds the wrapper model for a stored binary and creates it through an internal Resources
	 * POST command. On 201 the client response is rewritten to describe the wrapper; otherwise the
	 * binary is deleted from JFS and UnexpectedResponseException is thrown, so a binary is not
	 * left without its wrapper.
	 */
	private boolean createWrapperForBinaryResource(IInternalHttpServiceExecutionContext context,
			String requestURI, String etag, String wrappedResourceContentType, boolean updateContentForPostWrappedResource) throws UnexpectedResponseException, Exception {
		
		boolean created = false;
		
		Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
        
        // create the RRM model
        Resource wrapperResource = wrapperResourceModel.createResource("", RRMRequirements.artifactType); //$NON-NLS-1$
        
        wrapperResource.addProperty(RRMWrapperResource.wrappedResourceURI,
                wrapperResourceModel.createResource(requestURI));
        
        // The revision URI pins the wrapper to this stored version; for example binary ".../abc"
        // with ETag 17 gives ".../abc?revision=17".
        wrapperResource.addProperty(RRMWrapperResource.wrappedResourceRevisionURI,
                wrapperResourceModel.createResource(requestURI + "?revision=" + etag)); //$NON-NLS-1$
        
        wrapperResource.addProperty(RRMWrapperResource.wrappedResourceMimeType,
                wrappedResourceContentType);
        // Add the two mandatory rrc properties "formatArtifactDef" and "jazz:title" 
        // and set the attribute values
        IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
		// Attribute definitions come from the type system of the project that owns the request, so
		// the wrapper uses that project's terms.
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(context.getJfsOwningContext());
		//projectArtifactFormatDef
	    Resource projectScopedArtifactFormatDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context);
	    Resource projectScopedArticatFormatsValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.WrapperResource, context);
		//projectAttributeTitle
	    Resource projectScopedTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context);
	    
	    //resource.hasAttrVal -> attributedef.formatArtifactDef (rrc:artifactFormat)
	    Resource hasAttrValResource = wrapperResourceModel.createResource();
	    // Each attribute value is a blank node linking an attribute definition to a value; the
	    // first records the wrapper artifact format.
	    wrapperResource.addProperty(RRMRequirements.hasAttrVal, hasAttrValResource);
        hasAttrValResource.addProperty(RRMRequirements.hasAttrDef, projectScopedArtifactFormatDef);
        hasAttrValResource.addProperty(RDF.value, projectScopedArticatFormatsValue);
        
        //resource.hasAttrVal -> attributeDef.jazzTitle (rrc:jazzTitle) 
        //As this is not really part of the edit from the xmlforms we have to manually take care of the title.
        hasAttrValResource = wrapperResourceModel.createResource();
	    wrapperResource.addProperty(RRMRequirements.hasAttrVal, hasAttrValResource);
        hasAttrValResource.addProperty(RRMRequirements.hasAttrDef, projectScopedTitleAttrDef);
        // The title is set to an empty string, since the upload does not supply one.
        hasAttrValResource.addProperty(RDF.value, ""); //$NON-NLS-1$
        
		HttpResponse jfsStorageResponse = null;
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

		
		try {
			
			// create a POST request for the wrapper
            Map<String, String> headers = new HashMap<String, String>();
            //Set the owning context for events.
            ProjectContext projectContext = new ProjectContext(context.getRequest()); 
            // The owning-context header lets the command store the wrapper in the request's
            // project and raise events there.
            if(projectContext != null)
            	headers.put("net.galbenia.jfs.owning-context", projectContext.getOwningContextUrl());

            IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
            // The command context is created with an empty RDF/XML body, reusing the caller's
            // access token and correlation id.
            IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForPost(internalExecutionService.getAccessTokenFromRequest(context.getRequest()), 
				    RRCConstants.Service.Resources, new byte [] {}, HttpContentTypes.RdfXml.getMimeType(), headers, 
					internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
            // The wrapper travels as a model object put on the shared context under JENA_MODEL
            // rather than as bytes in the body.
            context.share(commandContext);
            context.putObject(IInternalServiceExecutionContext.JENA_MODEL, wrapperResourceModel);

			IRRSServiceCommand wrapperRequirementPostCmd = RequirementPostRequest.create(commandContext);
			// the wrapper is created without artifact format validation
			((RequirementPostRequest)wrapperRequirementPostCmd).setValidateArtifactFormat(false);
			
			// The command runs in-process; its response is finalized and then read below as
			// jfsStorageResponse.
			wrapperRequirementPostCmd.call();
			HttpResponseUtil.finalize(commandContext.getResponse());
			jfsStorageResponse = commandContext.getResponse();
			
			// verify the response code
			if( HttpStatus.SC_CREATED == commandContext.getResponse().getStatusLine().getStatusCode()) {
				
				Header header = jfsStorageResponse.getFirstHeader(HttpHeaders.LOCATION);
				// get the name of the wrapper document
	            String name = header.getValue().substring(header.getValue().lastIndexOf("/") + 1);
	            
				// Example: a Location ending in "/xyz" gives the front-side URL followed by "/"
				// plus the Resources service name plus "/xyz".
				String frontURL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName() +"/" + name; 

				// send the response back to the client using the response Header objects stored in the jfsStorageResponse seen below
				HttpClientUtil.setResponseHeaders(context.getResponse(), jfsStorageResponse, frontURL);	
				context.getResponse().setStatusLine(jfsStorageResponse.getStatusLine());
				
	            ByteArrayOutputStream absoluteModelContent = new ByteArrayOutputStream();
				// The model is serialized with an empty base, so the wrapper's own URI stays
				// relative in this first form.
				RRMRequirements.getUpdateWriter(wrapperResourceModel).write(wrapperResourceModel, absoluteModelContent, "");
				byte[] absoluteByteArray = absoluteModelContent.toByteArray();
	            
	            // When set, the bytes are parsed again with the wrapper's front URL as base and
	            // re-serialized, so the relative URIs become absolute.
	            if(updateContentForPostWrappedResource){
					absoluteModelContent = new ByteArrayOutputStream();
					Model wrapperResourceModel2 = RRMModel.initialiseRRMModel();
					wrapperResourceModel2.read(new ByteArrayInputStream(absoluteByteArray), frontURL, null);
					RRMRequirements.getUpdateWriter(wrapperResourceModel2).write(wrapperResourceModel2, absoluteModelContent, "");
					absoluteByteArray = absoluteModelContent.toByteArray();
	            }
	            
				InputStream contentStream = new ByteArrayInputStream(absoluteByteArray);
				
				// The body is an in-memory copy, so finalizing the storage response afterwards
				// does not affect what the client receives.
				BasicHttpEntity outEntity = new BasicHttpEntity();
				context.getResponse().setEntity(outEntity);
				outEntity.setContent(contentStream);
				context.getResponse().setHeader(HttpHeaders.CONTENT_TYPE, HttpContentTypes.RdfXml.getMimeType());
				context.getResponse().setHeader(HttpHeaders.CONTENT_LENGTH, String.valueOf(absoluteByteArray.length));
				created = true;
			}
			else {
				// delete the binary document			
				
                String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
				// The binary's JFS address is the storage URL plus the WrappedResources namespace
				// plus the last segment of the binary's URI; "*" is passed as the ETag argument of
				// the delete.
				String wrappedResourceJFS = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.WrappedResources.getNamespace() + "/" + name;
				httpClient.deleteResource(wrappedResourceJFS, "*", context.getRequest());
				
				throw new UnexpectedResponseException(jfsStorageResponse);
			}
								
		}catch(UnexpectedResponseException e ) {
				throw e;
		}catch(Exception e ) {
			WrappedResourceService.logger.error(e );
			
			// delete the binary document
			
            String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
			String wrappedResourceJFS = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.WrappedResources.getNamespace() + "/" + name;
			httpClient.deleteResource(wrappedResourceJFS, "*", context.getRequest());
			
			// The storage response may still be null here if the failure happened before the
			// command returned.
			throw new UnexpectedResponseException(jfsStorageResponse);
		}finally {
			if(jfsStorageResponse!=null){
				try {
					httpClient.finalizeResponse(jfsStorageResponse);
				} catch (Exception e) {
					WrappedResourceService.logger.error(e );
				}
			}
		}		
		
		return created;
	}
	
	
    /**
     * Stores an uploaded binary and its wrapper inside one JFS change, committing it when both
     * succeed and rolling back otherwise; a ReqCreated event follows a commit that returns 200.
     */
    public void doPostInternalChangeAPI(IInternalHttpServiceExecutionContext context)
            throws Exception {
    	
    	HttpRequest frontingServerRequest = context.getRequest();
    	String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		if (requestURI.indexOf("?")>-1) {
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}
		if (!requestURI.endsWith("/")) {
			requestURI = requestURI + "/";
		}
    	
    	// The request must carry a Content-Type header; its full value is the stored binary's
    	// type.
    	String contentType = frontingServerRequest.getFirstHeader(HttpHeaders.CONTENT_TYPE).getValue();
		byte[] bytes = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent());
		ProjectContext projectContext = new ProjectContext(frontingServerRequest);
		// Permissions are checked on the body before a change is opened, so a rejected request
		// leaves nothing to roll back.
		checkPermissions(context, projectContext, bytes);	
		
    	IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		// A null change URL means the change could not be opened, and the request fails with an
		// RRSException.
		String jfsChangeURL = beginChange(context);
		
		//Create the change set				
		if(jfsChangeURL != null) {			
			HttpResponse postResource = null;
			try{
				// post the binary resource to JFS
				String wrappedResourceJFS_URL = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.WrappedResources.getNamespace();
				
				// Add the change URL onto the end of the storage URI
				wrappedResourceJFS_URL += "?change=" + jfsChangeURL;
				
				postResource = httpClient.postResource(wrappedResourceJFS_URL, bytes, bytes.length, contentType, null, context.getRequest());
		
				int statusCode = postResource.getStatusLine().getStatusCode();
				// A status other than 201 throws an RRSException, which the general catch below
				// turns into a rollback.
				if( HttpStatus.SC_CREATED == statusCode) {
					// get the name of the returned document
					Header postHeader = postResource.getFirstHeader(HttpHeaders.LOCATION);
					String name = postHeader.getValue().substring(postHeader.getValue().lastIndexOf("/") + 1);
					String wrappedResourceURI = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.WrappedResources.getName() +"/" + name;
		            
					// get the E-Tag of the binary resource
		            String etag = getETagFromResponseHeader(postResource);
					
					// The wrapper is posted into the same change, so a commit makes binary and
					// wrapper visible together.
					boolean wrapperCreated = createWrapperForBinaryResourceChangeAPI(context, jfsChangeURL, wrappedResourceURI, etag, contentType);
					
					if(wrapperCreated) {
						HttpResponse commitResponse = commitChange(context, httpClient, jfsChangeURL);
						int commitStatus = commitResponse.getStatusLine().getStatusCode();
						
						// Only a commit answering 200 raises the event; any other commit status
						// triggers a rollback.
						if(commitStatus==200){
		                    //Set the owning context for events
		                    String projectUrl = projectContext.getOwningContextUrl();
		                    
		                    // The event carries the binary's front-side URI and flags migration
		                    // requests identified by their header.
		                    ReqCreated reqCreatedEvent = new ReqCreated(wrappedResourceURI, projectUrl, isReqProMigrationRequest(context), context);
		                    
		                    /*
		                     * process all new events asynchronously
		                     */
		                    ChangeEventDispatcher.processAsyncEvent(reqCreatedEvent);
						} else {
							rollbackChange(context,httpClient, jfsChangeURL );
						}
						
					} else {
						rollbackChange(context,httpClient, jfsChangeURL );
					}
					
				} else 
					throw new RRSException(ServerMessages.WrappedResourceServiceInternal_18);
			}catch(UnexpectedResponseException e ) {
					throw e;
			}catch(Exception e ) {
				// Any other failure is logged, the change is rolled back and the exception is
				// rethrown to the caller.
				WrappedResourceService.logger.error(e );
				rollbackChange(context,httpClient, jfsChangeURL );
				throw e;
			}finally {
				if(postResource!=null){
					try {
						httpClient.finalizeResponse(postResource);
					} catch (Exception e) {
						WrappedResourceService.logger.error(e );
					}
				}
			}
		} else {
			throw new RRSException(ServerMessages.WrappedResourceServiceInternal_19);
		}
    }

	/**
	 * Discards an open change by posting the rollback body to its URL; see doChangeOperation for
	 * the returned response.
	 */
	protected static HttpResponse rollbackChange(IInternalHttpServiceExecutionContext context,
			IHttpClientWrapperService httpClient, String jfsChangeURL) throws UnsupportedEncodingException,
			Exception {
		HttpResponse jfsResponse;
		jfsResponse = doChangeOperation(context, httpClient, jfsChangeURL, JFS_CHANGE_STATE_ROLLBACK_BYTES);
		return jfsResponse;
	}

	/**
	 * Completes an open change by posting the commit body to its URL; the caller reads the status
	 * of the returned response.
	 */
	protected static HttpResponse commitChange(IInternalHttpServiceExecutionContext context,
			IHttpClientWrapperService httpClient, String jfsChangeURL)
			throws UnsupportedEncodingException, Exception {
		HttpResponse jfsResponse;
		jfsResponse = doChangeOperation(context, httpClient, jfsChangeURL, JFS_CHANGE_STATE_COMMIT_BYTES);
		return jfsResponse;
	}
	
	/**
	 * Posts the given action bytes as text/plain to the change URL with the user's request.
	 * Failures are logged and leave the result null; the response is finalized before it is
	 * returned, so callers should only read its status line.
	 */
	private static HttpResponse doChangeOperation(IInternalHttpServiceExecutionContext context,
			IHttpClientWrapperService httpClient, String jfsChangeURL, byte [] ACTION_BYTES )
			throws Exception {
		HttpResponse jfsResponse = null;
		
		try {
			jfsResponse = httpClient.postResource(jfsChangeURL, ACTION_BYTES, ACTION_BYTES.length, HttpContentTypes.TextPlain.getMimeType(), null, context.getRequest());
			jfsResponse.getStatusLine().getStatusCode();
		}catch(Exception e ) {
			WrappedResourceService.logger.error(e );
		}finally {
			if(jfsResponse!=null){
				try {
					httpClient.finalizeResponse(jfsResponse);
				} catch (Exception e) {
					WrappedResourceService.logger.error(e );
				}
			}
		}
		return jfsResponse;
	}
    
    
	/**
	 * Reads the response's ETag header and removes surrounding quotes; the header must be present.
	 */
	private String getETagFromResponseHeader(HttpResponse httpResponse){
		
        
		Header etagHeader = httpResponse.getFirstHeader(HttpHeaders.ETAG);
        String etag = etagHeader.getValue();
        etag = trimQuotes(etag);
        return etag;
	}

	/**
	 * Removes one leading and one trailing double quote; for example "\"42\"" becomes "42" and an
	 * unquoted value is returned unchanged.
	 */
	private static String trimQuotes(String etag) {
		if( etag.startsWith("\"") )
	        etag = etag.substring(1);
	    if( etag.endsWith("\"") )
	        etag = etag.substring(0,  etag.length() -1);
		return etag;
	}

	
	/**
	 * Builds a wrapper for a binary stored inside an open change, reserving a project-unique
	 * requirement number for it, and posts it into the same change. On 201 the client response
	 * describes the wrapper; otherwise the number is returned, the binary is deleted and
	 * UnexpectedResponseException is thrown.
	 */
	private boolean createWrapperForBinaryResourceChangeAPI(IInternalHttpServiceExecutionContext context, 
			String jfsChangeURL,
			String wrappedResourceURI, String etag, String wrappedResourceContentType) throws UnexpectedResponseException, Exception {
		
		boolean created = false;
			
		Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
        
        // create the RRM model
        Resource wrapperResource = wrapperResourceModel.createResource("", RRMRequirements.artifactType); //$NON-NLS-1$
        
        wrapperResource.addProperty(RRMWrapperResource.wrappedResourceURI,
                wrapperResourceModel.createResource(wrappedResourceURI));
        
        wrapperResource.addProperty(RRMWrapperResource.wrappedResourceRevisionURI,
                wrapperResourceModel.createResource(wrappedResourceURI + "?revision=" + etag)); //$NON-NLS-1$
        
        wrapperResource.addProperty(RRMWrapperResource.wrappedResourceMimeType,
                wrappedResourceContentType);

   		// get the project's next unique ID for the wrapper
		int uniqueRequirementID;
		try {
			// A failure to reserve a number surfaces as UnexpectedResponseException carrying the
			// UID service's message and response.
			uniqueRequirementID = getWrapperUniqueRequirementID(context);
		} catch (UIDService.UIDUpdateException e) {
			throw new UnexpectedResponseException(null, e.getLocalizedMessage(),e.getUidResponse());
		}
		
		// we can now update the URI for the wrapper document
		context.getService(IServerHelper.class).updateModelWithUUID(context, wrapperResourceModel, "", uniqueRequirementID); //$NON-NLS-1$
               
		// Serialized in UTF-8 against the front-side Resources base URL so URIs under that base
		// are written relative to it.
		byte [] byteArray =  RDFWriterUtil.serializeModelToUTF8(RRMRequirements.getUpdateWriter(wrapperResourceModel), wrapperResourceModel, 
					Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName() +"/");

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsStorageResponse = null;
		
		try {
			String resourcesURL = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Resources.getNamespace();
			// Add the change URL onto the end of the storage URI
			resourcesURL += "?change=" + jfsChangeURL;
			jfsStorageResponse = httpClient.postResource(resourcesURL, byteArray, byteArray.length, HttpContentTypes.RdfXml.getMimeType(), null, context.getRequest());
					
			// verify the response code
			if( HttpStatus.SC_CREATED == jfsStorageResponse.getStatusLine().getStatusCode()) {
				
				Header header = jfsStorageResponse.getFirstHeader(HttpHeaders.LOCATION);
				// get the name of the wrapper document
	            String name = header.getValue().substring(header.getValue().lastIndexOf("/") + 1);
	            
				// The wrapper's front-side URL is built from the last segment of the storage
				// Location, as in the non-change path.
				String frontURL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName() +"/" + name; 

				// send the response back to the client using the response Header objects stored in the jfsStorageResponse seen below
				HttpClientUtil.setResponseHeaders(context.getResponse(), jfsStorageResponse, frontURL);	
				context.getResponse().setStatusLine(jfsStorageResponse.getStatusLine());

				
	            ByteArrayOutputStream absoluteModelContent = new ByteArrayOutputStream();
				RRMRequirements.getUpdateWriter(wrapperResourceModel).write(wrapperResourceModel, absoluteModelContent, "");
				byte[] absoluteByteArray = absoluteModelContent.toByteArray();
				InputStream contentStream = new ByteArrayInputStream(absoluteByteArray);
				
				BasicHttpEntity outEntity = new BasicHttpEntity();
				context.getResponse().setEntity(outEntity);
				outEntity.setContent(contentStream);
				context.getResponse().setHeader(HttpHeaders.CONTENT_TYPE, HttpContentTypes.RdfXml.getMimeType());
				context.getResponse().setHeader(HttpHeaders.CONTENT_LENGTH, String.valueOf(absoluteByteArray.length));
				created = true;
			}
			else {
				// Exception handling:
				// If the creation of the document and cache fails
				// return / release the unique ID
				returnWrapperRequirementUniqueID(uniqueRequirementID, context);

				// delete the binary document			
				
                String name = wrappedResourceURI.substring(wrappedResourceURI.lastIndexOf("/") + 1);
				String wrappedResourceJFS = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.WrappedResources.getNamespace() + "/" + name;
				httpClient.deleteResource(wrappedResourceJFS, "*", context.getRequest());
				
				throw new UnexpectedResponseException(jfsStorageResponse);
			}
								
		}catch(UnexpectedResponseException e ) {
				throw e;
		}catch(Exception e ) {
			// For failures other than UnexpectedResponseException, the binary is deleted and the
			// error is rethrown as UnexpectedResponseException with whatever response exists.
			WrappedResourceService.logger.error(e );
			
			// delete the binary document
			
            String name = wrappedResourceURI.substring(wrappedResourceURI.lastIndexOf("/") + 1);
			String wrappedResourceJFS = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.WrappedResources.getNamespace() + "/" + name;
			httpClient.deleteResource(wrappedResourceJFS, "*", context.getRequest());
			
			throw new UnexpectedResponseException(jfsStorageResponse);
		}finally {
			if(jfsStorageResponse!=null){
				try {
					httpClient.finalizeResponse(jfsStorageResponse);
				} catch (Exception e) {
					WrappedResourceService.logger.error(e );
				}
			}
		}		
		
		return created;
	}
	
        
	/**
	 * Returns the next number from the UID service's counter for the Resources namespace and
	 * advances the counter.
	 */
	protected int getWrapperUniqueRequirementID(IInternalHttpServiceExecutionContext context) throws UIDService.UIDUpdateException {
		final IUIDService uidService = context.getService(IUIDService.class);
        

		return uidService.getAndIncrementNextNumber(RRCConstants.Service.Resources.getNamespace(), null, context);
	}
	
	/**
	 * Gives a reserved number back to the Resources namespace counter; returns whether the UID
	 * service accepted it.
	 */
	protected boolean returnWrapperRequirementUniqueID(int uid, IInternalHttpServiceExecutionContext context) {
		boolean returned = false;
		
		final IUIDService uidService = context.getService(IUIDService.class);
		returned = uidService.returnUID(RRCConstants.Service.Resources.getNamespace(),null, uid, context);
		return returned;
	}
	
	/**
	 * Replaces a binary's content with the first uploaded part and then points its wrapper at the
	 * new revision. An upload with no parts returns without changing the response; when the base
	 * PUT answers 200 the wrapper is found, updated and a ReqUpdated event is dispatched.
	 */
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
    		throws Exception {
		
		String requestURI = RequestUtils.getRequestURI(context.getRequest());	
		
		
		SanitizingFileUploader uploader = new SanitizingFileUploader();
		List<FileItem> items = uploader.parseDojoRequest((HttpEntityEnclosingRequest) context.getRequest());
		
		if (items.isEmpty()) {
			// nothing to update without a file
			return;
		}
		
		// The first part's type, reduced to its bare MIME type, is used; when it is missing or
		// empty the request's Content-Type header is used instead.
		String userMimeType = normalizeRequestContentTypeToMimeType(items.get(0).getContentType());
		if(userMimeType == null || userMimeType.length() == 0)
			userMimeType = context.getRequest().getFirstHeader(HttpHeaders.CONTENT_TYPE).getValue();
		
		super.doPutInternal(context, items.get(0).get(), userMimeType,null);
		
		
		// The wrapper is touched only after a successful replacement, since the new ETag is needed
		// for its revision URI.
		if(HttpStatus.SC_OK == context.getResponse().getStatusLine().getStatusCode()) {
			
			// get the etag from the output response header
            String etag = getETagFromResponseHeader(context.getResponse());
			
			String [] uriQuerySplit = requestURI.split("\\?");
			final String resourceUriPath = uriQuerySplit[0];
			// The wrapper is found by querying for resources whose wrappedResourceURI equals the
			// binary path without query string.
			String wrapperResourceURI = getWrapperURIFromBinaryURI(context, resourceUriPath);
			if(wrapperResourceURI == null) {
				throw new RRSException(ServerMessages.WrappedResourceServiceInternal_33);
			}
			
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			
            String name = wrapperResourceURI.substring(wrapperResourceURI.lastIndexOf("/") + 1);
			
			// The wrapper's storage address is the JFS storage URL plus the Resources namespace
			// plus the last segment of the wrapper URI.
			String resourceURL = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Resources.getNamespace() + "/" + name;

			boolean updated  = false;
			try {
				// A first failure, whether thrown or returned as false, is not reported; the
				// update is tried once more below.
				updated = updateWrapper(context, resourceUriPath, etag, wrapperResourceURI, httpClient, resourceURL, userMimeType);
			} catch (Exception e) {
				// retried once below
			}
			
			if(! updated) {
				// The second attempt is not guarded, so its exceptions reach the caller.
				updated = updateWrapper(context, resourceUriPath, etag, wrapperResourceURI, httpClient, resourceURL, userMimeType);
			}
			
			if (updated) {
             	
             	ProjectContext projectContext = new ProjectContext(context.getRequest());
                 String projectUrl = projectContext.getOwningContextUrl();
                 
                 // The event names the binary path, not the wrapper.
                 ReqUpdated reqUpdatedEvent = new ReqUpdated(resourceUriPath, 
                		 false, projectUrl, context);
                 ChangeEventDispatcher.processAsyncEvent(reqUpdatedEvent);
             }
		}
	}

	/**
	 * Queries for wrappers whose wrappedResourceURI is the given URI and returns the URI bound to
	 * "resource" in the first result that has it, or null when the query returns no results or
	 * none has that binding.
	 */
	protected static String getWrapperURIFromBinaryURI(IInternalHttpServiceExecutionContext context,
			final String requestURI) throws IOException {
		String wrapperResourceURI = null;
		QueryResults queryResults = QueryServiceUtil.query("rm:wrappedResourceURI=<" + requestURI + ">", null, null, context, false);
		
		if(queryResults != null) {				
			List<Result> results = queryResults.getResults();
			for (Result result : results) {
				
				Binding binding = result.getBindingByName("resource");
				if( binding != null ) {				
					wrapperResourceURI = binding.getUri();
					break;
				}
					
			}			
		}
		return wrapperResourceURI;
	}
    

	/**
	 * Reads the stored wrapper, rewrites its revision URI to the binary's new ETag and its MIME
	 * type when one is given, and PUTs it back through an internal command guarded by the
	 * wrapper's ETag. Returns true only on a 200 PUT; a non-200 GET or PUT throws
	 * UnexpectedResponseException, and other failures are logged and yield false.
	 */
	private boolean updateWrapper(IInternalHttpServiceExecutionContext context, 
			String requestURI, String binaryResourceEtag,
			String wrapperResourceURI,
			IHttpClientWrapperService httpClient,
			String resourceURL, String mimeType) throws Exception {
		
		HttpResponse jfsResponse = null;
		HttpResponse jfsPutResponse = null;
		boolean success = false;
		
		try {
				
			// GET the resource from JFS
			jfsResponse = httpClient.getResource(resourceURL, context.getRequest());
			
			// With no ETag on the stored wrapper, "*" is sent as If-Match, which matches any
			// current version.
			String wrapperEtag = "*";//default if no etag is found	
			Header etagHeader = jfsResponse.getFirstHeader(HttpHeaders.ETAG);
			if(etagHeader != null) {
				wrapperEtag = etagHeader.getValue();
			}
			
			
			// verify the response code
			if (jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new UnexpectedResponseException(
						ServerMessages.WrappedResourceServiceInternal_37,
						jfsResponse);

			if (jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

		        InputStream input = jfsResponse.getEntity().getContent();

				// get the requirement from the response stream and create a new
				// model

				Model wrapperResourceModel = RRMModel
						.initialiseRRMModel();
				// The wrapper URI is the base for parsing, so relative URIs in the stored body
				// resolve to the wrapper itself.
				wrapperResourceModel.read(input,
						wrapperResourceURI, null);

				Resource wrapperResource = wrapperResourceModel
						.getResource(wrapperResourceURI);
				// A wrapper without a revision property is logged and left unchanged, and the
				// method returns false.
				if (wrapperResource.hasProperty(RRMWrapperResource.wrappedResourceRevisionURI)) {
					// get the property
					Statement revisionProperty = wrapperResource
							.getProperty(RRMWrapperResource.wrappedResourceRevisionURI);

					// update the value
					revisionProperty.changeObject(wrapperResourceModel
							.createResource(requestURI + "?revision="
									+ binaryResourceEtag));

					// update the value for Mime type
					if (mimeType != null
							&& wrapperResource
									.hasProperty(RRMWrapperResource.wrappedResourceMimeType)) {
						Statement mimeTypeProperty = wrapperResource
								.getProperty(RRMWrapperResource.wrappedResourceMimeType);
						// The MIME type is replaced only when one is given and the wrapper already
						// records one; no new property is added.
						mimeTypeProperty.changeObject(mimeType);
					}

					// serialise the model into a byte array for PUT
					// to JFS
					byte[] byteArray = RDFWriterUtil.serializeModelToUTF8(
							RRMRequirements.getUpdateWriter(wrapperResourceModel),
							wrapperResourceModel, Config.getInstance().getRDMFrontSideURL()
									+ "/"
									+ RRCConstants.Service.Resources.getName() + "/");

		            // create a PUT request from the serialised model
		            Map<String, String> headers = new HashMap<String, String>();
		            //Set the owning context for events.
		            ProjectContext projectContext = new ProjectContext(context.getRequest()); 
		            if(projectContext != null)
		            	headers.put("net.galbenia.jfs.owning-context", projectContext.getOwningContextUrl());

		            // If-Match makes the PUT apply only to the wrapper version just read, so a
		            // concurrent change makes it fail instead of being overwritten.
		            headers.put("If-Match", wrapperEtag);

		            IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		            IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForPost(internalExecutionService.getAccessTokenFromRequest(context.getRequest()), 
						    RRCConstants.Service.Resources, wrapperResourceURI, byteArray, HttpContentTypes.RdfXml.getMimeType(), headers, new HashMap<String, String[]>(), 
							internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
					// The update runs in-process through a wrapper PUT command, with
					// artifact-format validation turned off below.
					IRRSServiceCommand requirementPutCmd = WrapperRequirementPutRequest.create(commandContext, new RequirementServiceInternal());
					// the wrapper is updated without artifact format validation
					((WrapperRequirementPutRequest)requirementPutCmd).setValidateArtifactFormat(false);
					requirementPutCmd.call();
					HttpResponseUtil.finalize(commandContext.getResponse());
					jfsPutResponse = commandContext.getResponse();
					
					// verify the response code
					if(HttpStatus.SC_OK == jfsPutResponse.getStatusLine().getStatusCode()) {
						success = true;
					} else {
						throw new UnexpectedResponseException(ServerMessages.WrappedResourceServiceInternal_41, jfsPutResponse);
					}

				} else {
					WrappedResourceService.logger.error(ServerMessages.WrappedResourceServiceInternal_42);
				}
			}
		} catch(Exception e ) {
			// Response errors propagate to the caller, while other failures are logged and leave
			// success false so doPutInternal can retry.
			if(e instanceof UnexpectedResponseException)
				throw e;
			WrappedResourceService.logger.error(e );
		}finally {
			// Both the GET and the PUT responses are finalized, whichever stage the method
			// reached.
			if(jfsResponse!=null){
				try {
					httpClient.finalizeResponse(jfsResponse);
				} catch (Exception e) {
					WrappedResourceService.logger.error(e );
				}
			}
			if(jfsPutResponse!=null){
				try {
					httpClient.finalizeResponse(jfsPutResponse);
				} catch (Exception e) {
					WrappedResourceService.logger.error(e );
				}
			}
		}
		return success;
	}

	
	/**
	 * Performs HTTP Delete on the service domain.
	 */
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
		// The delete command is given this service instance along with the request context.
		IRRSServiceCommand deleteRequest = WrappedResourceDeleteRequest.create(context, this);
		deleteRequest.call();
	}
	
    /**
     * Used to determine whether the request for the wrapped resource is in the service
     * namespace, which needs a service request (not a wrapped resource request) 
     */
    private boolean isServiceRequest(HttpRequest request){
        String requestURI = RequestUtils.getRequestURI(request);
        if( requestURI.endsWith("/") ) //$NON-NLS-1$
            requestURI = requestURI.substring(0, requestURI.length()-1);
        String[] segments = requestURI.split("/"); //$NON-NLS-1$
        if (segments.length == 5) 
            return true; 

        return false;
    }

}
