package com.ibm.rdm.repository.client;

import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.Performance;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.repository.client.authentication.AuthenticationException;
import com.ibm.rdm.repository.client.internal.Debug;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.util.URIUtil;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Entry point for repository client operations.
 * <p>
 * Provides low level access directly to the repository at a stream level. This is useful when clients
 * want to move data from streams to the repository directly.
 * </p>
 */
public class M7RepositoryClient {
	
	/**
	 * Shared client for requests whose URL maps to no known repository; created lazily by init()
	 * and reused for the life of the class.
	 */
	public static final String DEFAULT_PROJECT_NAME = "rdm"; //$NON-NLS-1$
	private static HttpClient httpClient = null;

	/**
	 * Add a listener to be notified when repository contents changes.
	 * 
	 * @param listener
	 */
	public static void addListener(ResourceChangeListener listener) {
		// Listeners registered here get notified only when
		// ResourceChangeNotifier.isNotifyEnabled() is true at the time of a successful change.
		ResourceChangeNotifier.getInstance().addListener(listener);
	}

	// ----[ Utilities ]--------------------------------------------------------------------------

	private static void checkInputstream(InputStream in) {
		if (in == null)
			throw new IllegalArgumentException("Inputstream cannot be null");
	}

	/**
	 * Only the scheme is checked, case-insensitively, so "HTTP" and "https" both pass; host and
	 * path are not validated here.
	 */
	private static void checkURL(URL url) {
		if (!url.getProtocol().equalsIgnoreCase("http")
				&& !url.getProtocol().equalsIgnoreCase("https"))
			throw new IllegalArgumentException("Only http protocol is supported");
	}

	/**
	 * Create a resource on the repository.
	 * If the resource does not exist yet, it is only created if nobody created it meanwhile.
	 * 
	 * @param url url of the new resource
	 * @param mimeType mimeType of the resource
	 * @param inStream stream containing contents of the new resource
	 * @return HTTP response code
	 * @throws IOException
	 */
	public static int create(URL url, String mimeType,
			InputStream inStream) throws IOException {
		return put(url, mimeType, inStream, false);
	}
	/**
	 * Add a new resource on the repository.
	 * This will create a new feed entry
	 * 
	 * @param url url of the repository
	 * @param mimeType mimeType of the resource
	 * @param inStream stream containing contents of the new resource
	 * @return HTTP response code
	 * @throws IOException
	 */
	public static int add(URL url, String mimeType,
			InputStream inStream) throws IOException {
		return add(url, mimeType, inStream, "");
	}
	/**
	 * Add a new resource on the repository.
	 * This will create a new feed entry
	 * 
	 * @param url url of the repository
	 * @param mimeType mimeType of the resource
	 * @param inStream stream containing contents of the new resource
	 * @param slug name of the new resource
	 * @return HTTP response code
	 * @throws IOException
	 */
	public static int add(URL url, String mimeType,
			InputStream inStream, String slug) throws IOException {
		return post(url, mimeType, inStream, false, slug);
	}
	/**
	 * Add a new resource on the repository.
	 * This will create a new feed entry
	 * 
	 * @param url url of the repository
	 * @param inStream stream containing contents of the new entry
	 * @param requestHeaderAttributes additional request header attributes
	 * @return the parsed response, or null if the request failed
	 * @throws IOException
	 */
	public static Node add(URL url, InputStream inStream, Map<String, String> requestHeaderAttributes) throws IOException {
		return post(url, inStream, false, requestHeaderAttributes);
	}
	
	/**
	 * Reindex the JRS repository
	 * 
	 * @param url url of the repository
	 * @return HTTP response code
	 * @throws IOException
	 */
	public static int reindex(URL url) throws IOException {
		return postReindex(url);
	}

	// ----[ CRUD ]--------------------------------------------------------------------------

	/**
	 * Create an initialised HTTP connection for the repository.
	 * 
	 * This includes some extra headers. Clients can use these or override them.
	 * 
	 * @param type the HTTP method
	 * @param repo the repository
	 * @param url the URL to clarify the repository and project
	 * @return an initialised HTTP connection
	 * @throws IOException
	 */
    public static HttpMethodBase createConnection(HTTP.Method type, Repository repo, URL url) throws IOException {               
        // Each method type gets its own commons-httpclient method object; redirects are turned off
        // below, so a 3xx comes back to the caller as a plain response code.
        HttpMethodBase httpConnection = null;
        if (type == HTTP.Method.GET) {
        	httpConnection = new GetMethod();
        } else 
        if (type == HTTP.Method.PUT) {
        	httpConnection = new PutMethod();
        } else 
        if (type == HTTP.Method.DELETE) {
        	httpConnection = new DeleteMethod();
        } else 
        if (type == HTTP.Method.HEAD) {
        	httpConnection = new HeadMethod();
        }
        else 
        if (type == HTTP.Method.POST) {
        	httpConnection = new PostMethod();
        } 
        
        
        httpConnection.setFollowRedirects(false); // no redirects
        // With no repository the user id header is sent as an empty string (see getUserId).
        httpConnection.setRequestHeader("X-com-ibm-team-userid", getUserId(repo)); 
        // These defaults come first so callers can replace Content-Type and Accept with
        // setRequestHeader afterwards.
        httpConnection.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
        httpConnection.setRequestHeader("Accept", "*");
       
        //replace the repository URL by the repository path
        String urlStr = url.toString();
        if (repo != null) {
        	  int  start = repo.getUrl().toString().length();
        	  urlStr = (repo.getRepoPath() + urlStr.substring(start));
        }
        // The second argument marks the string as already escaped, so it is not encoded again.
        URI uri = new URI(urlStr, true);
        
        /*
         * For delegated authentication, pass the repository's delegate header on to the server
         */ 
        if(repo != null && repo.isDelegatedAuthentication()){
        		// Sent only for repositories using delegated authentication; other repositories
        		// never get this header.
        		httpConnection.setRequestHeader("X-com-ibm-team-server-delegate", repo.getDelegateHeader());
        }
        httpConnection.setURI(uri);
                    
        return httpConnection;   
    }

	/**
	 * Delete a resource from the repository. The URL passed must specify the
	 * full path to the resource
	 * 
	 * @param url
	 *            url to the file in the repository
	 * @param contentType
	 *            content type of the resource
	 * @return HTTP response code
	 * @throws IOException
	 */
	public static int delete(URL url, String contentType) throws IOException {

		if (Debug.TRACE_PUT) {
			Tracing.push(null, "delete(" + url + ", " + contentType + ")"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}
		// The current ETag is fetched with a separate HEAD request first, so a delete costs two
		// round trips and fails with 412 if the resource changed in between.
		String eTag = getETag(url);
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		HttpMethodBase httpConnection = createConnection(HTTP.Method.DELETE, repo, url);
		httpConnection.setRequestHeader("If-Match", eTag);
	
		// Stays -1 if executeMethod throws; the finally block still releases the connection before
		// the exception propagates.
		int responseCode = -1;
		try {
			responseCode = executeMethod(httpConnection, repo);
		    StreamUtil.flushStream(httpConnection.getResponseBodyAsStream());

		} finally {
			httpConnection.releaseConnection();
		}

		// If OK then notify logged listeners that a file has changed
		if (responseCode == HttpURLConnection.HTTP_OK
				&& ResourceChangeNotifier.isNotifyEnabled())
			ResourceChangeNotifier.getInstance()
					.notifyListeners(
							new ResourceEvent(url, contentType,
									1));

		// Listeners are notified with event type 1 only for a 200 response; 204 or any other code
		// sends no event.
		if (Debug.TRACE_PUT) {
			Tracing.pop(null);
		}
		return responseCode;
	}

	/**
	 * Retrieve the URL as a stream. This also returns a Token which can be used
	 * to detect modifications on the resource
	 * 
	 * @param url
	 *            of resource
	 * @param token
	 *            act as a return value
	 * @return stream containing contents of resource
	 * @throws IOException
	 */
	public static InputStream edit(URL url, Token[] token) throws IOException {

		if (Debug.TRACE_PUT) {
			Tracing.push(null, "PUT: " + //$NON-NLS-1$
					"edit(" + url + ")"); //$NON-NLS-1$//$NON-NLS-2$
		}

		// check url is valid
		checkURL(url);
		
		// find repository
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		// The caller must pass an array of at least one element; token[0] is only written on a 200
		// response.
		HttpMethodBase httpConnection = createConnection(HTTP.Method.GET, repo, url);
		int responseCode = -1;
		try {
			responseCode = executeMethod(httpConnection, repo);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// read data
				token[0] = Token.createForResponse(httpConnection, url);
	
				InputStream ret;
				if (Debug.TRACE_PUT) {
					Tracing.pop(null);
				}

				// The body is copied into memory before releaseConnection in the finally block,
				// because the returned stream must stay readable after the connection is returned
				// to the pool.
				ret = copy(httpConnection.getResponseBodyAsStream());				
				
				    
				    
				return ret;
			}
			StreamUtil.flushStream(httpConnection.getResponseBodyAsStream());
		} finally {
			httpConnection.releaseConnection();
		}

		if (Debug.TRACE_PUT) {
			Tracing.pop(null);
		}
		// Reached for every non-200 code, including the -1 that an external request returns on
		// failure.
		throw new IOException("Response code != OK " + responseCode);
	}

	/**
	 * Return true if the url refers to an exiting resource on the repository.
	 * Note: this should be used with care as it could degrade performance since
	 * it will go to the network.
	 * 
	 * @param url
	 *            to check for existence.
	 * @return true if url currently exists otherwise false
	 */
	public static boolean exists(URL url) {
		if (Debug.TRACE_HEAD) {
			Tracing.message("HEAD: exists(" + url + ")"); //$NON-NLS-1$//$NON-NLS-2$
		}

		if (Debug.PERFORMANCE)
			Performance.getInstance().start("Head");
		
		// Any response other than 404 counts as existing, including 401, 500 and the -1 returned
		// for a failed external request; only an IOException yields false.
		boolean exits = false;
		checkURL(url);
		int responseCode;
		
		try {
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);		
			HttpMethodBase httpConnection = createConnection(HTTP.Method.HEAD, repo, url);			
			try {
				responseCode = executeMethod(httpConnection, repo);
			    StreamUtil.flushStream(httpConnection.getResponseBodyAsStream());
			} finally {
				httpConnection.releaseConnection();
			}
			// Treating only 404 as absent keeps the check cheap: a HEAD is sent and no body is
			// read.
			exits = responseCode != HttpURLConnection.HTTP_NOT_FOUND;			
		} catch (IOException e) {
		}
		if (Debug.PERFORMANCE)
			Performance.getInstance().end("Head");
		return exits;
	
	}

	/*
	 * Get the ETag for a resource at url. Null if the resource doesn't exist
	 */
	private static String getETag(URL url) throws IOException {
		if (Debug.TRACE_HEAD) {
			Tracing.push(null, "getETag(" + url + ")"); //$NON-NLS-1$//$NON-NLS-2$
		}
		// Stays null when the server sends no ETag header, whatever the status code; put() reads
		// null as "resource does not exist".
		String eTag = null;
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		HttpMethodBase httpConnection = createConnection(HTTP.Method.HEAD, repo, url);
		try {
			executeMethod(httpConnection, repo);
		    StreamUtil.flushStream(httpConnection.getResponseBodyAsStream());
			Header entityTag = httpConnection.getResponseHeader("ETag");
			if (entityTag != null) {
				eTag = entityTag.getValue();
			}
		} finally {
			httpConnection.releaseConnection();
		}
		
		if (Debug.TRACE_HEAD) {
			Tracing.pop(null);
		}
		return eTag;
	}

	/**
	 * Convenience for obtaining the Repository object for a given url
	 * @param url the repository URL
	 * @return Repository object
	 */
	public static Repository getRepository(URL url){
		return RepositoryList.getInstance().findRepositoryForResource(url);
	}
	
	/**
	 * Gets the User ID required by the repository. If the repository is null, return a new String
	 * @param Repository
	 * @return user id of the repository.
	 */
	public static String getUserId(Repository repo){
		// A fresh empty string rather than null, so the user id header can always be set.
		String userId = new String();
		if(repo != null)
			userId = repo.getUserId();
		return userId;
	}
	
	/**
	 * Set the contents of a resource. If the resource exists, its current ETag is used as precondition.
	 * 
	 * @param url
	 *            of resource to set.
	 * @param mimeType
	 *            of new resource
	 * @param inStream
	 *            stream containing contents of resource
	 * @return HTTP response code
	 * @throws IOException
	 */
	public static int update(URL url, String mimeType, InputStream inStream)
			throws IOException {
		// Passing true makes put() send the current ETag as If-Match, so the write fails if the
		// resource changes between the HEAD and the PUT.
		return put(url, mimeType, inStream, true);
	}

	/*
	 * Copy an input stream to the repository
	 */
	private static int put(URL url, String mimeType,
			InputStream inStream, boolean ifETagExists) throws IOException {
		if (Debug.TRACE_PUT) {
			Tracing.push(null, "put(" + url + ", " + mimeType + ", " + inStream + ", " + ifETagExists + ")"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}
	
		// check url and Inputstream are valid
		checkInputstream(inStream);
		// Both checks run before any network access, so a null stream or non-http URL fails
		// without a request.
		checkURL(url);
	

		OutputStream app = null;
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		PutMethod httpConnection = (PutMethod)createConnection(HTTP.Method.PUT, repo, url);
		int responseCode = -1;
		int eventType = 0;
		try {
			
			// get content from stream and get ready to write out to the new
			// connection
			httpConnection.setRequestHeader("Content-Type", mimeType);

			// check we can get etag
			String eTag = getETag(url);

			// A missing ETag means a new resource: If-None-Match "*" makes the server refuse the
			// PUT if someone created it meanwhile. Event type 2 marks creation; 0 stays for an
			// overwrite.
			if (eTag == null) {
				// Resource does not exist
				httpConnection.setRequestHeader("If-None-Match", "*"); //$NON-NLS-1$
				// When the resource exists and ifETagExists is false, no precondition is sent and
				// the PUT overwrites unconditionally.
				eventType = 2;
			} else if (ifETagExists) {
				// Set this tag as precondition
				httpConnection.setRequestHeader("If-Match", eTag);
			}

			// The stream is read only when the request is executed below, so the caller must keep
			// it open until put() returns.
			RequestEntity bysd = new InputStreamRequestEntity(inStream);
			httpConnection.setRequestEntity(bysd);

		} finally {
			if (app != null)
				app.close();
		}

		try {
			// send data
			responseCode = executeMethod(httpConnection, repo);
		    StreamUtil.flushStream(httpConnection.getResponseBodyAsStream());

		} finally {
			httpConnection.releaseConnection();
		}

		// Listeners hear only about 201 responses; a successful overwrite answered with 200 or 204
		// sends no event.
		if (responseCode == HttpURLConnection.HTTP_CREATED
				&& ResourceChangeNotifier.isNotifyEnabled())
			ResourceChangeNotifier.getInstance().notifyListeners(
					new ResourceEvent(url, mimeType, eventType));

		if (Debug.TRACE_PUT) {
			Tracing.pop(null);
		}
		return responseCode;
	}

	/*
	 * Copy an input stream to the repository
	 */
	private static int post(URL url, String mimeType,
			InputStream inStream, boolean ifETagExists, String slug ) throws IOException {
		if (Debug.TRACE_PUT) {
			Tracing.push(null, "post(" + url + ", " + mimeType + ", " + inStream + ", " + ifETagExists + ")"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}
		if (Debug.PERFORMANCE)
			Performance.getInstance().start("Post");
		
		// check url and Inputstream are valid
		checkInputstream(inStream);
		checkURL(url);
	

		OutputStream app = null;
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		PostMethod httpPost = (PostMethod)createConnection(HTTP.Method.POST, repo, url);			
		int responseCode = -1;
		// Type 3 marks a POST; posting always creates a new entry.
		int eventType = 3;
		try {


			httpPost.setRequestHeader("Content-Type", mimeType);
			// The slug header is sent only for a non-empty slug, so add() without a slug passes ""
			// and sends none.
			if(slug!= null && slug.length() != 0){
				httpPost.setRequestHeader("slug",slug);
			}

			RequestEntity bysd = new InputStreamRequestEntity(inStream);
			
			
			
			httpPost.setRequestEntity(bysd);

		} finally {
			if (app != null)
				app.close();
		}

		try {
			// send data
			responseCode = executeMethod(httpPost, repo);	    
			httpPost.getResponseBodyAsStream();
			
		} finally {
			httpPost.releaseConnection();			
		} 
		
		// If OK then notify logged listeners that a file has changed
		if (responseCode == HttpURLConnection.HTTP_CREATED
				&& ResourceChangeNotifier.isNotifyEnabled())			
			ResourceChangeNotifier.getInstance().notifyListeners(
					new ResourceEvent(url, mimeType, eventType));

		if (Debug.TRACE_PUT) {
			Tracing.pop(null);
		}
		
		if (Debug.PERFORMANCE)
			Performance.getInstance().end("Post");
		
		return responseCode;
	}

	
	/*
	 * Copy an input stream to the repository
	 */
	private static Node post(URL url, InputStream inStream, boolean ifETagExists, Map<String, String> requestHeaderAttributes) throws IOException {
		
		if (Debug.TRACE_PUT) {
			Tracing.push(null, "post(" + url + ", " + inStream + ", " + ifETagExists + ")"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}
		if (Debug.PERFORMANCE)
			Performance.getInstance().start("Post");
		
		// check url and Inputstream are valid
		checkInputstream(inStream);
		checkURL(url);
	

		OutputStream app = null;
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		PostMethod httpPost = (PostMethod)createConnection(HTTP.Method.POST, repo, url);			
		int responseCode = -1;
		//posting always creates a new resource
		int eventType = 3;
		
		// Content-Type is taken from the caller's map and used only for the change event; the
		// header itself is set in the loop below.
		String mimeType = requestHeaderAttributes.get("Content-Type");
		try {

			//set request header attributes
			String value;
			// Entries with null or empty values are skipped, so callers can leave optional headers
			// in the map with no value.
			for(String key: requestHeaderAttributes.keySet()){
				value = requestHeaderAttributes.get(key);
				if(value != null && value.length() > 0){
					httpPost.setRequestHeader(key, value);	
				}
			}

			//get team path from the repository and set it as owning team
			String owningTeamName = requestHeaderAttributes.get("X-Owning-Team");
			
			// Runs after the loop, so the team name copied from the map is replaced by the team
			// path resolved for this repository.
			if(owningTeamName != null && owningTeamName.length() != 0){
				String owningTeamPath = ProjectUtil.getTeamPath(repo, owningTeamName);
				httpPost.setRequestHeader("X-Owning-Team", owningTeamPath);
			}
			
			RequestEntity bysd = new InputStreamRequestEntity(inStream);			
			
			httpPost.setRequestEntity(bysd);
			

		} finally {
			if (app != null)
				app.close();
		}
		Node response = null;
		try {
			// send data
			responseCode = executeMethod(httpPost, repo);	    
		   
		    //copy the response body and close it
		    InputStream copiedInstream = copy(httpPost.getResponseBodyAsStream());
		    
		    try{
		    	// Only 2xx responses are parsed; for any other code, or on a parse error that is
		    	// logged, the method returns null.
		    	if(responseCode > 199 && responseCode < 300){		    				    		
		    		response = JRSResultsParser.read(copiedInstream);
		    	}
		    }
		    catch(SAXException e){
		    	RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		    }
		    catch(ParserConfigurationException e){
		    	RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		    }
			
			
		} finally {
			httpPost.releaseConnection();			
		} 
		
		if(responseCode == HttpURLConnection.HTTP_CREATED && ResourceChangeNotifier.isNotifyEnabled()){			
			//get owning team and decode it
			String owningTeamName = requestHeaderAttributes.get("X-Owning-Team");
			// The event carries the raw team name from the map, URL-decoded, not the resolved team
			// path sent in the header.
			ResourceEvent resEvent = new ResourceEvent(url, response, mimeType, eventType,
					owningTeamName == null ? null : URIUtil.decode(owningTeamName));
			ResourceChangeNotifier.getInstance().notifyListeners(resEvent);
		}
			

		if (Debug.TRACE_PUT) {
			Tracing.pop(null);
		}
		
		if (Debug.PERFORMANCE)
			Performance.getInstance().end("Post");
		
		return response;
	}

	/**
	 * Sends a POST request to reindex a complete repository.
	 * The request is POSTed to the repository's indexing rules URL + "?reindex". 
	 * @param url the repository url.
	 * @return HttpResponse code
	 * @throws IOException
	 */
	private static int postReindex(URL url) throws IOException {

		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		// The request goes to the indexing rules URL with the query "?reindex", e.g. ".../rules"
		// becomes ".../rules?reindex".
		String reindexString = repo.getIndexingRulesUrl().toString() + "?" + "reindex";  //$NON-NLS-1$ //$NON-NLS-2$
		
		// If the URL cannot be built the error is only logged, and the null URL is passed on to
		// post().
		URL reindexURL = null;
		try {
			reindexURL = new URL(reindexString);
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		// The reindex POST has an empty body; the writer only yields an empty byte array.
		StringWriter sw = new StringWriter();		
		byte[] b;
		b = sw.toString().getBytes();
		InputStream in = new ByteArrayInputStream(b);
			
		String mimeType = MimeTypeRegistry.INDEXING_RULE.getMimeType();              	
		int responseCode = M7RepositoryClient.post(reindexURL, mimeType, in, false, "");   //$NON-NLS-1$
		
		
		return responseCode;

	}
	
	/**
	 * Get the contents of an existing repository resource
	 * @param url of of resource
	 * @return contents of resource
	 * @throws IOException
	 */
	public static InputStream read(URL url) throws IOException {
		
		// A throwaway token array is passed because read() callers do not need the ETag.
		return M7RepositoryClient.edit(url, new Token[1]);
			
	}

	/**
	 * Remove a change listener
	 * 
	 * @param listener
	 */
	public static void removeListener(ResourceChangeListener listener) {
		ResourceChangeNotifier.getInstance().removeListener(listener);
	}
	
	/**
	 * Sets the contents by using the Token as a precondition. This method also triggers 
	 * notification
	 * 
	 * @param url of resource.
	 * @param mimeType the type of the passed resource
	 * @param contents the contents used to set.
	 * @param preCondition The pre-condition for setting the resource.
	 * @return Token The token representing the new state of the repository 
	 * @throws IOException
	 */
	public static Token update(URL url, String mimeType,
			InputStream contents, Token preCondition) throws IOException {

		if (Debug.TRACE_PUT) {
			Tracing.push(null, "update(" + url + ", " + mimeType + ", " + contents + ")"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}
		if (Debug.PERFORMANCE)
			Performance.getInstance().start("Put");
		try {
			checkURL(url);
			int responseCode = -1;
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
			PutMethod httpPut = (PutMethod)createConnection(HTTP.Method.PUT, repo, url);
			httpPut.setRequestHeader("Content-Type", mimeType);

			// A null token means create-only: If-None-Match "*" makes the server reject the PUT
			// when the resource already exists.
			if (preCondition == null) {
				// without a token the resource must not exist yet
				httpPut.setRequestHeader("If-None-Match", "*"); //$NON-NLS-1$
			} else {
				// Both the ETag and the last-modified date from the token are sent, so the write
				// fails if either no longer matches.
				httpPut.setRequestHeader("If-Match",
						preCondition.getETag());
				httpPut.setRequestHeader("If-Unmodified-Since",
						preCondition.getLastModified());
			}
			
			
			// The stream is consumed when the request is executed, so it must stay open until this
			// method returns.
			RequestEntity requestEntity = new InputStreamRequestEntity(contents, mimeType);			     
			 			
			httpPut.setRequestEntity(requestEntity);
			
			try {
				responseCode = executeMethod(httpPut, repo);
			    StreamUtil.flushStream(httpPut.getResponseBodyAsStream());
			} finally {
				httpPut.releaseConnection();
			}
			// The non-short-circuit | evaluates both comparisons; only 200 and 201 are accepted,
			// so 204 also raises an exception here.
			if (responseCode < HttpURLConnection.HTTP_OK
					| responseCode > HttpURLConnection.HTTP_CREATED)
				throw new IOException("Invalid reponse code:" + responseCode);
			
			// Event type 2 for a create-only write, 0 for an update guarded by a token.
			int eventType = 0;
			
			//without a token the resource has been created
			if (preCondition == null) {								
				eventType = 2;
			}
			
			// Unlike put(), any accepted 200 or 201 notifies listeners, not only 201.
			if (ResourceChangeNotifier.isNotifyEnabled()) {
					ResourceEvent event = new ResourceEvent(url,
						mimeType, eventType);
						ResourceChangeNotifier.getInstance().notifyListeners(event);
			}
			
			// The token is built from the response headers of the already released method, so it
			// reflects the state after this write.
			return Token.createForResponse(httpPut, url);
		} finally {
			if (Debug.TRACE_PUT) {
				Tracing.pop(null);
			}
			if (Debug.PERFORMANCE)
				Performance.getInstance().end("Put");
		}
	}

	/**
	 * Set the contents of the Resource by using the Token as a precondition
	 * This method also triggers notification only when the output stream is closed and
	 * not when any of the write operations are called.
	 * 
	 * @param url of resource to write out
	 * @param mimeType specifying the type specified by the passed resource
	 * @param preCondition the precondition used to set the contents
	 * @param postCondition the returned token by the update operation. Representing the new state of the repository
	 * @return an output stream whose contents are sent to the repository when it is closed
	 * @throws IOException 
	 */
	public static OutputStream update(URL url, String mimeType,
			Token preCondition, Token[] postCondition) throws IOException {

		checkURL(url);
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		final PutMethod httpPut = (PutMethod)createConnection(HTTP.Method.PUT, repo, url);
		httpPut.setRequestHeader("Content-Type", mimeType);
			
		if (preCondition == null) {
			// without a token the resource must not exist yet
			httpPut.setRequestHeader("If-None-Match","*"); //$NON-NLS-1$
		} else {
			httpPut.setRequestHeader("If-Match",
					preCondition.getETag());
			httpPut.setRequestHeader("If-Unmodified-Since",
					preCondition.getLastModified());
		}

		// tokenOut[0] is cleared up front, so it stays null unless close() completes with an
		// accepted response.
		final Token[] tokenOut = postCondition;
		tokenOut[0] = null;
		// Nothing is sent while writing; all bytes are buffered in memory and the PUT runs only in
		// close(), which is also where errors surface.
		OutputStream os = new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				byte[] c = this.toByteArray();
								
				ByteArrayRequestEntity requestEntity = new ByteArrayRequestEntity(c, mimeType);
				
				httpPut.setRequestEntity(requestEntity);
						
				int responseCode = -1;
				try {
					responseCode = executeMethod(httpPut, repo);
				    StreamUtil.flushStream(httpPut.getResponseBodyAsStream());
				} finally {
					httpPut.releaseConnection();
				}
				// Same rule as the stream-based update: only 200 and 201 are accepted.
				if (responseCode < HttpURLConnection.HTTP_OK
						| responseCode > HttpURLConnection.HTTP_CREATED)
					throw new IOException("Invalid reponse code:" + responseCode);
				
				tokenOut[0] = Token.createForResponse(httpPut, url);

				int eventType = 0;
				//without a token the resource has been created
				if (preCondition == null) {
					eventType = 2;
				}

				if (ResourceChangeNotifier.isNotifyEnabled()) {
						ResourceEvent event = new ResourceEvent(url,
							mimeType, eventType);
							ResourceChangeNotifier.getInstance().notifyListeners(event);
				}
			}

						
			
		};
		return os;
	}
	
	// --------[ Low level HTTP ]--------------------------------------------------------------------

	/**
	 * Execute a query on the repository.
	 * 
	 * @param url
	 *            the query URL
	 * @param contents
	 *            The xQuery
	 * @return a stream containing the xQuery results
	 * @throws Exception
	 *             if there is an error
	 */
	public static InputStream query(URL url, InputStream contents) throws Exception {
		// With an empty map no extra headers are added beyond the xquery Content-Type.
		return query(url, contents, Collections.EMPTY_MAP);
	}

	/**
	 * Execute a query on the repository.
	 * 
	 * @param url
	 *            the query URL
	 * @param contents
	 *            The xQuery
	 * @param additionalRequestHeaders
	 *            extra request headers
	 * @return a stream containing the xQuery results
	 * @throws Exception
	 *             if there is an error
	 */
	
	public static InputStream query(URL url, InputStream contents, Map<String,String> additionalRequestHeaders) throws Exception {
	
						
		checkInputstream(contents);
		checkURL(url);
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		PostMethod httpConnection = (PostMethod)createConnection(HTTP.Method.POST, repo, url);					
        httpConnection.setRequestHeader("Content-Type", "application/xquery;charset=UTF-8");
        
        // Extra headers are set after Content-Type, so a "Content-Type" key in the map replaces
        // the xquery default.
        for(String key: additionalRequestHeaders.keySet()){
        	httpConnection.setRequestHeader(key, additionalRequestHeaders.get(key));
        }
        
        RequestEntity bysd = new InputStreamRequestEntity(contents);
		
		httpConnection.setRequestEntity(bysd);
		int responseCode;
		try {
			responseCode = executeMethod(httpConnection, repo);
			// On any non-200 code the body is drained and the status line becomes the exception
			// message.
			if (responseCode != HttpURLConnection.HTTP_OK) {
			    StreamUtil.flushStream(httpConnection.getResponseBodyAsStream());
				String code = httpConnection.getStatusLine().toString();
				throw new Exception(code);
			}
	
			// The results are copied into memory so they stay readable after the connection is
			// released in the finally block.
			InputStream	ret = copy(httpConnection.getResponseBodyAsStream());
			
			return ret;
		} finally {
			httpConnection.releaseConnection();
		}

	}

	/**
	 * Failures are logged rather than thrown, and -1 is returned, so callers see -1 as the
	 * response code.
	 */
	private static int executeExternalMethod(HttpMethodBase method) {
		try {
			return getExternalHttpClient().executeMethod(method);
		} catch (HttpException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		} catch (IOException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		return -1;
	}

	private static int executeMethod(HttpMethodBase method,
			Repository repo) throws IOException {
		int responseCode = -1;
		
		// With no matching repository the request goes through the shared external client instead
		// of the repository's authentication.
		if (repo == null) {
			// If the repository is null that may mean that we are connecting to an external service
			return executeExternalMethod(method);
		}
		
		try {
			try {
				// AuthenticationException is rethrown as is and leaves the availability flag
				// untouched.
				responseCode = ClientHttpUtil.executeHttpMethod(repo, method);			
			} catch (AuthenticationException e) {
				throw e;
			}
			
			if (repo != null)
				repo.setAvailable(true);
		} catch (ConnectException e) {
			if (repo != null)
				repo.setAvailable(false);
			throw e;
		}
		return responseCode;
	}
	/**
	 * Reads the whole stream into memory in 1024-byte chunks and always closes the input, even
	 * when reading fails.
	 */
	private static InputStream copy(InputStream in) throws IOException {
		ByteArrayOutputStream fileBytesOutputStream = new ByteArrayOutputStream();
			    
		try{		    	
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) != -1) {
		    	fileBytesOutputStream.write(buf, 0, len);
		    }
		}finally{
		   	in.close();
		   	fileBytesOutputStream.close();
		}
		return new ByteArrayInputStream(fileBytesOutputStream.toByteArray());
	}
	/**
	 * Synchronized so concurrent callers create the shared client only once.
	 */
	private static synchronized void init(){
		if (httpClient == null)
		{
			HttpConnectionManagerParams params= new HttpConnectionManagerParams();
			// The external client allows at most two connections in total, so a third concurrent
			// external request waits for one to be released.
			params.setDefaultMaxConnectionsPerHost(2);
			params.setMaxTotalConnections(2);
			params.setTcpNoDelay(true);
			// A negative linger value leaves SO_LINGER off.
			params.setLinger(-1);
			// Stale checking tests a pooled connection before reuse, trading a little latency for
			// fewer failures on connections the server closed.
			params.setStaleCheckingEnabled(true);
			MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
			connectionManager.setParams(params);
			httpClient= new HttpClient(connectionManager);
		}

	}
	public static HttpClient getExternalHttpClient() {
		init();
		return httpClient;
	}
	
	protected static final Class<? extends Entry> entryClass = Entry.class;
	protected static final Map<String, QueryProperty> properties = new HashMap<String, QueryProperty>();

}
