package com.ibm.team.repository.internal.tests.rest;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.LenientCertificateValidator;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection.Response;
import com.ibm.team.repository.transport.client.RemoteTeamServer;
import com.ibm.team.repository.transport.client.TeamRawRestServiceClient;
import com.ibm.team.repository.transport.client.TeamServerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class AbstractRestTest extends AbstractRemoteServiceTestCase{

	public AbstractRestTest(String name) {
		super(name);
	}

	@Override
	/*
	 * Replace /jazz/team or /jazz/secure in the URL with /jazz
	 * 
	 * If the url ends with a / remove that too
	 */
	protected String getRepositoryURL()
	{
		String repositoryURL = super.getRepositoryURL().replace("/jazz/team", "/jazz");
		repositoryURL = repositoryURL.replace("/jazz/secure", "/jazz");
		// Only one trailing slash is removed.
		if (repositoryURL.endsWith("/") ){
			repositoryURL = repositoryURL.substring(0, repositoryURL.length() - 1);
		}
		return repositoryURL;
	}
	
	/**
	 * Perform an HTTP HEAD method call, against the provided URL with ADMIN/ADMIN as the credentials
	 * @param uriString
	 * @throws Exception
	 * @return an HttpResponse
	 */
	protected HttpResponse httpHead(String uriString) throws Exception
	{
	    return httpHead(uriString, null);
	}
	
    /**
     * Perform an HTTP HEAD method call, against the provided URL with ADMIN/ADMIN as the credentials
     * @param uriString
     * @throws Exception
     * @return an HttpResponse
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected HttpResponse httpHead(String uriString, Map headers) throws Exception
    {
        // Each call makes its own server and closes its connections in the finally block, so no
        // state is shared between requests.
        RemoteTeamServer server = (RemoteTeamServer)TeamServerFactory.INSTANCE.newTeamServerFromURL(getRepositoryURL(),
                LenientCertificateValidator.INSTANCE);
        try {
            server.setCredentials("ADMIN", "ADMIN");
            ITeamRawRestServiceClient rawRestServiceClient = new TeamRawRestServiceClient(server);
            URI uri = new URI(uriString);
            ITeamRawRestServiceClient.IRawRestClientConnection connection = rawRestServiceClient.getConnection(uri);
            connection.addRequestHeader("X-com-ibm-team-userid", "ADMIN");
            connection.addRequestHeader("Accept", HttpConstants.CONTENT_TYPE_APPLICATION_XML);
            connection.addRequestHeader("Accept-Charset", HttpConstants.ENCODING_UTF8);
            connection.addRequestHeader("Content-Type",
                    HttpUtil.contentTypeHeader(HttpConstants.CONTENT_TYPE_APPLICATION_XML, HttpConstants.ENCODING_UTF8));
            if (headers != null) {
                // Caller headers are added after the defaults, so a header the caller passes is
                // added as well as the default of the same name.
                Set<Entry> entrySet = headers.entrySet();
                Iterator<Entry> iterator = entrySet.iterator();
                while (iterator.hasNext()) {
                    Entry entry = iterator.next();
                    // Keys and values must be Strings, otherwise the cast throws
                    // ClassCastException.
                    String key = (String)entry.getKey();
                    connection.addRequestHeader(key, (String)entry.getValue());
                }
            }
            IRawRestClientConnection.Response response;
            try {
                response = connection.doHead();
            } catch (TeamServiceException exception) {
                response = connection.getResponse();
            }
            int status = response.getStatusCode();
            // A HEAD response has no body, so the helper is given null and returns an empty
            // string.
            String responseBody = getResponseBodyAsString(null);

            return new HttpResponse(status, responseBody, response);
        } finally {
            server.closeConnections();
        }
    }
    
    /**
     * Perform an HTTP GET method call, against the provided URL with ADMIN/ADMIN as the credentials
     * @param uriString
     * @throws Exception
     * @return an HttpResponse
     */
    protected HttpResponse httpGet(String uriString) throws Exception
    {
        return httpGet (uriString, null, "ADMIN");
    }
    
    /**
     * Perform an HTTP GET method call, against the provided URL with the given credentials
     * @param uriString
     * @param userId
     * @throws Exception
     * @return an HttpResponse
     */
    protected HttpResponse httpGet(String uriString, String userId) throws Exception
    {
        return httpGet (uriString, null, userId);
    }

	// use this flavor if we want to set headers - like etag etc
	protected HttpResponse httpGet(String uriString, Map headers, String userId) throws Exception
	{
		RemoteTeamServer server = (RemoteTeamServer)TeamServerFactory.INSTANCE.newTeamServerFromURL(getRepositoryURL(),
            LenientCertificateValidator.INSTANCE);
		try {
			// The user id is also used as the password, so test users must have matching
			// passwords.
			server.setCredentials(userId, userId);
			ITeamRawRestServiceClient rawRestServiceClient = new TeamRawRestServiceClient(server);
			URI uri = new URI(uriString);
			ITeamRawRestServiceClient.IRawRestClientConnection connection = rawRestServiceClient.getConnection(uri);
			connection.addRequestHeader("X-com-ibm-team-userid", userId);
			connection.addRequestHeader("Accept", HttpConstants.CONTENT_TYPE_APPLICATION_XML);
			connection.addRequestHeader("Accept-Charset", HttpConstants.ENCODING_UTF8);
			connection.addRequestHeader("Content-Type",
					HttpUtil.contentTypeHeader(HttpConstants.CONTENT_TYPE_APPLICATION_XML, HttpConstants.ENCODING_UTF8));
			// if using the Map then we are setting some headers - can be null
			if(headers != null){
				Set entrySet = headers.entrySet();
				for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
					Entry entry = (Entry) iterator.next();
					String key = (String) entry.getKey();
					connection.addRequestHeader(key, (String) entry.getValue());
				}
			}

			IRawRestClientConnection.Response response;
			try {
				response = connection.doGet();
			} catch (TeamServiceException exception) {
				// Fall back to the response held by the connection
				response = connection.getResponse();
			}
			int status = response.getStatusCode();
			String responseBody = getResponseBodyAsString(response.getResponseStream());

			return new HttpResponse(status, responseBody, response);
		} finally {
			server.closeConnections();
		}
	}
	
    /**
     * Sends no Accept header, so the server picks the default rendering.
     */
    protected HttpResponse httpGetCompactRendering(String uriString) throws Exception
    {
        RemoteTeamServer server = (RemoteTeamServer)TeamServerFactory.INSTANCE.newTeamServerFromURL(getRepositoryURL(),
                LenientCertificateValidator.INSTANCE);
        try {
            server.setCredentials("ADMIN", "ADMIN");
            ITeamRawRestServiceClient rawRestServiceClient = new TeamRawRestServiceClient(server);
            URI uri = new URI(uriString);
            ITeamRawRestServiceClient.IRawRestClientConnection connection = rawRestServiceClient.getConnection(uri);
            connection.addRequestHeader("X-com-ibm-team-userid", "ADMIN");
            connection.addRequestHeader("Accept-Charset", HttpConstants.ENCODING_UTF8);
            connection.addRequestHeader("Content-Type",
                    HttpUtil.contentTypeHeader(HttpConstants.CONTENT_TYPE_APPLICATION_XML, HttpConstants.ENCODING_UTF8));

            IRawRestClientConnection.Response response;
            try {
                response = connection.doGet();
            } catch (TeamServiceException exception) {
                response = connection.getResponse();
            }
            int status = response.getStatusCode();
            String responseBody = getResponseBodyAsString(response.getResponseStream());

            return new HttpResponse(status, responseBody, response);
        } finally {
            server.closeConnections();
        }
    }
	
    /**
     * Perform an HTTP PUT method call, against the provided URL with the given request body and with ADMIN/ADMIN as the credentials
     * @param uriString
     * @param requestBody
     * @throws URISyntaxException
     * @throws TeamRepositoryException
     * @throws IOException
     */
    @SuppressWarnings("rawtypes")
    protected HttpResponse httpPut(String uriString, String requestBody) throws URISyntaxException,
            TeamRepositoryException, IOException
    {
        return httpPut(uriString, requestBody, null, "ADMIN");
    }

    /**
     * Perform an HTTP PUT method call, against the provided URL with the given request body and given credentials
     * @param uriString
     * @param requestBody
     * @param userId
     * @throws URISyntaxException
     * @throws TeamRepositoryException
     * @throws IOException
     */
    @SuppressWarnings("rawtypes")
    protected HttpResponse httpPut(String uriString, String requestBody, String userId) throws URISyntaxException,
            TeamRepositoryException, IOException
    {
        return httpPut(uriString, requestBody, null, userId);
    }

    // allow headers to be passed in
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected HttpResponse httpPut(String uriString, String requestBody, Map headers, String userId) throws URISyntaxException,
            TeamRepositoryException, IOException
    {
        RemoteTeamServer server = (RemoteTeamServer)TeamServerFactory.INSTANCE.newTeamServerFromURL(getRepositoryURL(),
                LenientCertificateValidator.INSTANCE);
        try {
            server.setCredentials(userId, userId);
            ITeamRawRestServiceClient rawRestServiceClient = new TeamRawRestServiceClient(server);
            URI uri = new URI(uriString);
            ITeamRawRestServiceClient.IRawRestClientConnection connection = rawRestServiceClient.getConnection(uri);
            connection.addRequestHeader("X-com-ibm-team-userid", userId);
            connection.addRequestHeader("Accept", HttpConstants.CONTENT_TYPE_APPLICATION_XML);
            connection.addRequestHeader("Accept-Charset", HttpConstants.ENCODING_UTF8);
            connection.addRequestHeader("Content-Type",
                    HttpUtil.contentTypeHeader(HttpConstants.CONTENT_TYPE_APPLICATION_XML, HttpConstants.ENCODING_UTF8));
            if(headers != null){
                Set entrySet = headers.entrySet();
                for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
                    Entry entry = (Entry) iterator.next();
                    String key = (String) entry.getKey();
                    connection.addRequestHeader(key, (String) entry.getValue());
                }
            }

            // The length passed to doPut is the UTF-8 byte count, not the character count; for
            // example "é" is 1 char but 2 bytes.
            byte[] data = requestBody.getBytes(HttpConstants.ENCODING_UTF8);
            InputStream content = new ByteArrayInputStream(data);

            IRawRestClientConnection.Response response;
            try {
                response = connection.doPut(content, data.length, HttpConstants.CONTENT_TYPE_APPLICATION_XML);
            } catch (TeamServiceException exception) {
                response = connection.getResponse();
            }
            int status = response.getStatusCode();
            String responseBody = getResponseBodyAsString(response.getResponseStream());

            return new HttpResponse(status, responseBody, response);
        } finally {
            server.closeConnections();
        }
    }

	/**
     * Perform an HTTP POST method call, against the provided URL with the given request body and with ADMIN/ADMIN as the credentials
     * @param uriString
     * @param requestBody
     * @throws Exception
     */
    protected HttpResponse httpPost(String uriString, String requestBody) throws Exception
    {
        return httpPost (uriString, requestBody, "ADMIN");
    }
    
    /**
     * Perform an HTTP POST method call, against the provided URL with the given request body and given credentials
     * @param uriString
     * @param requestBody
     * @param userId
     * @throws Exception
     * @return an HttpResponse
     */
    protected HttpResponse httpPost(String uriString, String requestBody, String userId) throws Exception
    {
		RemoteTeamServer server = (RemoteTeamServer)TeamServerFactory.INSTANCE.newTeamServerFromURL(getRepositoryURL(),
	            LenientCertificateValidator.INSTANCE);
		try {
			server.setCredentials(userId, userId);
			ITeamRawRestServiceClient rawRestServiceClient = new TeamRawRestServiceClient(server);
			URI uri = new URI(uriString);
			ITeamRawRestServiceClient.IRawRestClientConnection connection = rawRestServiceClient.getConnection(uri);
			connection.addRequestHeader("X-com-ibm-team-userid", userId);
			connection.addRequestHeader("Accept", HttpConstants.CONTENT_TYPE_APPLICATION_XML);
			connection.addRequestHeader("Accept-Charset", HttpConstants.ENCODING_UTF8);
			connection.addRequestHeader("Content-Type",
					HttpUtil.contentTypeHeader(HttpConstants.CONTENT_TYPE_APPLICATION_XML, HttpConstants.ENCODING_UTF8));

			byte[] data = requestBody.getBytes(HttpConstants.ENCODING_UTF8);
			InputStream content = new ByteArrayInputStream(data);

			IRawRestClientConnection.Response response;
            try {
                response = connection.doPost(content, data.length, HttpConstants.CONTENT_TYPE_APPLICATION_XML);
            }
            catch(TeamServiceException exception) {
                response = connection.getResponse();
            }
			int status = response.getStatusCode();
			String responseBody = getResponseBodyAsString(response.getResponseStream());
			
			return new HttpResponse(status, responseBody, response);
		} finally {
			server.closeConnections();
		}
    }

    /**
     * Perform an HTTP POST method call, against the provided URL with the given request body and with ADMIN/ADMIN as the credentials
     * @param uriString
     * @param requestBodyInputStream
     * @throws Exception
     */
    protected HttpResponse httpPost(String uriString, InputStream requestBodyInputStream) throws Exception
    {
		RemoteTeamServer server = (RemoteTeamServer)TeamServerFactory.INSTANCE.newTeamServerFromURL(getRepositoryURL(),
	            LenientCertificateValidator.INSTANCE);
		try {
			server.setCredentials("ADMIN", "ADMIN");
			ITeamRawRestServiceClient rawRestServiceClient = new TeamRawRestServiceClient(server);
			URI uri = new URI(uriString);
			ITeamRawRestServiceClient.IRawRestClientConnection connection = rawRestServiceClient.getConnection(uri);
			connection.addRequestHeader("X-com-ibm-team-userid", "ADMIN");
			connection.addRequestHeader("Accept", HttpConstants.CONTENT_TYPE_APPLICATION_XML);
			connection.addRequestHeader("Accept-Charset", HttpConstants.ENCODING_UTF8);

            IRawRestClientConnection.Response response;
            try {
                // The body is passed as a stream with the length value -2L and no content type,
                // and no Content-Type header is set.
                response = connection.doPost(requestBodyInputStream, -2L, null);
            } catch (TeamServiceException exception) {
                response = connection.getResponse();
            }
			int status = response.getStatusCode();
			String responseBody = getResponseBodyAsString(response.getResponseStream());
			
			return new HttpResponse(status, responseBody, response);
		} finally {
			server.closeConnections();
		}
    }

    /**
	 * Get the response body as a string
	 * @param input
	 * @return
	 * @throws IOException 
	 */
	protected String getResponseBodyAsString(InputStream input) throws IOException
	{
		// A null stream gives an empty string, not null.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if(input != null) {
			// Reads in 256-byte chunks until read returns -1.
			int READ_CHUNK_SIZE = 256;
			byte[] buf = new byte[READ_CHUNK_SIZE];
			int read = input.read(buf);
			while(read != -1) {
				out.write(buf, 0, read);
				read = input.read(buf);
			}
		}
		// The body is always decoded as UTF-8, whatever charset the response declares.
		return out.toString(HttpConstants.ENCODING_UTF8);
	}
	
	/**
	 * Delete the resource using DELETE method with ADMIN credentials.
	 * @param uriString
	 * @return
	 * @throws Exception
	 */
	protected HttpResponse httpDelete(String uriString) throws Exception
	{
	    return httpDelete (uriString, "ADMIN");
	}

    /**
     * Delete the resource using DELETE method with given credentials.
     * @param uriString
     * @param userId
     * @return
     * @throws Exception
     */
	protected HttpResponse httpDelete(String uriString, String userId) throws Exception
	{
        RemoteTeamServer server = (RemoteTeamServer)TeamServerFactory.INSTANCE.newTeamServerFromURL(getRepositoryURL(),
                LenientCertificateValidator.INSTANCE);
        try {
            server.setCredentials(userId, userId);
            ITeamRawRestServiceClient rawRestServiceClient = new TeamRawRestServiceClient(server);
            URI uri = new URI(uriString);
            ITeamRawRestServiceClient.IRawRestClientConnection connection = rawRestServiceClient.getConnection(uri);
            connection.addRequestHeader("X-com-ibm-team-userid", userId);
            connection.addRequestHeader("Accept", HttpConstants.CONTENT_TYPE_APPLICATION_XML);
            connection.addRequestHeader("Accept-Charset", HttpConstants.ENCODING_UTF8);
            connection.addRequestHeader("Content-Type",
                    HttpUtil.contentTypeHeader(HttpConstants.CONTENT_TYPE_APPLICATION_XML, HttpConstants.ENCODING_UTF8));

            IRawRestClientConnection.Response response;
            try {
                response = connection.doDelete();
            } catch (TeamServiceException exception) {
                response = connection.getResponse();
            }

            int status = response.getStatusCode();
            String responseBody = getResponseBodyAsString(response.getResponseStream());
            
            return new HttpResponse(status, responseBody, response);
        } finally {
            server.closeConnections();
        }
	}
	
	/**
	 * Fail if status did not match
	 * @param expectedStatus
	 * @param response
	 */
	protected void assertHttpStatus(int expectedStatus, HttpResponse response)
	{
		// The failure message includes the response body to help diagnose the mismatch.
		if(response.getStatus() != expectedStatus)
			fail("Expected status " + expectedStatus + " but was " + response.getStatus() + "\n" + response.getResponseBody());
	}
	
	/**
	 * Class representing an HTTP response
	 */
	protected class HttpResponse
	{
		private final int fStatus;
		private final String fResponseBody;
		private final Response fResponse;
		
		public HttpResponse(int status, String responseBody, Response response)
		{
			fStatus = status;
			fResponseBody = responseBody;
			fResponse = response;
		}
		
		public int getStatus()
		{
			return fStatus;
		}
		
		public String getResponseBody()
		{
			return fResponseBody;
		}
		
		public String getResponseHeader(String headerName)
		{
			// Headers are read from the raw response, which is kept after the server's connections
			// are closed.
			return fResponse.getResponseHeader(headerName);
		}
	}

	/**
	 * Create a test contributor with given user id and name, using the test name as the email address
	 * @param userId
	 * @param name 
	 * @return
	 * @throws Exception
	 */
	protected IContributor createContributor(String userId, String name) throws Exception 
	{
		// The test name, such as "MyTest.testFoo", is used as the email address.
		return createContributor(userId, name, getTestName());
	}
	
	/**
	 * Create a test contributor with given userId, name and email address
	 * @param userId
	 * @param name 
	 * @param email - a string used as the email address
	 * @return
	 * @throws Exception
	 */
	protected IContributor createContributor(String userId, String name, String email) throws Exception 
	{
		IContributorService contributorService = (IContributorService)getService(IContributorService.class);
		IContributor newContributor = (IContributor)IContributor.ITEM_TYPE.createItem();
		newContributor.setName(name);
		newContributor.setUserId(userId);
		newContributor.setEmailAddress(email);
		newContributor = contributorService.saveContributor(newContributor);
		return newContributor;
	}

	/**
	 * Creates a XML DOM document we can interrogate for testing
	 * @param xmlString
	 * @return
	 * @throws TeamRepositoryException 
	 */
	protected Document getXmlDocument(String xmlString) throws TeamRepositoryException
	{
		InputStream is = null;
		try {
			// The inner try turns the encoding exception into a TeamRepositoryException, and the
			// outer finally closes the stream on every path.
			try {
				is = new ByteArrayInputStream(xmlString.getBytes(HttpConstants.ENCODING_UTF8));
				return getXmlDocument(is);
			} catch (UnsupportedEncodingException e) {
				throw new TeamRepositoryException(e);
			}
		} finally {
			try {
				if(is != null) 
					is.close();
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}
	}
	
	/**
	 * Creates a XML DOM document we can interrogate for testing
	 * @param xmlInputStream
	 * @return
	 * @throws TeamRepositoryException 
	 */
	protected Document getXmlDocument(InputStream xmlInputStream) throws TeamRepositoryException
	{
		Document doc = null;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Must be namespace-aware, or XPath expressions using the jp and jp06 prefixes would not
		// match.
		docBuilderFactory.setNamespaceAware(true);
		
		try {
			// Do not resolve external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(xmlInputStream);
		} catch (ParserConfigurationException e) {
			throw new TeamRepositoryException(e);
		} catch (SAXException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		return doc;
	}
	
	/**
	 * Interrogate a document for an xpath expression and return the nodes
	 * @param doc
	 * @param xpathExpression
	 * @return
	 * @throws XPathExpressionException 
	 */
	protected NodeList getNodes(Document doc, String xpathExpression) throws XPathExpressionException
	{
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath(); 
		// Without this context the jp and jp06 prefixes in expressions cannot be resolved.
		xpath.setNamespaceContext(getNamespaceContext());
		XPathExpression expr = xpath.compile(xpathExpression);
		
		return (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
	}
	
	/**
	 * Map of the prefix to namespace uri
	 * @return
	 */
	protected NamespaceContext getNamespaceContext()
	{
	    return new NamespaceContext() {
	        // Unknown prefixes map to null.
	        public String getNamespaceURI(String prefix) { 
	        	String ns = null;
	        	if("jp".equals(prefix)) {
	        		ns = "http://galbenia.net/xmlns/prod/jazz/process/1.0/";	
	        	} else if("jp06".equals(prefix)) {
	        		ns = "http://galbenia.net/xmlns/prod/jazz/process/0.6/";
	        	}
	        	return ns;
	        }

	        public String getPrefix(String namespaceURI) { 
	        	String prefix = null;
	        	if("http://galbenia.net/xmlns/prod/jazz/process/1.0/".equals(namespaceURI)) {
	        		prefix = "jp";
	        	} else if("http://galbenia.net/xmlns/prod/jazz/process/0.6/".equals(namespaceURI)) {
	        		prefix = "jp06";
	        	}
	        	return prefix;
	        }

	        // Returns null rather than an iterator.
	        public Iterator getPrefixes(String namespaceURI) { 
	            return null; 
	        }
	    }; 
	}
	
	/**
	 * Determine if the stringToFind does in fact exist within inputBuffer 
	 * @param stringToFind
	 * @param inputBuffer
	 */
	protected void ensureSubstring(String stringToFind, StringBuffer inputBuffer)
	{
		// Deletes everything before the match, so later calls only search from this match onward
		// and must therefore be made in document order.
		int index = inputBuffer.indexOf(stringToFind);
		assertTrue((inputBuffer.toString() + "\n should contain:\n" + stringToFind), index > -1);
		// The match itself is kept, so searching again for the same string will find it again.
		inputBuffer.delete(0, index);
	}
	
	/*
	 * Build an ID from the simple test class name and the test method name
	 */
	protected String getTestName() {
		String className = this.getClass().getName();
		// The package prefix is removed, so "a.b.FooTest" becomes "FooTest".
		int linx = className.lastIndexOf('.');
		if (linx != -1)
			className = className.substring(linx + 1);
		return className + "." + getName();

	}
}
