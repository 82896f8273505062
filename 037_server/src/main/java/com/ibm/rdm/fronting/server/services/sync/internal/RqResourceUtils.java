/*
 * HTTP and XML helpers for sync. They build and serialize DOM documents, rewrite http and https
 * URLs to the rpc scheme, and send requests with Basic authentication. execute builds a method
 * object through openConnection, attaches any body, runs it on an HttpClient cached per scheme and
 * authority, and wraps the result in Response. Response leaves the body stream open, so the caller
 * must close it. The client map is shared static state, guarded by its own lock in getHttpClient.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.services.internal.http.HTTP;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RqResourceUtils {
	
	private static Map<String,HttpClient> httpClientMap = new HashMap<String, HttpClient>();

	private static final String resource_protocol = "rpc://";

	public static void buildAttribute(Element reqElement, String name,
			String value) {
		reqElement.setAttribute(name, value);

	}
	
	/**
	 * Runs an identity transform with default output settings and returns the document as one
	 * string.
	 */
	public static String writeDocument(Document newDoc)
			throws TransformerException {
		
		TransformerFactory tranFactory = TransformerFactory.newInstance();
		Transformer transformer = tranFactory.newTransformer();
		Source src = new DOMSource(newDoc);
		StreamResult result = new StreamResult(new StringWriter());
		transformer.transform(src, result);
		return result.getWriter().toString();
	}
	
	public static String convertToRPC(String url) {
		if (url.startsWith("https://")) {
			return url.replaceFirst("https://", resource_protocol);
		}
		return url.replaceFirst("http://", resource_protocol);
	}

	/**
	 * Handles GET, PUT, DELETE, HEAD and POST. For any other method, methodObj stays null and the
	 * header call then throws NullPointerException.
	 */
	private static HttpMethodBase openConnection(HTTP.Method method, URL url, String username, String password)
			throws Exception {
		
		HttpMethodBase methodObj = null;
		
		//detect the http method type
		if(HTTP.Method.GET == method) {
			methodObj = new GetMethod();
		}else if (HTTP.Method.PUT == method){
			methodObj = new PutMethod();
		}else if (HTTP.Method.DELETE == method){
			methodObj = new DeleteMethod();
		}else if (HTTP.Method.HEAD == method){
			methodObj = new HeadMethod();
		}else if (HTTP.Method.POST == method){
			methodObj = new PostMethod();
		}
		setAuthenticationHeader(methodObj,username, password);
		// the URL string is taken as already escaped
		URI uri = new URI(url.toString(), true);
		methodObj.setURI(uri);
		return methodObj;
	}
	

	/**
	 * Sends one request, authenticated as the given user, with the given body (for PUT and POST;
	 * null for none) and returns the response. Each server has its own client, made on first use.
	 */
	public static Response execute(HTTP.Method method, URL url, String username, String password,
			String content, String contentType) throws Exception {
		HttpMethodBase methodObj = openConnection(method, url, username, password);
		// A body passed with GET, DELETE or HEAD is dropped without notice, because only
		// entity-enclosing methods can carry one.
		if (content != null && methodObj instanceof EntityEnclosingMethod) {
			((EntityEnclosingMethod) methodObj).setRequestEntity(new StringRequestEntity(content, contentType, "UTF-8")); //$NON-NLS-1$
		}
		// An error status such as 404 does not throw here; it is returned as the Response code.
		getHttpClient(url).executeMethod(methodObj);
		return new Response(methodObj);
	}

	private static HttpClient getHttpClient(URL url) {
		String server = new StringBuilder(url.getProtocol()).append("://").append(url.getAuthority()).toString(); //$NON-NLS-1$
		synchronized (httpClientMap) {
			HttpClient client = httpClientMap.get(server);
			if (client == null) {
				client = new HttpClient(new MultiThreadedHttpConnectionManager());
				httpClientMap.put(server, client);
			}
			return client;
		}
	}

	private static void setAuthenticationHeader(HttpMethodBase m, String username,
			String password) {
		// A null username or password appears as the text "null". For example, u and p give "u:p",
		// which is then Base64-encoded from the platform-default bytes.
		String credentials = new StringBuilder(String.valueOf(username)).append(":").append(password).toString();
		String encoding = new String(Base64.encodeBase64(credentials.getBytes()));
		m.setRequestHeader("Authorization", new StringBuilder("Basic ").append(encoding).toString());
	}
	
	public static class Response {
		private int code;

		private InputStream inputStream;
		
		private final static String header_error_message = "Error-Message";

		/**
		 * The status code is read before the body, so it is stored even when reading the body
		 * fails.
		 */
		private Response(HttpMethodBase method) throws Exception {
			
			this.code = method.getStatusCode();
			//don't terminate connection prematurely. Users are responsible for closing the stream. 
			try {
				
				inputStream = method.getResponseBodyAsStream();
				
			}catch (IOException e) {
				
				// Reads the error message header from the response; a missing header
				// gives null.
				String message = headerValue(method, header_error_message);
				// When the header is present, a FileNotFoundException is rethrown unchanged and
				// any other IOException is wrapped with the header text as its message. When the
				// header is missing, the original exception is rethrown.
				if (message != null) {
					Exception newExc;
					if( e instanceof FileNotFoundException ){
						newExc = e;
					}else{
						 newExc = new Exception(message, e);
					}
					
					throw newExc;
				} 
				throw e;
			}
		}

		public int getCode() {
			return this.code;
		}

		public InputStream getInputStream() {
			return this.inputStream;
		}

		private static String headerValue(HttpMethodBase method, String name) {
			Header header = method.getResponseHeader(name);
			return header == null ? null : header.getValue();
		}
	}
}
