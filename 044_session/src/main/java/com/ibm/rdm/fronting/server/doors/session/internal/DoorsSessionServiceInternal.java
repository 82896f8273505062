package com.ibm.rdm.fronting.server.doors.session.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;
import com.ibm.rdm.fronting.server.services.doors.internal.DoorsServiceInternal;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

/**
 * Logic responsible for query, creation and update of DOORS session records,
 * including processing the POST of a simple RDF session description.
 *
 */
public class DoorsSessionServiceInternal extends InternalDomainServiceBase {
	
	
	/** Logger for diagnostic reporting */
	private static Log logger = LogFactory.getLog(DoorsSessionServiceInternal.class);
	
	/**
	 * A PUT body has to match this exactly, with the same case and no surrounding whitespace, to
	 * close a session.
	 */
	public static final String CLOSED_KEYWORD = "CLOSED"; //$NON-NLS-1$


   
	/**
	 * The request URI is ignored, so every request maps to the DOORS session service.
	 */
	protected RRCConstants.Service getServiceInfo(String requestURI)
	{
		return RRCConstants.Service.DOORSSession;
	}
	
	
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// the DELETE is handled by the base implementation
		super.doDeleteInternal(context);

		// Runs only if the base DELETE returns without throwing.
		DoorsServiceInternal.afterRequestProcessing(context);		

	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		try {
			// Null when the URL has no session-name segment or nothing follows it. In that case
			// all unclosed sessions are listed.
			String id  =  getSessionIDFromFrontingUrl(context.getRequest().getRequestLine().getUri());
			if (id != null) {
				// query for a known session id
				getSingleRecord(context);
			}
			else {
				// list all the non-closed sessions
				getAllUnclosedSessions(context);
			}
		}
		finally {
			// The outgoing response is finalized even if the query threw.
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			httpClient.finalizeResponse(context.getResponse());

			DoorsServiceInternal.afterRequestProcessing(context);
		}	
	}
	
	
	public void getSingleRecord(IInternalHttpServiceExecutionContext context) throws Exception {
		//query for a known session record
		super.doGetInternal(context);
	}
	
	
	
	/**
	 * Failures become a 500 here instead of propagating to the caller.
	 */
	private void getAllUnclosedSessions(IInternalHttpServiceExecutionContext context) throws Exception {
		try {
			String result = SessionQueryHelper.getAllUnclosedSessions(context);
			
			// return the query result as XML
			context.getResponse().setEntity(new StringEntity(result));
			context.getResponse().setHeader("Content-Type", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (Exception e) {
			logger.error(Messages.getString("DoorsSessionServiceInternal.FailureQueryingForAllSessions") + e);//$NON-NLS-1$
			context.getResponse().setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}
	}


	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
	throws Exception {
		super.doHeadInternal(context);

		DoorsServiceInternal.afterRequestProcessing(context);		

	}
	
	

	/**
	 * Handle creation of a DOORS Session Record
	 */
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		try {
			// validateMimeType has already set the 400 status and the reason phrase.
			if (false == validateMimeType(context))
				return;
			HttpRequest frontingRequest = context.getRequest();
			String requestUri = context.getRequest().getRequestLine().getUri();
			// The query string is removed so the response URL and the record hold only the path.
			int queryPos = requestUri.indexOf("?"); //$NON-NLS-1$
			if (queryPos > -1) {
				requestUri = requestUri.substring(0,queryPos);
			}
			// this is used as the response URL and the identity of the session record.
			Header nameHeader = context.getRequest().getFirstHeader("Name");//$NON-NLS-1$
			if (nameHeader == null) {
				logger.error(Messages.getString("DoorsSessionServiceInternal.IllegalPOSTRequestNoNameProvided")); //$NON-NLS-1$
				context.getResponse().setStatusCode(HttpStatus.SC_BAD_REQUEST);
				context.getResponse().setReasonPhrase(Messages.getString("DoorsSessionServiceInternal.NameHeaderAbsent"));//$NON-NLS-1$
				return;
			}
			// The header value is used verbatim as the session id and as the name of the stored
			// record.
			String sessionID = nameHeader.getValue();
			
			// create the session record from the POST body, the request URI and the session id
			SessionRecord record = null;
			try {
				// Any failure here, including a body without a host name or user id, becomes a
				// 400.
				record= constructNewSessionRecord(context, requestUri, sessionID);
			}
			catch (Exception e) {
				context.getResponse().setStatusCode(HttpStatus.SC_BAD_REQUEST);
				context.getResponse().setReasonPhrase(Messages.getString("DoorsSessionServiceInternal.FailureParsingContent"));//$NON-NLS-1$				
				return;
			}
			
			String xmlRecord = record.getRdfXml();

			// validate whether the user has permission to do this before creating this record in the jfs.
			checkProjectPermission(context, frontingRequest, xmlRecord);
			
			// now put this up into the jfs
			postSessionRecordToJfs(context, xmlRecord, sessionID, requestUri);
			
		}
		catch (Exception e) {
			logger.error(Messages.getString("DoorsSessionServiceInternal.FailureProcessingRequest") + e); //$NON-NLS-1$
			throw e;
		}
		finally {	
			// Runs on every path, including the early 400 returns.
			DoorsServiceInternal.afterRequestProcessing(context);
		}
	}
	
	
	private void postSessionRecordToJfs(IInternalHttpServiceExecutionContext context, String xmlRecord, 
			String sessionID, String requestUri) throws Exception {
		// contact the JFS
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		// The storage URL comes from the Config singleton here, while getStorageLocation reads it
		// from the IConfig service.
		HttpResponse jfsStorageResponse = httpClient.postResource(Config.getInstance().getJFSStorageUrl() + 
				this.getServiceInfo(requestUri).getNamespace(), xmlRecord, "application/rdf+xml", sessionID, context.getRequest());
		
		try {
			
			String frontURL = requestUri;
			// Example: "/x" and "/x/" both become "/x/s1" for session id "s1".
			if (!frontURL.endsWith("/")) //$NON-NLS-1$
				frontURL += "/"; //$NON-NLS-1$
			frontURL += sessionID;
			// set the content and/or codes returned
			if (jfsStorageResponse.getEntity().getContentLength() > 0) {
				HttpClientUtil.setResponse(context.getResponse(), jfsStorageResponse, frontURL);
			}
			else {
				HttpClientUtil.setResponseHeaders(context.getResponse(), jfsStorageResponse, frontURL);
				context.getResponse().setStatusLine(jfsStorageResponse.getStatusLine());
			}

		}
		finally {
			httpClient.finalizeResponse(jfsStorageResponse);
		}
	}
	
	
	
	private boolean validateMimeType(IInternalHttpServiceExecutionContext context) throws Exception
	{
	
		HttpRequest frontingServerRequest =	context.getRequest();
		
		Header contentTypeHeader	= frontingServerRequest.getFirstHeader("Content-Type");//$NON-NLS-1$
		
		String error = null;
		if (contentTypeHeader == null) {
			error = Messages.getString("DoorsSessionServiceInternal.NoContentTypeProvided"); //$NON-NLS-1$
		}
		else
		{
			// Only the part before ";" is compared, ignoring case. "application/rdf+xml;
			// charset=UTF-8" is accepted.
			if ((!"application/rdf+xml".equalsIgnoreCase(contentTypeHeader.getValue().split(";")[0]))) { //$NON-NLS-1$
				error = Messages.getString("DoorsSessionServiceInternal.IllegalContentTypeProvided" ) + contentTypeHeader.getValue(); //$NON-NLS-1$
			}
		}
		if (error != null) {
			context.getResponse().setReasonPhrase(error);
			context.getResponse().setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return false;
		}

		return true;
	}
	
	
	
	/**
	 * We are constructing a session record to contain the details which are:
	 * 
	 * The request URI
	 * The session identifier
	 * The creation time, expressed in Java milliseconds
	 * The modification time, initially the same as the creation time
	 * The user id
	 * The host name 
	 * 
	 * @return a new session record built from the POSTed RDF
	 */
	public SessionRecord constructNewSessionRecord(IInternalHttpServiceExecutionContext context, String requestUri, String sessionID) throws Exception {
		// One timestamp is used for both fields, so creation and modification times start out
		// equal.
		long rightNow = System.currentTimeMillis();
			
		long creationTime = rightNow;
		// the created/modified should be the same when we create the record
		long updatedTime = rightNow;
		
		// read the body that was provided in the POST
		
		HttpEntity ent = ((HttpEntityEnclosingRequest) context.getRequest()).getEntity();	
		
			
		InputStream is = ent.getContent();
		
		// obtain the elements that we need from the RDF POSTed
		Map<String, String> bodyValues = getBodyValues(is);
		
		
		// If the body lacked a value, get returns null and toString throws.
		String userid = bodyValues.get( DoorsRdfConstants.DOORS.USERID.toString()).toString();
		String hostname = bodyValues.get(DoorsRdfConstants.DOORS.HOSTNAME.toString()).toString();
		
		
		return new SessionRecord(requestUri, sessionID, creationTime, updatedTime, userid,  hostname);
	}
	
	
	
	private void checkProjectPermission(IInternalHttpServiceExecutionContext context, HttpRequest frontingRequest, String data) throws Exception {
		ProjectContext projectContext = new ProjectContext(frontingRequest);
		// The record bytes use the platform default charset.
		checkPermissions(context, projectContext, data.getBytes());
	}
	
	

	/**
	 * Handle an update of a session record, including the one to set the CLOSED flag in it.
	 * This should be handled for both open and closing cases.  Anything else is not supported.
	 */
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		try {
			// read the body of the PUT request - we expect either the word CLOSED or nothing.
			boolean closing = false;
			
			HttpEntityEnclosingRequest req = (HttpEntityEnclosingRequest) context.getRequest();
			
			// An empty body is a keep-alive: only the modification time is updated.
			String content = StreamUtil.inputStreamToString(req.getEntity().getContent());
			if (content != null && content.equals(CLOSED_KEYWORD)) {
				closing = true;
			}
			else if (content != null && content.length() > 0) {
				// whatever content was provided was not a close session request.
				context.getResponse().setStatusCode(HttpStatus.SC_BAD_REQUEST);
				context.getResponse().setReasonPhrase(Messages.getString("DoorsSessionServiceInternal.UnrecognisedBody") + content); //$NON-NLS-1$
				return;
			}
	
			
				
			// Download the current session record from the JFS.  We'll modify/update this and will PUT it up.
			HttpRequest incomingFrontServerRequest = context.getRequest();
			String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);

			// The record is located by the last path segment of the request URI.
			String location = getStorageLocation(context, requestURI);
			HttpResponse jfsResponse = httpClient.getResource(location, incomingFrontServerRequest);
			SessionRecord rec = null;
			try {
				// Any status other than 200 or 304, including 404, is thrown as an exception.
				if ((HttpStatus.SC_OK != jfsResponse.getStatusLine().getStatusCode()) &&
						(HttpStatus.SC_NOT_MODIFIED != jfsResponse.getStatusLine().getStatusCode())) {
					throw new UnexpectedResponseException(jfsResponse);
				}
				
				HttpEntity ent = jfsResponse.getEntity();
				InputStream is = ent.getContent();
				byte[] bytes = StreamUtil.toBytes(is);
				String entString = new String(bytes, "UTF-8");//$NON-NLS-1$
				rec= new SessionRecord(entString);
			}
			finally {
				// flush and finalize the JFS response.
				httpClient.finalizeResponse(jfsResponse);
			}
			
			// A CLOSED or EXPIRED record is never rewritten. The caller gets a 403 and no PUT is
			// sent.
			if (rec.getState() != SessionRecord.State.OPEN) {
				// session is no longer open, we do not let anybody modify it.
				context.getResponse().setStatusCode(HttpStatus.SC_FORBIDDEN);
			}
			else {
				// either set the session closed in the input document, or set its modification date
				if (closing) {
					rec.setState(SessionRecord.State.CLOSED);
				}
				else {
					rec.setModificationTime(System.currentTimeMillis());
				}
				
				// re-put the updated copy of the session file.
				String newRec = rec.getRdfXml();
				
				
				// now set the result from the put back into the response.. 
				try {
					// The variable is reused for the PUT response. The GET response was already
					// finalized above.
					jfsResponse = 	httpClient.putResource(location, newRec, "application/rdf+xml", incomingFrontServerRequest);
				
					if ((HttpStatus.SC_OK != jfsResponse.getStatusLine().getStatusCode()) &&
							(HttpStatus.SC_NOT_MODIFIED != jfsResponse.getStatusLine().getStatusCode())) {
						throw new UnexpectedResponseException(jfsResponse);
					}
					HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, location);
					context.getResponse().setStatusLine(jfsResponse.getStatusLine());
				}
				finally {
					if (jfsResponse != null) {
						httpClient.finalizeResponse(jfsResponse);
					}
				}
			}
		}
		finally {
			DoorsServiceInternal.afterRequestProcessing(context);
		}
	}

	@Override
	protected void doQueryInternal(IInternalHttpServiceExecutionContext context, String queryString) throws Exception {
		super.doQueryInternal(context, queryString);
		
		DoorsServiceInternal.afterRequestProcessing(context);		
	}



	/**
	 * Read the POST body and extract the host name and user id from it
	 * @param is the RDF body of the POST
	 * @return the host name and user id keyed by their DOORS terms; empty if the body could not be decoded
	 */
	public Map<String, String> getBodyValues(InputStream is) throws Exception {
		Map<String, String> m = new HashMap<String, String>( );
		
		try { 
			Model rdfModel = ModelFactory.createDefaultModel();
			// The base URI only resolves relative references in the body.
			rdfModel.read(is, "http://dummy");//$NON-NLS-1$
			
			ResIterator iter = rdfModel.listSubjects();
			// Only the first subject is read. If there are no subjects, this throws, and the
			// exception is caught below.
			Resource sessionRecord = iter.nextResource();
		
			Property hostname = rdfModel.getProperty(DoorsRdfConstants.DOORS.HOSTNAME.getLongTerm());
			Property userid = rdfModel.getProperty(DoorsRdfConstants.DOORS.USERID.getLongTerm());
		
			// If a required property is missing, this throws. The map may then hold only the host
			// name, or be empty.
			m.put(DoorsRdfConstants.DOORS.HOSTNAME.toString(), sessionRecord.getRequiredProperty(hostname).getString()); 
			m.put(DoorsRdfConstants.DOORS.USERID.toString(), sessionRecord.getRequiredProperty(userid).getString()); 

			// Skipped when parsing fails.
			rdfModel.close();
		}
		catch (Exception e) {
			logger.error(Messages.getString("DoorsSessionServiceInternal.FailureDecodingSessionRecordPOSTBody")); //$NON-NLS-1$
			logger.error(e);
		}


		// Callers must handle missing keys, because errors are logged and not rethrown.
		return m;
	}


	
	public String getSessionIDFromFrontingUrl(String frontingUrl) {
		// A "?" at position 0 is not stripped, unlike in doPostInternal.
		int queryPos = frontingUrl.indexOf("?");//$NON-NLS-1$
		if (queryPos > 0) {
			frontingUrl = frontingUrl.substring(0, queryPos);
		}
		
		int pos = frontingUrl.lastIndexOf(DoorsServiceConstants.getDOORSSessionName() + "/"); //$NON-NLS-1$
		if (pos == -1)
		{
			logger.error(Messages.getString("DoorsSessionServiceInternal.IllegalFrontingURLOnDoorsSessionService") + frontingUrl);	 //$NON-NLS-1$
			return null;
		}
		// Moves past the session name and its trailing slash. Example: ".../<name>/s1" gives "s1".
		pos += DoorsServiceConstants.getDOORSSessionName().length() + 1;
		
		String result = frontingUrl.substring(pos);
		// throw away a zero / empty result
		if (result.length() < 1) {
			// A URL that ends in "<name>/" has no id, so it is treated as a list request.
			return null;
		}
		return result;
	}

	public String getStorageLocation(IInternalHttpServiceExecutionContext context, String requestURI)
	{
		String storageNameSpace = this.getServiceInfo(requestURI).getNamespace();
		
		int queryPos = requestURI.indexOf("?");//$NON-NLS-1$
		if (queryPos > 0) {
			requestURI = requestURI.substring(0, queryPos);
		}

		// Example: "/a/b/s1?q=1" gives "s1". With no slash, the whole URI is used.
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);//$NON-NLS-1$
		
		IConfig config = context.getService(IConfig.class);
		return config.getJFSStorageUrl() + storageNameSpace + "/" + name;//$NON-NLS-1$
	}
	

	public boolean requiresLicenseCheck() {
		
		// Session requests are never subject to the license check.
		return false;
	}
	
}
