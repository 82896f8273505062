/*
 * Talks HTTP to a server whose login can go through Basic auth or a form post to
 * /j_security_check. login sets up the session, and the GET, PUT and DELETE methods then send the
 * stored Cookie and Authorization values with each request. Each request method returns a copy of
 * the response headers plus extra jrs_ keys for the status code and body. A plain-HTTP GET that is
 * redirected to a different scheme moves the stored server URL, and all later requests, to HTTPS.
 * httpGetAndUpdateResource can also rewrite some XML bodies line by line, moving a name attribute
 * into a dc:title element.
 */
package com.ibm.rdm.fronting.server.services.migration;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.util.ByteArrayBuffer;

public class JRSHttpClient extends RationalHttpClient {
	
	public static final String INTEGRATION_PATH = "/resources/rdm/resources";
	public static final String JRS_RESPONSE_CONTENT = "jrs_responseContent";
	public static final String JRS_RESPONSE_MESSAGE = "jrs_responseMessage";
	public static final String JRS_RESPONSE_CODE = "jrs_responseCode";
	public static final String JRS_RESPONSE_HEADER = "jrs_responseHeader";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
	public static final String JRS_AUTH_RESPONSE = "X-com-ibm-team-repository-web-auth-msg";
	/**
	 * Cookie header value sent on each request once non-empty; only storeSessionInfo rebuilds it.
	 */
	private String setCookie = "";
	/**
	 * Authorization header value; set only by the Basic branch of login, after which every GET,
	 * PUT and DELETE carries it.
	 */
	private String setCreds = "";
	private static final String SESSION_KEY = "JSESSIONID";
	private static final String SESSION_SSO = "JSESSIONIDSSO";
	private static final String WAS_KEY = "LtpaToken";
	/**
	 * Mirrors the JVM-wide redirect default that login sets on HttpURLConnection; the setting is
	 * static, so it affects every connection in the process.
	 */
	private boolean followRedirect = true;
	private static Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Connect and read timeout for each connection, in milliseconds (60,000, one minute).
	 */
	private static final int timeout = 60 * 1000;
	/**
	 * Starts false and becomes true once, when a GET is redirected to another scheme; nothing sets
	 * it back.
	 */
	private boolean sslConnection = false;
	/**
	 * True only while login runs, so the GETs it issues record any session cookies they receive.
	 */
	private boolean storeInfo = false;
	/**
	 * Set when the first login GET shows a Server header containing WebSphere; it changes how the
	 * login post is sent.
	 */
	private boolean isWas = false;
	
	/**
	 * Leaves serverURL null, so a URL must be set before any request: every request method
	 * dereferences it.
	 */
	public JRSHttpClient() {
		this.serverURL = null;
	}

	public JRSHttpClient(String url) throws MalformedURLException {
		super(url);
	}


	public JRSHttpClient(String scheme, String host, int port,String path) throws MalformedURLException {
		super(scheme,host,port,path);
	}
	
	/**
	 * Fetches the integration path first, both to check the server type and to read its
	 * WWW-Authenticate challenge. It then follows either the Basic branch or the form-login
	 * branch. A failed Basic login throws SecurityException, and a form login marked authfailed
	 * throws Exception.
	 */
	public void login(String username, String password) throws Exception {
		this.username = username;
		this.password = password;
		this.storeInfo = true;
		URLConnection connection = null;
		
		Map<String,Object> responseMap = httpGet(INTEGRATION_PATH);
		
		// The value is the header's List<String> from the copied map, so contains tests its
		// toString form, for example "[WebSphere Application Server]".
		Object server = responseMap.get("Server");
		if (server != null && server.toString().contains("WebSphere")){
			isWas = true;
			//WebSphere: disable automatic redirects
			followRedirect = false;
			HttpURLConnection.setFollowRedirects(followRedirect);
			HttpsURLConnection.setFollowRedirects(followRedirect);
		}
		
		String authenticationURL = serverURL.toString() + "/j_security_check";
		String wwwAuthHeader = (String)responseMap.get(WWW_AUTHENTICATE_HEADER);
		// Basic realm must sit at the very start of the challenge, compared case-insensitively;
		// any other challenge, or none, takes the form branch.
		if ((wwwAuthHeader != null) && (wwwAuthHeader.toLowerCase().indexOf("basic realm") == 0)) {
			StringBuffer sb = new StringBuffer();
			sb.append(username);
			sb.append(":");
			sb.append(password);
			// Encodes "user:password" with the platform default charset; for user "a" and password
			// "b" this gives "Basic YTpi".
			this.setCreds = "Basic " + new String(Base64.encodeBase64(sb.toString().getBytes()));
			// Repeats the request now that httpGet adds the Authorization header. Only a 401
			// counts as failure; any other code is accepted.
			responseMap = httpGet(INTEGRATION_PATH);
			Integer responseCode = (Integer)responseMap.get(JRS_RESPONSE_CODE);
			if (responseCode == 401) {
				this.storeInfo = false;
				throw new SecurityException("jazz login failed");			
			}
		} else{
			// These two GETs run while storeInfo is true, so they pick up the session cookies the
			// form post needs.
			responseMap = httpGet("/auth/authrequired");
			responseMap = httpGet("/authenticated/identity");
			// Both values are URL-encoded; String.valueOf turns a null name or password into the
			// text "null" rather than failing.
			String authenticationString = "j_username=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
					+ "&j_password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
			if (isWas){
				// Against WebSphere the credentials go in the query string as well as in the form
				// body.
				authenticationURL += "?" + authenticationString;
			}
			if (sslConnection){
				connection = (HttpsURLConnection) getAndPut(authenticationURL, authenticationString);		
			}else{
				connection =  (HttpURLConnection) getAndPut(authenticationURL, authenticationString);					
			}
			Map<String, List<String>> header = connection.getHeaderFields();
			String sNewURL = "";	
			int responseCode;
			if (sslConnection){
				responseCode = ((HttpsURLConnection) connection).getResponseCode();
			}else{
				responseCode = ((HttpURLConnection) connection).getResponseCode();
			}
			// For a 3xx reply the Location is resolved against the server URL, and only its path
			// is kept on the server's own base.
			if ((responseCode >= 300) && (responseCode < 400)){ 
				sNewURL = connection.getHeaderField("Location");
				URL url = new URL(serverURL, sNewURL);
				sNewURL = serverURL.toString() + url.getPath();	
				url = new URL(sNewURL);
			}
		
			String authenticationResponse = connection.getHeaderField(JRS_AUTH_RESPONSE);
			// A missing auth header is treated the same as authrequired, and both lead to another
			// post.
			if ("authrequired".equals(authenticationResponse) || (authenticationResponse == null)) {
				if ((setCookie == null) || (setCookie.equals(""))) {
					//no session cookie yet: follow redirects again
					this.followRedirect = true;
					HttpURLConnection.setFollowRedirects(followRedirect);
					HttpsURLConnection.setFollowRedirects(followRedirect);
				}
				connection = getAndPut(authenticationURL, authenticationString);		

				// A second authrequired reply leads to a post, storing the cookies it returns, and
				// then one more post that carries them.
				if ((connection == null || connection.getHeaderFields() == null || 
						"authrequired".equals(connection.getHeaderField(JRS_AUTH_RESPONSE)))){
					//retry the login post, storing the session cookies in between
					connection = getAndPut(authenticationURL, authenticationString);	
					header = connection.getHeaderFields();
					storeSessionInfo(header);
					connection = getAndPut(authenticationURL, authenticationString);	
				}
				header = connection.getHeaderFields();
			}
			// Stores cookies from the final login response so later requests send the new session.
			storeSessionInfo(header);
			authenticationResponse = connection.getHeaderField(JRS_AUTH_RESPONSE);
			if ("authfailed".equals(authenticationResponse)) {
				this.storeInfo = false;
				throw new Exception("jazz login failed");
			}	
			// Reads the response body to its end and discards it before disconnecting.
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line = null;
			String sCookie = "";
			while ((line = inputReader.readLine()) != null) {
				sCookie += line + "\n";
			}
			inputReader.close();
			if (sslConnection){
				((HttpsURLConnection) connection).disconnect();
			}else{
				((HttpURLConnection) connection).disconnect();
			}
		}
		// Turns off cookie capture for plain GETs once login is done; delete still stores cookies
		// on its own.
		this.storeInfo = false;
	}
	
	/**
	 * Sends one form post and returns the connection without reading its status, so the caller can
	 * check the code and headers. A GET is sent first: on WebSphere to the post URL itself,
	 * otherwise to the integration path. While login is running, that GET can refresh setCookie
	 * before the post copies it.
	 */
	private URLConnection getAndPut(String url, String content) throws ProtocolException, IOException, SocketTimeoutException{
		URLConnection connection = null;
		URL cookieURL = new URL(url);
		if (isWas){
			httpGet(url);
		}else{
			httpGet(INTEGRATION_PATH);
		}
		if (sslConnection){
			connection = (HttpsURLConnection) cookieURL.openConnection();
			((HttpsURLConnection) connection).setRequestMethod("POST");
		}else{
			connection =  (HttpURLConnection) cookieURL.openConnection();
			((HttpURLConnection) connection).setRequestMethod("POST");
		}
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
	
		connection.setDoOutput(true);
		if ((setCookie != null) && (setCookie.length() > 0)) {
			connection.addRequestProperty("Cookie", setCookie);
		}
		// The body is written with the platform default charset, which is enough because login
		// URL-encodes it first.
		connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
		OutputStreamWriter outputWriter = new OutputStreamWriter(connection.getOutputStream()); 
		outputWriter.write(content);
		outputWriter.flush();
		outputWriter.close();
		return connection;
	}
	

	@Override
	public Map<String,Object> httpGet(String path) throws ProtocolException, IOException, SocketTimeoutException {
		String getPath = null;
		URLConnection connection = null;
		if (path.startsWith(serverURL.getPath())){
			getPath = serverURL.getProtocol() + "://" + serverURL.getHost() + ":" + serverURL.getPort() +  path;
		}else{
			getPath = serverURL.toString() + path;
		}
		if (sslConnection){
			connection = (HttpsURLConnection) new URL(getPath).openConnection();
			((HttpsURLConnection) connection).setRequestMethod("GET");
		}else{
			connection =  (HttpURLConnection) new URL(getPath).openConnection();
			((HttpURLConnection) connection).setRequestMethod("GET");
		}
		connection.setDoInput(true);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		if ((setCookie != null) && (setCookie.length() > 0)) {
			connection.setRequestProperty("Cookie", setCookie);
		}
		if ((setCreds != null) && (setCreds.length() > 0)) {
			connection.setRequestProperty("Authorization", setCreds);
		}
		int responseCode;
		if (sslConnection){
			responseCode = ((HttpsURLConnection) connection).getResponseCode();
		}else{
			// Java's automatic redirects do not cross between http and https, so such a redirect
			// arrives here as a 3xx with a Location header.
			if ((((HttpURLConnection) connection).getResponseCode() >= 300) && (((HttpURLConnection) connection).getResponseCode() < 400)){
				String sNewURL = connection.getHeaderField("Location");
				URL forward = new URL(sNewURL);
				// This compares the two protocol strings by value.
				if (!forward.getProtocol().equals(serverURL.getProtocol())){
					// Switches the stored server URL to the scheme and port of the redirect
					// target. From here on, every request on this client goes over HTTPS.
					sNewURL= switchedServerURL(forward);
					super.setServerURL(new URL(sNewURL));
					sslConnection = true;
					((HttpURLConnection) connection).disconnect();
					// The retried URL is the new server URL plus the path, without the prefix
					// check done above.
					connection = (HttpsURLConnection) new URL(serverURL.toString() + path).openConnection();
					((HttpsURLConnection) connection).setRequestMethod("GET");
					connection.setDoInput(true);
					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);
					if ((setCookie != null) && (setCookie.length() > 0)) {
						connection.setRequestProperty("Cookie", setCookie);
					}
					if ((setCreds != null) && (setCreds.length() > 0)) {
						connection.setRequestProperty("Authorization", setCreds);
					}
					responseCode = ((HttpsURLConnection) connection).getResponseCode();
				}else{
					responseCode = ((HttpURLConnection) connection).getResponseCode();
				}
			}else{
				responseCode = ((HttpURLConnection) connection).getResponseCode();
			}
		}
		Map<String, List<String>> header = connection.getHeaderFields();
		// Cookies are captured only during login.
		if (storeInfo) storeSessionInfo(header);
		InputStream responseStream = null;
		try{
			// getInputStream throws on error statuses, so the body then comes from the error
			// stream, which may be null; in that case no jrs_responseMessage is added.
			responseStream = connection.getInputStream();
		}catch(Exception e){
			if (sslConnection)
				responseStream = ((HttpsURLConnection) connection).getErrorStream();
			else{
				responseStream = ((HttpURLConnection) connection).getErrorStream();
			}
		}
		int value = 0;
		ByteArrayBuffer responseBuffer = new ByteArrayBuffer(1024);
		// The copy also keeps the status-line entry that HttpURLConnection stores under a null
		// key, which HashMap allows.
		Map<String, Object> headers = new HashMap(connection.getHeaderFields());
		headers.put("jrs_responseCode", new Integer(responseCode));
		if (responseStream != null){
			// Copies the body one byte at a time into a buffer that starts at 1 KB and grows as
			// needed.
			value = responseStream.read();
			while (value != -1){
				responseBuffer.append(value);  
				value = responseStream.read();
			}
			
			headers.put("jrs_responseMessage", responseBuffer.toByteArray());
		}
		
		headers.put(WWW_AUTHENTICATE_HEADER, connection.getHeaderField(WWW_AUTHENTICATE_HEADER));
		if (sslConnection){
			((HttpsURLConnection) connection).disconnect();
		}else{
			((HttpURLConnection) connection).disconnect();
		}
		return headers;
	}
	
	/**
	 * Same request and redirect handling as httpGet. For content types starting with
	 * application/x-com.ibm or application/atom+xml, the body is decoded as UTF-8, rewritten, and
	 * stored as UTF-8 bytes. Any other type is stored unchanged as raw bytes.
	 */
	public Map<String,Object> httpGetAndUpdateResource(String path) throws ProtocolException, IOException, SocketTimeoutException {
		String getPath = null;
		URLConnection connection = null;
		if (path.startsWith(serverURL.getPath())){
			getPath = serverURL.getProtocol() + "://" + serverURL.getHost() + ":" + serverURL.getPort() +  path;
		}else{
			getPath = serverURL.toString() + path;
		}
		if (sslConnection){
			connection = (HttpsURLConnection) new URL(getPath).openConnection();
			((HttpsURLConnection) connection).setRequestMethod("GET");
		}else{
			connection =  (HttpURLConnection) new URL(getPath).openConnection();
			((HttpURLConnection) connection).setRequestMethod("GET");
		}
		connection.setDoInput(true);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		if ((setCookie != null) && (setCookie.length() > 0)) {
			connection.setRequestProperty("Cookie", setCookie);
		}
		if ((setCreds != null) && (setCreds.length() > 0)) {
			connection.setRequestProperty("Authorization", setCreds);
		}
		int responseCode;
		if (sslConnection){
			responseCode = ((HttpsURLConnection) connection).getResponseCode();
		}else{
			if ((((HttpURLConnection) connection).getResponseCode() >= 300) && (((HttpURLConnection) connection).getResponseCode() < 400)){
				String sNewURL = connection.getHeaderField("Location");
				URL forward = new URL(sNewURL);
				if (!forward.getProtocol().equals(serverURL.getProtocol())){
					sNewURL= switchedServerURL(forward);
					super.setServerURL(new URL(sNewURL));
					sslConnection = true;
					((HttpURLConnection) connection).disconnect();
					connection = (HttpsURLConnection) new URL(serverURL.toString() + path).openConnection();
					((HttpsURLConnection) connection).setRequestMethod("GET");
					connection.setDoInput(true);
					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);
					if ((setCookie != null) && (setCookie.length() > 0)) {
						connection.setRequestProperty("Cookie", setCookie);
					}
					if ((setCreds != null) && (setCreds.length() > 0)) {
						connection.setRequestProperty("Authorization", setCreds);
					}
					responseCode = ((HttpsURLConnection) connection).getResponseCode();
				}else{
					responseCode = ((HttpURLConnection) connection).getResponseCode();
				}
			}else{
				responseCode = ((HttpURLConnection) connection).getResponseCode();
			}
		}
		Map<String, List<String>> header = connection.getHeaderFields();
		if (storeInfo) storeSessionInfo(header);
		InputStream responseStream = null;
		try{
			responseStream = connection.getInputStream();
		}catch(Exception e){
			if (sslConnection)
				responseStream = ((HttpsURLConnection) connection).getErrorStream();
			else{
				responseStream = ((HttpURLConnection) connection).getErrorStream();
			}
		}
		int value = 0;
		Map<String, Object> headers = new HashMap(connection.getHeaderFields());
		// A missing Content-Type header is treated as an empty type.
		String contentType = connection.getContentType() == null ? "" : connection.getContentType();
		//IBM XML and atom content: move the name attribute into a dc:title element
		if (contentType.startsWith("application/x-com.ibm") || contentType.startsWith("application/atom+xml")){
			StringBuffer responseBuffer = new StringBuffer("");
			headers.put("jrs_responseCode", new Integer(responseCode));
			if (responseStream != null){
				BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream,UTF8));
				String line = null;
				int lines = 0;
				boolean foundBase = false;
				boolean foundName = false;
				boolean finishedName = false;
				boolean foundDc = false;
				boolean writeName = false;
				boolean writeStuff = false;
				boolean inRoot = true;
				int indexBegin = 0;
				int indexEnd = 0;
				String tempName = null;
				// Token that ends the element holding the name. It is ">" by default, "/>" for
				// reference and glossary types, and the closing diagram tag for process types.
				String lookForClose = ">";
				StringBuilder tempLine = new StringBuilder();
				StringBuilder tempSb = new StringBuilder();
				String XML_BASE_NAME = "base:name";
				if (contentType.startsWith("application/x-com.ibm.rdm.reference+xml") || contentType.startsWith("application/x-com.ibm.rdm.ba.glossary+xml")){
					lookForClose = "/>";
				}else if (contentType.startsWith("application/x-com.ibm.rdm.ba.process+xml")){
					lookForClose = "</extensions:diagram>";
					XML_BASE_NAME = "extensions:name";
				}
				// Each outer pass writes one line, or a group of lines gathered by the inner loop,
				// to the output. lines counts every line read, including those read by the inner
				// loop.
				while ((line = reader.readLine()) != null){
					tempSb.setLength(0);
					// inRoot stays true until a line after the first one contains '>', so the
					// declaration line can never end it.
					if (inRoot){
						if (!foundDc){
							indexBegin = line.indexOf("xmlns:dc=\"http://purl.org/dc/terms/\"");
							if (indexBegin != -1){
								tempLine.setLength(0);
								tempLine.append(line.substring(0,indexBegin));
								// 36 is the length of the dc namespace attribute text searched
								// for, so this removes that declaration, once.
								tempLine.append(line.substring(indexBegin + 36));
								line = tempLine.toString();
								indexBegin = -1;
								indexEnd = -1;
								foundDc = true;
							}
						}
						if (!foundBase){
							indexBegin = line.indexOf("xmlns:base");
							if (indexBegin != -1){
								tempLine.setLength(0);
								// Inserts the dc namespace 51 characters past the start of
								// xmlns:base on the same line, and only once; this assumes the
								// line is at least that long.
								tempLine.append(line.substring(0, indexBegin + 51));
								tempLine.append(" xmlns:dc=\"http://purl.org/dc/terms/\"");
								tempLine.append(line.substring(indexBegin + 51));
								line = tempLine.toString();
								indexBegin = -1;
								indexEnd = -1;
								foundBase = true;
							}
						}
						// For sketch, part and screen-flow types the name attribute on the root
						// lines is removed and its value is not kept.
						if (contentType.startsWith(HttpContentTypes.RRCSketch.getMimeType()) ||
							contentType.startsWith(HttpContentTypes.RRCPart.getMimeType()) || contentType.startsWith(HttpContentTypes.RRCScreenFlow.getMimeType())){
							indexBegin = line.indexOf(XML_BASE_NAME);
							if (indexBegin != -1){
								// Skips the attribute name plus '="' to find the closing quote,
								// then removes everything from the attribute through that quote.
								indexEnd = line.indexOf('\"', indexBegin + XML_BASE_NAME.length() + 2);
								tempLine.setLength(0);
								tempLine.append(line.substring(0,indexBegin));
								tempLine.append(line.substring(indexEnd + 1));
								line = tempLine.toString();
								indexBegin = -1;
								indexEnd = -1;
							}
						}
					}
					if ((lines > 0) && (line.indexOf('>') != -1)){
						inRoot = false;
					}
					// The first name attribute found after xmlns:base is moved. For sketch, part
					// and screen-flow types this starts only after the root lines; for other types
					// it may come from the root line itself.
					if (foundBase && (!inRoot || (!contentType.startsWith(HttpContentTypes.RRCSketch.getMimeType()) && !contentType.startsWith(HttpContentTypes.RRCPart.getMimeType()) && !contentType.startsWith(HttpContentTypes.RRCScreenFlow.getMimeType())))){
						// finishedName never resets, so this loop runs for only one element; it
						// collects lines until the name has been taken and the close token seen.
						while (!finishedName && (line != null)){
							if (!foundName){
								indexBegin = line.indexOf(XML_BASE_NAME);
								if (indexBegin != -1){
									foundName = true;
									tempLine.setLength(0);
									tempLine.append(line.substring(0, indexBegin));
									indexEnd = line.indexOf('\"', indexBegin + XML_BASE_NAME.length() + 2);
									// For base:name="Foo", the start moves 11 characters past the
									// match to F, the end is the next quote, and tempName becomes
									// Foo.
									tempName = line.substring(indexBegin + XML_BASE_NAME.length() + 2, line.indexOf('\"', indexEnd));
									tempLine.append(line.substring(indexEnd + 1));
									indexBegin = -1;
									indexEnd = -1;
									line = tempLine.toString();
									if (line.indexOf(lookForClose) != -1){
										if (lookForClose.equals("/>")){
											// Turns a self-closing element into an open one so the
											// title can be nested in it; the matching end tag is
											// added after the last line.
											line = line.replace("/>",">");
										}
										writeName = true;
										writeStuff = true;
										finishedName = true;
									}
								}
							}
							// The name was found on an earlier line without the close token, so
							// each later line is checked for the token.
							if (foundName && !writeName && (tempName != null)){
								if (line.indexOf(lookForClose) != -1){
									if (lookForClose.equals("/>")){
										line = line.replace("/>",">");
									}
									finishedName = true;
									writeName = foundName;
									writeStuff = true;
								}
							}
							tempSb.append(line);
							tempSb.append('\n');
							// Reads on until the name and its close token are both found. At end
							// of input line becomes null, which also ends the loop.
							if (!foundName || !writeName){
								line = reader.readLine();
								lines++;
							}
						}
						
					}
					if (writeStuff){
						// The title goes right after the gathered lines, for example
						// <dc:title>Foo</dc:title> after the element that held base:name="Foo".
						if (writeName && (tempName != null)){
							tempSb.append("<dc:title>");
							tempSb.append(tempName);
							tempSb.append("</dc:title>");
							writeName = false;
							tempName = null;
						}
						writeStuff =false;
					}
					lines++;
					// When the inner loop did not run, the current line is passed through as it
					// is.
					if (tempSb.length() == 0){
						tempSb.append(line);
					}
					responseBuffer.append(tempSb.toString() + "\n");
				}
				// Closes the root that was opened when its self-closing tag was rewritten to an
				// open one.
				if (lookForClose.equals("/>")){
					if (contentType.startsWith("application/x-com.ibm.rdm.reference+xml")){
						responseBuffer.append("</reference:ReferenceElement>");
					}
					if (contentType.startsWith("application/x-com.ibm.rdm.ba.glossary+xml")){
						responseBuffer.append("</glossary:glossary>");
					}
				}
				reader.close();
				// For part, sketch and storyboard types, every <UserImage start tag gets the ui:
				// prefix; each pass searches from the start again.
				if (contentType.startsWith(HttpContentTypes.RRCPart.getMimeType()) || contentType.startsWith(HttpContentTypes.RRCSketch.getMimeType()) || contentType.startsWith(HttpContentTypes.RRCStoryboard.getMimeType())){
					indexBegin = responseBuffer.indexOf("<UserImage");
					while (indexBegin != -1){
						responseBuffer = responseBuffer.replace(indexBegin, indexBegin + "<UserImage".length(), "<ui:UserImage");
						indexBegin = responseBuffer.indexOf("<UserImage");
					}
				}
				headers.put("jrs_responseMessage", responseBuffer.toString().getBytes("UTF-8"));
			}
		}else{
			ByteArrayBuffer responseBuffer = new ByteArrayBuffer(4096);
			headers.put("jrs_responseCode", new Integer(responseCode));
			if (responseStream != null){
				value = responseStream.read();
				while (value != -1){
					responseBuffer.append(value);  
					value = responseStream.read();
				}		
				headers.put("jrs_responseMessage", responseBuffer.toByteArray());
			}
		}
		headers.put(WWW_AUTHENTICATE_HEADER, connection.getHeaderField(WWW_AUTHENTICATE_HEADER));
		if (sslConnection){
			((HttpsURLConnection) connection).disconnect();
		}else{
			((HttpURLConnection) connection).disconnect();
		}
		return headers;
	}

	@Override
	public Map httpPut(String path, String data) throws ProtocolException, IOException, SocketTimeoutException {
		URLConnection connection = null;
		if (sslConnection){
			connection = (HttpsURLConnection) new URL(serverURL.toString() + path).openConnection();
			((HttpsURLConnection) connection).setRequestMethod("PUT");
		}else{
			connection =  (HttpURLConnection) new URL(serverURL.toString() + path).openConnection();
			((HttpURLConnection) connection).setRequestMethod("PUT");
		}
		connection.setDoOutput(true);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);

		if ((setCookie != null) && (setCookie.length() > 0)) {
			connection.setRequestProperty("Cookie", setCookie);
		}
		if ((setCreds != null) && (setCreds.length() > 0)) {
			connection.setRequestProperty("Authorization", setCreds);
		}
		
		OutputStreamWriter outputWriter = new OutputStreamWriter(connection.getOutputStream(),UTF8); 
		outputWriter.write(data);
		outputWriter.flush();
		// Header fields are read after the body is written, which sends the request and reads the
		// response.
		Map<String, Object> header = new HashMap(connection.getHeaderFields());
		if (sslConnection){
			header.put("jrs_responseCode", new Integer(((HttpsURLConnection) connection).getResponseCode()));
			// For PUT, jrs_responseMessage holds the HTTP reason phrase as a String, and the body
			// text goes under jrs_responseContent.
			header.put("jrs_responseMessage", ((HttpsURLConnection) connection).getResponseMessage());
		}else{
			header.put("jrs_responseCode", new Integer(((HttpURLConnection) connection).getResponseCode()));
			header.put("jrs_responseMessage", ((HttpURLConnection) connection).getResponseMessage());
		}
		InputStream responseStream = null;
		try{
			responseStream = connection.getInputStream();
		}catch(Exception e){
			if (sslConnection)
				responseStream = ((HttpsURLConnection) connection).getErrorStream();
			else{
				responseStream = ((HttpURLConnection) connection).getErrorStream();
			}
		}
		if (responseStream != null){
			// Decodes with the platform default charset and ends each line with "\n".
			BufferedReader reader  = new BufferedReader(new InputStreamReader(responseStream));
			String line = null;
			StringBuffer lines = new StringBuffer("");
			while ((line = reader.readLine()) != null){
				lines.append(line + "\n");
			}
			reader.close();
			header.put("jrs_responseContent", lines.toString());
		}
		outputWriter.close();
		if (sslConnection){
			((HttpsURLConnection) connection).disconnect();
		}else{
			((HttpURLConnection) connection).disconnect();
		}	
		return header;
	}

	@Override
	public Map<String,Object> httpDelete(String path) throws IOException {
		URLConnection connection = null;
		if (sslConnection){
			connection = (HttpsURLConnection) new URL(serverURL.toString() + path).openConnection();
			((HttpsURLConnection) connection).setRequestMethod("DELETE");
		}else{
			connection =  (HttpURLConnection) new URL(serverURL.toString() + path).openConnection();
			((HttpURLConnection) connection).setRequestMethod("DELETE");
		}
		connection.setDoInput(true);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		if ((setCookie != null) && (setCookie.length() > 0)) {
			connection.setRequestProperty("Cookie", setCookie);
		}
		if ((setCreds != null) && (setCreds.length() > 0)) {
			connection.setRequestProperty("Authorization", setCreds);
		}
		// Asking for header fields sends the request. Cookies are stored here whether or not login
		// is running.
		Map<String, List<String>> header = connection.getHeaderFields();
		storeSessionInfo(header);
		int responseCode;
		if (sslConnection){
			responseCode = ((HttpsURLConnection) connection).getResponseCode();
		}else{
			responseCode = ((HttpURLConnection) connection).getResponseCode();
		}
		InputStream responseStream = null;
		try{
			responseStream = connection.getInputStream();
		}catch(Exception e){
			if (sslConnection)
				responseStream = ((HttpsURLConnection) connection).getErrorStream();
			else{
				responseStream = ((HttpURLConnection) connection).getErrorStream();
			}
		}
		StringBuffer responseBuffer = new StringBuffer("");
		Map<String, Object> headers = new HashMap(connection.getHeaderFields());
		headers.put("jrs_responseCode", new Integer(responseCode));
		if (responseStream != null){
			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream,UTF8));
			String line = null;
			while ((line = reader.readLine()) != null){
				responseBuffer.append(line + "\n");
			}
			reader.close();
			headers.put("jrs_responseMessage", responseBuffer.toString());
		}
		headers.put(WWW_AUTHENTICATE_HEADER, connection.getHeaderField(WWW_AUTHENTICATE_HEADER));
		if (sslConnection){
			((HttpsURLConnection) connection).disconnect();
		}else{
			((HttpURLConnection) connection).disconnect();
		}
		return headers;
	}

	/**
	 * The stored server URL with the scheme and port of a redirect target; a target without a port
	 * gets its scheme's default port.
	 */
	private String switchedServerURL(URL forward) throws MalformedURLException {
		return new URL(forward.getProtocol(), serverURL.getHost(), forward.getPort() == -1 ? forward.getDefaultPort() : forward.getPort(), serverURL.getFile()).toString();
	}

	 /**
	  * Rebuilds setCookie only when a Set-Cookie value mentions a session, SSO or LTPA key. Each
	  * value that holds a semicolon is split on it and each piece is appended followed by ";". So
	  * "JSESSIONID=a; Path=/" gives "JSESSIONID=a; Path=/;". A reply with no Set-Cookie header
	  * throws inside the try, which the catch swallows, leaving setCookie unchanged. Both paths
	  * return false.
	  */
	 private boolean storeSessionInfo(Map<String, List<String>> requestHeaders) {
		  try {
			  Iterator<String> setCookies = requestHeaders.get("Set-Cookie").iterator();
			  String sCookie = requestHeaders.get("Set-Cookie").toString();
			  if (setCookies.hasNext() && (sCookie.indexOf(SESSION_KEY) >= 0 || sCookie.indexOf(WAS_KEY) >= 0 || sCookie.indexOf(SESSION_SSO) >= 0)) {
				  setCookie = "";
				  String sCookieItem = "";
				  while (setCookies.hasNext()){
					  sCookieItem = setCookies.next();
					  if (sCookieItem.indexOf(';') >= 0){
						  String[] sList = sCookieItem.split(";");
						  for (int i=0; i < sList.length; i++){
							  setCookie += sList[i] + ";";	  
						  }
					  }
				  }

				  return false;
			  }
		  } catch (Exception e) {
		  }
		  return false;
	 }
	
}
