/*
 * Builds servlet URLs for a ReqPro server and project, sends GET, PUT and DELETE requests with
 * Basic authentication through Apache Commons HttpClient, and offers XPath and DOM-to-string
 * helpers for the XML that is exchanged. The URL builders nest: each project-level URL starts from
 * buildProjectURL, which starts from buildServletUrl. A request goes through openConnection, which
 * creates the method, sets the auth header and sets the URI. A client cached per host then
 * executes it, and Response wraps the status, the Error-Message header and the body stream. The
 * client cache is a static map shared by every caller.
 */
package com.ibm.rdm.integration.common;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.RRCNamespaceContext;
import com.ibm.rdm.repository.client.HTTP;
import com.ibm.rdm.repository.client.secure.SSLProtocolSocketFactory;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.xml.type.internal.DataValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceUtils {

	public static final String ReqPro_servletPath = "/Servlet/project/";
	public static final String ReqPro_requirementPath = "/requirement/";
	public static final String ReqPro_packagePath = "/package/";
	public static final String ReqPro_schemaPath = "/schema/";
	public static final String ReqPro_requirementTypePath = "/requirementtype/";
	public static final String ReqPro_tLogMap = "/tlogmap/";
	private static final String resource_protocol = "rpc://";

	/**
	 * Keyed by host name alone, so the first client created for a host is reused for later URLs on
	 * that host, whatever their port or scheme.
	 */
	private static Map<String, HttpClient> httpClientMap = new HashMap<String, HttpClient>();

	// example: http://ReqProServer/Servlet/project/
	public static URL buildServletUrl (String server) throws MalformedURLException
	{
		StringBuffer buf = new StringBuffer();		
		buf.append(server);
		buf.append(ReqPro_servletPath);
		return new URL(buf.toString());	
	}

	// example: http://ReqProServer/Servlet/project/ProjectID
	public static URL buildProjectURL (String server, String project) throws MalformedURLException, UnsupportedEncodingException
	{
		StringBuffer buf = new StringBuffer();
		buf.append(buildServletUrl(server).toString());
		buf.append(ResourceUtils.encode(project));
		return new URL(buf.toString());
	}

	// example: http://ReqProServer/Servlet/project/ProjectID/package/
	public static URL buildPackageUrl (String server, String project) throws Exception
	{
		StringBuffer buf = new StringBuffer();
		buf.append(buildProjectURL(server, project).toString());
		buf.append(ReqPro_packagePath);
		return new URL(buf.toString());
	}

	// example: http://ReqProServer/Servlet/project/ProjectID/schema/
	public static URL buildSchemaUrl (String server, String project) throws Exception
	{
		StringBuffer buf = new StringBuffer();
		buf.append(buildProjectURL(server, project).toString());
		buf.append(ReqPro_schemaPath);
		return new URL(buf.toString());
	}
	
	// example: http://ReqProServer/Servlet/project/ProjectID/tlogmap/
	public static URL buildTlogMapURL (String server, String project) throws Exception
	{
		StringBuffer buf = new StringBuffer();
		buf.append(buildProjectURL(server, project).toString());
		buf.append(ReqPro_tLogMap);
		return new URL(buf.toString());
	}

	// example: http://ReqProServer/Servlet/project/ProjectID/tlogmap/?objectID=ProjectGuid
	public static URL buildTlogMapURLID(ReqProConnection connection) throws Exception
	{
		StringBuffer buf = new StringBuffer();
		buf.append(buildProjectURL(connection.getReqProServer(), connection.getReqProProject()).toString());
		buf.append(ReqPro_tLogMap);
		buf.append("?objectID="); //$NON-NLS-1$
		// The GUID is appended as given, without URL encoding.
		buf.append(connection.getProjectGuid());
		return new URL(buf.toString());
	}
	
	public static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8"); //$NON-NLS-1$
	}

	/**
	 * Same as encode but never throws: on failure it logs, hands the exception to RepositoryUtil,
	 * then falls back to the platform default encoding through the deprecated single-argument
	 * URLEncoder.encode.
	 */
	public static String encode2(String value) {
	    try {
	        return URLEncoder.encode(value, "UTF-8"); //$NON-NLS-1$
	    } catch (UnsupportedEncodingException e) {
	        RDMPlatform.log("com.ibm.rdm.integration.common", e); //$NON-NLS-1$
	        RepositoryUtil.handleUnsupportedEncodingException(e);
	        return URLEncoder.encode(value);
	    }
	}

	/**
	 * Only GET, PUT, DELETE, HEAD and POST create a method; for any other value httpMethod stays
	 * null and setAuthenticationHeader fails with a NullPointerException.
	 */
	private static HttpMethodBase openConnection (HTTP.Method method, URL url, String username, String password) throws Exception {
		HttpMethodBase httpMethod = null;
		if (HTTP.Method.GET == method) {
			httpMethod = new GetMethod();
		}
		else if (HTTP.Method.PUT == method) {
			httpMethod = new PutMethod();
		}
		else if (HTTP.Method.DELETE == method) {
			httpMethod = new DeleteMethod();
		}
		else if (HTTP.Method.HEAD == method) {
			httpMethod = new HeadMethod();
		}
		else if (HTTP.Method.POST == method) {
			httpMethod = new PostMethod();
		}
		
		setAuthenticationHeader(httpMethod, username, password);
		// The true flag tells HttpClient the string is already escaped, which is why the builders
		// URL-encode the project name before this point.
		URI uri = new URI(url.toString(), true);
		httpMethod.setURI(uri);
		return httpMethod;
	}

	private static void setAuthenticationHeader(HttpMethodBase method, String username, String password) {
		StringBuilder sb = new StringBuilder();
		sb.append(username);
		sb.append(":");
		sb.append(password);
		// Example: user "u" and password "p" give the header "Basic dTpw". The bytes come from the
		// platform default charset.
		String encoding = new String(DataValue.Base64.encode(sb.toString().getBytes()));
		method.setRequestHeader("Authorization", "Basic " + encoding); //$NON-NLS-1$
	}

	private static HttpClient getHttpClient(URL url) {
		HttpClient httpClient = httpClientMap.get(url.getHost());
		if (httpClient == null) {
			httpClient = new HttpClient();
			// For https, a URL without an explicit port is sent to 443. The custom Protocol uses
			// SSLProtocolSocketFactory and is registered globally under "https", so it applies to
			// every HttpClient in the JVM, not just this one.
			if ("https".equalsIgnoreCase(url.getProtocol())) {
				int port = url.getPort();
				if (url.getPort() == -1) {
					port = 443;
				}
				Protocol myhttps = new Protocol("https", SSLProtocolSocketFactory.INSTANCE, 443); //$NON-NLS-1$
				Protocol.registerProtocol("https", myhttps); //$NON-NLS-1$
				httpClient.getHostConfiguration().setHost(url.getHost(), port, myhttps);
			}
			httpClientMap.put(url.getHost(), httpClient);
		}
		return httpClient;
	}

	public static Response get(URL url, String username, String password) throws Exception {
		HttpMethodBase method = openConnection(HTTP.Method.GET, url, username, password);
		// The status returned by executeMethod is ignored here; Response reads it from the method
		// instead. The connection is not released, because the caller reads the body stream.
		getHttpClient(url).executeMethod(method);
		return new Response(method);
	}

	public static Response put(URL url, String username, String password, String content) throws Exception {
		// openConnection returns a PutMethod for PUT, so this cast holds.
		PutMethod method = (PutMethod) openConnection(HTTP.Method.PUT, url, username, password);
		method.addRequestHeader(new Header("Content-Type", "text/xml")); //$NON-NLS-1$ //$NON-NLS-2$
		// The content is sent as UTF-8, and passing the exact byte length lets the entity declare
		// a correct Content-Length.
		byte[] utf8 = content.getBytes("UTF-8"); //$NON-NLS-1$ 
		ByteArrayInputStream in = new ByteArrayInputStream(utf8);
		RequestEntity requestEntity = new InputStreamRequestEntity(in, utf8.length, "text/xml"); //$NON-NLS-1$ 
		method.setRequestEntity(requestEntity);
		getHttpClient(url).executeMethod(method);
		return new Response(method);
	}

	public static Response delete(URL url, String username, String password) throws Exception {
		HttpMethodBase method = openConnection(HTTP.Method.DELETE, url, username, password);
		getHttpClient(url).executeMethod(method);
		return new Response(method);
	}

	/**
	 * Snapshot of an executed method: status code, server error text and an open body stream,
	 * which the caller must read.
	 */
	public static class Response {

		private int code;
		/**
		 * Stays empty when the server sends no Error-Message header.
		 */
		private String errorMessage = ""; //$NON-NLS-1$
		private InputStream inputStream;
		
		private final static String header_error_code = "Error-Code"; //$NON-NLS-1$
		private final static String header_error_source = "Error-Source"; //$NON-NLS-1$
		private final static String header_error_message = "Error-Message"; //$NON-NLS-1$

		private Response(HttpMethodBase method) throws Exception {
			code = method.getStatusCode();
			if (method.getResponseHeader(header_error_message) != null) {
				errorMessage = method.getResponseHeader(header_error_message).getValue();
			}
			// If reading the body fails while an Error-Message header is present, the failure is
			// logged with code, source and message. The exception is then rethrown: a
			// FileNotFoundException as is, anything else wrapped with the server message. Without
			// the header, the original IOException propagates.
			try {
				inputStream = method.getResponseBodyAsStream();
			}
			catch (IOException e) {
				Header errorHeader = method.getResponseHeader(header_error_message);
				String message = errorHeader != null ? errorHeader.getValue() : null;
				if (message != null) {
					Exception newExc = null;
					if (e instanceof FileNotFoundException){
						newExc = e;
					}
					else {
						newExc = new Exception(message, e);
					}
					
					// Expects Error-Code and Error-Source to come with Error-Message; their values
					// are read without null checks.
					String details = method.getResponseHeader(header_error_code).getValue() + ": " +				//$NON-NLS-1$
					method.getResponseHeader(header_error_source).getValue() + ": " +				//$NON-NLS-1$
					method.getResponseHeader(header_error_message).getValue();
					
					RDMPlatform.log("com.ibm.rdm.integration.common", details, newExc, IStatus.ERROR); //$NON-NLS-1$
					throw newExc;
				}
				throw e;
			}
		}

		public int getCode() {
			return code;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
		
		public InputStream getInputStream() {
			return inputStream;
		}
		
	}
	
	/**
	 * src may be a Document or a Node. Prefixes in the path resolve through RRCNamespaceContext,
	 * and the result is null when nothing matches.
	 */
	public static Node findNode(String path, Object src) throws Exception {
		XPathExpression expr = xpath(path);
		return (Node) expr.evaluate(src, XPathConstants.NODE);
	}
	
	public static NodeList findNodes(String path, Object src) throws Exception {
		XPathExpression expr = xpath(path);
		return (NodeList) expr.evaluate(src, XPathConstants.NODESET);
	}

    /**
     * A new factory is created and the expression compiled on every call; nothing is cached.
     */
    private static XPathExpression xpath(String expr) throws Exception {
    	XPathFactory factory= XPathFactory.newInstance();
		XPath xpath= factory.newXPath();
    	xpath.setNamespaceContext(RRCNamespaceContext.getInstance());
    	return xpath.compile(expr);
    }
    
	/**
	 * Serializes only the root element. Transformer failures are logged and not thrown, so the
	 * caller gets whatever was written, possibly an empty string.
	 */
	public static String getDocumentToString(Document xmlDoc) {
		Element element = xmlDoc.getDocumentElement();
		Source source = new DOMSource(element);
		StringWriter writer = new StringWriter();
		Result result = new StreamResult(writer);
		try {
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			RDMPlatform.log("com.ibm.rdm.integration.common", e); //$NON-NLS-1$
		} catch (TransformerFactoryConfigurationError e) {
			RDMPlatform.log("com.ibm.rdm.integration.common", e); //$NON-NLS-1$
		} catch (TransformerException e) {
			RDMPlatform.log("com.ibm.rdm.integration.common", e); //$NON-NLS-1$
		}
		return writer.toString();
	}
	
	public static void buildAttribute(Element reqElement, String namespaceURI, String qualifiedName, String value) {
		if (namespaceURI != null) {
			reqElement.setAttributeNS(namespaceURI, qualifiedName, value);
			// Sets the prefix from RRCNamespaceContext for this namespace, so the serialized
			// attribute carries that prefix whatever the prefix in qualifiedName.
			reqElement.getAttributeNodeNS(namespaceURI, qualifiedName).setPrefix(RRCNamespaceContext.getInstance().getPrefix(namespaceURI));
		} else {
			reqElement.setAttribute(qualifiedName, value);
		}
	}
	
	/**
	 * Unlike getDocumentToString, serializes the whole Document node and lets TransformerException
	 * reach the caller.
	 */
	public static String writeDocument(Document newDoc) throws TransformerException {
		TransformerFactory tranFactory = TransformerFactory.newInstance();
		Transformer transformer = tranFactory.newTransformer();
		Source src = new DOMSource(newDoc);
		StreamResult res = new StreamResult(new StringWriter());
		transformer.transform(src, res);
		return res.getWriter().toString();
	}
	
	public static String convertToRPC (String url) {
		if (url.startsWith("https://")) { //$NON-NLS-1$
			return url.replaceFirst("https://",resource_protocol); //$NON-NLS-1$
		}else{
			return url.replaceFirst("http://",resource_protocol); //$NON-NLS-1$
		}
	}


}
