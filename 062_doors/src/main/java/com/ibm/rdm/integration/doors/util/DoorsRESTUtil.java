package com.ibm.rdm.integration.doors.util;

import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.doors.op.OperationStatus;
import com.ibm.rdm.repository.client.HTTP;
import com.ibm.rdm.repository.client.Messages;
import com.ibm.rdm.repository.client.authentication.AuthenticationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * HTTP helper for the DOORS REST interface, supporting GET, PUT, DELETE, HEAD and POST
 * with form based authentication.
 */
public class DoorsRESTUtil  {
	
	private static DoorsRESTUtil instance = null;
	public static final String Doors_documentPath="/iss/rest/documents";
	public static final String Doors_hierarchyPath="/iss/rest/hierarchy/ROOT";
	private static final String FORM_AUTH_USER_FIELD = "j_username"; //$NON-NLS-1$
	private static final String FORM_AUTH_PASSWORD_FIELD = "j_password"; //$NON-NLS-1$
	private static final String FORM_AUTH_FAILED_URI = "/auth/authfailed"; //$NON-NLS-1$
	private static final String DWA_FORM_AUTH_REQUESTED_URI = "/iss/welcome/welcome.jsp"; //$NON-NLS-1$
	private static final String LOCATION = "Location"; //$NON-NLS-1$

	protected DoorsRESTUtil() {
		
	}

	public static DoorsRESTUtil getInstance()  {
		if (instance == null)
			instance = new DoorsRESTUtil();
		return instance;		
	}
	   
	/**
	 * @param method HTTP method to use for the connection
	 * @param url Target URL for the HTTP connection
	 * @return an appropriate HttpMethodBase instance
	 * @throws IOException   
	 */    
	private static HttpMethodBase createConnection(HTTP.Method method, String url) throws IOException {
		// Stays null for any method other than the five handled here, which makes the next
		// statement throw NullPointerException.
		HttpMethodBase httpMethod = null;
		if (method == HTTP.Method.GET) {
			 httpMethod = new GetMethod();
		}
		else if (method == HTTP.Method.PUT) {
			 httpMethod = new PutMethod();
		}
		else if (method == HTTP.Method.DELETE) {
			 httpMethod = new DeleteMethod();
		}
		else if (method == HTTP.Method.HEAD) { 
			 httpMethod = new HeadMethod();
		}
		else if (method == HTTP.Method.POST) { 
			 httpMethod = new PostMethod();
		}
		// Redirects are not followed so that a form-auth redirect stays visible in the Location
		// header, where formAuthRequested checks for it.
		httpMethod.setFollowRedirects(false);
		httpMethod.setRequestHeader("Accept", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		// The URL is taken as already escaped, so it must be percent-encoded before it reaches
		// this point.
		httpMethod.setURI(new URI(url, true));
		return httpMethod;
	}     
   
	/**
	 * Check the arguments and execute the HTTP method on the connection's HttpClient.
	 * 
	 * @param doorsConnection The Doors Connection to use with this method
	 * @param method HTTP method to perform
	 * @return http Status code
	 * @throws IOException 
	 * @throws AuthenticationException 
	 */   
	private static int executeHttpMethod(DoorsConnection doorsConnection,HttpMethod method) throws IOException, AuthenticationException {
		if (doorsConnection == null)
			throw new IllegalArgumentException("connection must not be null");
		if (method == null)
			throw new IllegalArgumentException("method must not be null");
		return doExecuteHttpMethod(doorsConnection,method);
    }

	/**
	 * Execute the HTTP method.   Allow form based authentication to occur, by resending
	 * the client request upon receipt of FORM_AUTH. 
	 * 
	 * @param doorsConnection The Doors Connection to use with this method
	 * @param method HTTP method to perform
	 * @return  http Status code
	 * @throws AuthenticationException 
	 * @throws IOException
	 */
	private static int doExecuteHttpMethod(DoorsConnection doorsConnection,HttpMethod method) 
		throws IOException, AuthenticationException {
		int statusCode = -1;
		HttpClient httpClient = doorsConnection.getHttpClient();
		// Execute the method.
		try {
			statusCode = httpClient.executeMethod(method);
		} catch (org.apache.commons.httpclient.auth.AuthenticationException e) {
			throw new AuthenticationException(httpErrorMessage(httpClient, method, e));
		}
		
		// IF user need to authenticate THEN
		if (DoorsRESTUtil.formAuthRequested(method)) {
			UsernamePasswordCredentials	storedCredentials = new UsernamePasswordCredentials(
					doorsConnection.getSessionUsername(), doorsConnection.getSessionPassword());
			// THEN
			method.getResponseBodyAsString();
			method.releaseConnection();
			//  Authenticate, resend the request and obtain the response
			DoorsRESTUtil.formBasedAuthenticate(httpClient, storedCredentials);
			// The replayed request asks the server to close the connection after responding.
			method.setRequestHeader("Connection", "Close"); //$NON-NLS-1$ //$NON-NLS-2$
			// This goes back through executeHttpMethod, so if the server asks for a form login
			// again after authenticating, the cycle repeats with no retry limit.
			return DoorsRESTUtil.executeHttpMethod(doorsConnection,method);
		} 

		String message;
		// 401, 403 and 501 each throw their own message; 302 and 503 fall through to the moved-URL
		// error below; every other status, including 4xx and 5xx not listed here, is returned to
		// the caller unchanged.
		switch (statusCode) {
		case 401:
			message = MessageFormat.format(Messages.ClientHttpUtil_Denied_Unauthorized, method.getURI());
			throw new AuthenticationException(message);
		case 403:
			message = MessageFormat.format(Messages.ClientHttpUtil_Denied_Forbidden, method.getURI());
			throw new AuthenticationException(message);
		case 302:
			break;
		case 503:
			message = MessageFormat.format(Messages.ClientHttpUtil_Denied_Not_Available, method.getURI());
			break;
		case 501:
			message = MessageFormat.format(Messages.ClientHttpUtil_Denied_Not_Implemented, method.getURI());
			throw new IOException(message);
		default:
			return statusCode;
		}
		
		// 302 and 503 are reported as a moved URL
		message = MessageFormat.format(Messages.ClientHttpUtil_URL_Moved, method.getURI());
		throw new IOException(message);
	} 	

   
   /**
    * @param method
    * @return true if form based authentication should be used.
    */
	private static boolean formAuthRequested(HttpMethod method)  {
		Header locationHeader = method.getResponseHeader(LOCATION);
		
		// The page path is used as a regex fragment; its dots match any character, so the match is
		// slightly looser than a plain substring test.
		if (locationHeader != null && locationHeader.getValue().matches("^.*" + DWA_FORM_AUTH_REQUESTED_URI + ".*$")) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		
		return false;
	}   

   /**
    * Authenticate with form credentials by posting the credentials to the j_acegi_security_check 
    * servlet. Return if successful authentication occurs.
    * 
    * @param httpClient The HTTPClient to authenticate.
    * @param credentials the user name and password to post
    * @throws AuthenticationException if the authentication fails
    */
   private static void formBasedAuthenticate(HttpClient httpClient, 
		   						UsernamePasswordCredentials credentials)
											throws AuthenticationException
   {
		  NameValuePair[] parameters = new NameValuePair[] {
				new NameValuePair ("package", "INTEGRATION") //$NON-NLS-1$ //$NON-NLS-2$
		   };

		   String repoPath = "/iss/j_acegi_security_check"; //$NON-NLS-1$
		   PostMethod postMethod = new PostMethod(repoPath);
		   
		   try {
			   
			   postMethod.addParameter(FORM_AUTH_USER_FIELD, credentials.getUserName());
			   postMethod.addParameter(FORM_AUTH_PASSWORD_FIELD, credentials.getPassword());
			   int rc = -1;


			   for (NameValuePair pair : parameters) {
					if (pair != null)
						postMethod.addParameter(pair);
			   }

			   try {
				   postMethod.setRequestHeader("Accept-Language", "en-us,en;q=0.5"); //$NON-NLS-1$ //$NON-NLS-2$
				   rc = httpClient.executeMethod(postMethod);
				   
				   // Only a 302 counts as a response to the login post: a redirect to the
				   // auth-failed page or to one containing login_error means bad credentials, and
				   // any other redirect means success. Any non-302 status falls through to the
				   // unexpected-response error.
				   if (rc == 302) {
					   // A 302 with no Location header throws NullPointerException here, which the
					   // catch below rewraps as an unexpected error.
					   String redirectURI = postMethod.getResponseHeader(LOCATION).getValue();
					   
					   // Determine if the authentication was unsuccessful
					   if (redirectURI.matches("^.*" + FORM_AUTH_FAILED_URI + ".*$")) { //$NON-NLS-1$ //$NON-NLS-2$
						   throw new AuthenticationException(Messages.AuthenticationUtil_Invalid_User_Pass);
					   } else if (redirectURI.matches("^.*login_error.*$")) { //$NON-NLS-1$
						   throw new AuthenticationException(Messages.AuthenticationUtil_Invalid_User_Pass);
					   } 
					   else {
						   return;
					   }
				   }

			   } catch (Exception e) {
				   // The exact class is compared, so a subclass of AuthenticationException is
				   // rewrapped as an unexpected error rather than rethrown.
				   if (e.getClass().equals(AuthenticationException.class))
					   throw (AuthenticationException)e;
					   
				   String msg = MessageFormat.format(Messages.AuthenticationUtil_Unexpected_Error, e.getMessage());
				   throw new AuthenticationException(msg);
			   }

			   // Reached only when the login post returned something other than 302.
			   String msg = MessageFormat.format(Messages.AuthenticationUtil_Unexpected_Reponse_2, repoPath, 302, rc);
			   throw new AuthenticationException(msg);

		   } finally {
			   postMethod.releaseConnection();
		   }
	}
   
	
   /**
    * return an error message which incorporates the specified Exception's
    * message (or its class name) and the URL of the method.
    * 
	 * @param httpClient 
    * @param method
    * @param e
    * @return an http error message
    * @throws URIException
    * @throws MalformedURLException
    */    
	private static String httpErrorMessage(HttpClient httpClient, HttpMethod method, Exception e) throws URIException, MalformedURLException {
		// Some exceptions carry no message, so the class name is used in its place.
		String msg = (e.getMessage() == null ? e.getClass().getName() : e.getMessage());
		String u = getURL(httpClient, method);
		return MessageFormat.format(Messages.ClientHttpUtil_HTTP_Error, msg, u);
	}
	
	
	/**
	 * Return the fully qualified URL for the specified HTTP method
	 * 
	 * @param httpClient 
	 * @param method HTTP method 
	 * @return a fully qualified URL
	 * @throws URIException
	 * @throws MalformedURLException
	 */
	private static String getURL(HttpClient httpClient, HttpMethod method) throws URIException, MalformedURLException {
		HostConfiguration hostConfiguration = method.getHostConfiguration();
		// Falls back to the client's host when the method was given a relative URI.
		if (!hostConfiguration.isHostSet())
			hostConfiguration = httpClient.getHostConfiguration();
		String protocol = hostConfiguration.getProtocol().getScheme();
		String host = hostConfiguration.getHost();
		int port = hostConfiguration.getPort();
		URI uri = method.getURI();
		URL u = new URL(protocol, host, port,uri.toString());		
		return u.toString();
	}	
	
	public DoorsResponse get(DoorsConnection doorsConnection,String url) throws Exception{
		HttpMethodBase method = createConnection(HTTP.Method.GET, url);
		// The GET is not checked for errors; statuses that executeHttpMethod lets through still
		// produce a DoorsResponse, and the caller must inspect it.
		method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		executeHttpMethod(doorsConnection,method);
		return new DoorsResponse(method);
	}
	
	/**
	 * post a new requirements document to DOORS next
	 * 
	 * @param doorsConnection 
	 * @param content the new document content
	 * @return DoorsResponse
	 * @throws Exception
	 */
	public DoorsResponse postDocument(DoorsConnection doorsConnection, String content) throws Exception {
		
		// The document is posted to the collection path on the connection's server, and the
		// response is parsed before its connection is released.
		DoorsResponse response = pushDocument(doorsConnection,HTTP.Method.POST,doorsConnection.getServer()+DoorsRESTUtil.Doors_documentPath, content);
		response = getResponse(response,doorsConnection.getServer());
		response.releaseConnection();
		return response;
	}
	
	
	/**
	 * update an existing requirements document to DOORS next
	 * 
	 * @param doorsConnection
	 * @param doorsUrl the target document URL
	 * @param content the document content
	 * @return DoorsResponse
	 * @throws Exception
	 */
	public DoorsResponse putDocument(DoorsConnection doorsConnection,String doorsUrl, String content) throws Exception {
		
		DoorsResponse response = pushDocument(doorsConnection,HTTP.Method.PUT,doorsUrl, content);
		response = getResponse(response,doorsConnection.getServer());
		response.releaseConnection();
		return response;
	}
	
	
	public void putImage(DoorsConnection doorsConnection, String urlToAttachment, InputStream content, String mimetype, long length) throws Exception {
		EntityEnclosingMethod method = (EntityEnclosingMethod)DoorsRESTUtil.createConnection(HTTP.Method.PUT, urlToAttachment);
		method.addRequestHeader("Content-Type", mimetype); //$NON-NLS-1$
		method.addRequestHeader("Content-Length", String.valueOf(length)); //$NON-NLS-1$
		RequestEntity entity = new InputStreamRequestEntity(content);
        method.setRequestEntity(entity);
        executeHttpMethod(doorsConnection,method);
        method.releaseConnection();		
	}
	
	/**
	 * push a requirements document to DOORS next
	 * 
	 * @param doorsConnection 
	 * @param m HTTP method (itis either a POST or PUT)
	 * @param url the target document URL
	 * @param content the content
	 * @return DoorsResponse
	 * @throws Exception
	 */
	protected DoorsResponse pushDocument(DoorsConnection doorsConnection,HTTP.Method m,String url,String content) throws Exception{
		EntityEnclosingMethod method = (EntityEnclosingMethod)DoorsRESTUtil.createConnection(m, url);
		method.addRequestHeader("Content-Type", "text/xml; charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
		// The length is counted in UTF-8 bytes rather than characters, to match the entity
		// encoding; for example, "é" counts as 2.
		method.addRequestHeader("Content-Length", String.valueOf(content.getBytes("UTF-8").length)); //$NON-NLS-1$ //$NON-NLS-2$
		RequestEntity entity = new StringRequestEntity(content, "text/xml", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        method.setRequestEntity(entity);
        executeHttpMethod(doorsConnection,method);
		return new DoorsResponse(method);
	}
	
	/**
	 * parse the DOORS response into the document details or the error status
	 * 
	 * @param response
	 * @param server
	 * @return DoorsResponse
	 * @throws Exception
	 */
	public DoorsResponse getResponse(DoorsResponse response,String server) throws Exception {
		if(response.isErrorResponse()) {
			return doGetErrorMessage(response,server);
		} else {
			return doGetResponse(response,server);
		}
	}
	
	private DoorsResponse doGetResponse(DoorsResponse response,String server) throws Exception {
		Document doc = response.getContent();
		
		// Expects exactly the Atom entry layout; if any of the nodes below is missing, a
		// NullPointerException follows.
		Element element =(Element) ResourceUtils.findNode("//atom:entry", doc); //$NON-NLS-1$
		
		Node title = ResourceUtils.findNode("atom:title", element); //$NON-NLS-1$
		String name = title.getTextContent();
		
		response.setDocumentName(name);
		
		Element element2 = (Element) ResourceUtils.findNode("doors:documentMappingUrl", element); //$NON-NLS-1$
		String href = element2.getAttributeNS(null,  "href"); //$NON-NLS-1$
		
		// The hrefs are server-relative, so the server prefix is prepended to make them absolute.
		response.setDocumentMappingURL(new URL(server + href));
		
		element2 =(Element)ResourceUtils.findNode("doors:documentDOORSurl", element); //$NON-NLS-1$
		href = element2.getAttributeNS(null,  "href"); //$NON-NLS-1$
		
		response.setDocumentDoorsLocation(href);
		
		element2 = (Element) ResourceUtils.findNode("atom:id", element); //$NON-NLS-1$
		response.setDocumentURN( element2.getTextContent());
		
		NodeList links = ResourceUtils.findNodes("atom:link", element); //$NON-NLS-1$
		
		for (int i = 0; i < links.getLength(); i++) {
			Element link = (Element) links.item(i);
			String rel = link.getAttributeNS(null, "rel"); 
			// If there are several edit-media links, the last one wins.
			if ("edit-media".equals(rel)) { 
				href = link.getAttributeNS(null, "href"); 
				response.setDocumentURL(new URL(server + href));
			}
		}
		
		return response;
	}
	
	private DoorsResponse doGetErrorMessage(DoorsResponse response, String server) throws Exception {
		Document doc = response.getContent();
		
		OperationStatus status = new OperationStatus();
		
		// Assumes the error body contains code and message elements; if either is missing, a
		// NullPointerException follows.
		Element code = (Element)doc.getElementsByTagName("code").item(0);
		Element message = (Element)doc.getElementsByTagName("message").item(0);
		status.addFailure( code.getTextContent(), message.getTextContent() );
		
		NodeList params = doc.getElementsByTagName("parameter");
		for( int i=0; i<params.getLength(); i++ ) {
			Element param = (Element)params.item(i);
			NamedNodeMap map = param.getAttributes();
			// The inner loop repeats the same name/value lookup once per attribute, so each
			// parameter is added as many times as it has attributes.
			for( int j=0; j<map.getLength(); j++ ) {
				Node name = map.getNamedItem("name");
				Node value = map.getNamedItem("value");
				if( name != null && value != null )
					status.addParam( name.getNodeValue(), value.getNodeValue() );
			}
		}
		
		response.setErrorStatus(status);
		return response;
	}
}
