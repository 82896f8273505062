/*
 * Describes a Jazz server by its base URL and credentials, and lazily builds one HttpClient for it
 * with a multithreaded connection manager, optional tracing and https bound to the custom SSL
 * socket factory. The inner JFSLoginHandler logs in through that client and stores the JSESSIONID
 * cookie in the outer instance. getProxiedURI rewrites server URIs under the repository path so
 * they go through the proxy URL of the Repository attached by setRRCRepository, which must be set
 * before such a URI arrives.
 */
package com.ibm.rdm.client.api.util;

import com.ibm.rdm.client.api.ILoginHandler;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.ServiceDocument;
import com.ibm.rdm.client.api.tracing.HttpTraceClient;
import com.ibm.rdm.client.secure.SSLProtocolSocketFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.util.URIUtil;

public class JFSRepository implements IRequirementsRepository {
	
	private String url;
	private URI uri;
	private HttpClient httpClient;
	private String userName;
	private String userPassword;
	public String jsessionId;
	/**
	 * Read once at class load; any value of the rrc.tracing property selects HttpTraceClient.
	 */
	private static final String TRACING = System.getProperty("rrc.tracing");
	private Repository rrcRepository;
	private Date serverTime;
	

	public class JFSLoginHandler implements ILoginHandler{

		private static final String COOKIE_HEADER_DELIM =  " ;=";
		private static final String JSESSIONID = "JSESSIONID";
		
		
		/**
		 * Form login runs only when the server is not BASIC and the failed response redirected:
		 * the redirect is followed once, and the form login's result becomes the next URL.
		 * Otherwise the repository URL is requested. The Location of that request, or that URL
		 * when absent, becomes the method's URI, except under BASIC, where the method comes back
		 * unchanged.
		 */
		public HttpMethod authenticate(IRequirementsRepository repository,
				HttpMethod method) throws HttpException, IOException {
			
			
			HttpClient client = repository.getHttpClient();
			Header locationHeader = method.getResponseHeader("Location");
			
			String redirectUri = getUrlString(repository);
			
					
			String authMethod = AuthenticationUtil.determineAuthMethod(client, getUrlString(repository));
			boolean isBasic = "BASIC".equals(authMethod);

			if (locationHeader != null && !isBasic) {
				GetMethod authorize = new GetMethod(
						locationHeader.getValue());
				authorize.setFollowRedirects(false);
				client.executeMethod(authorize);
				authorize.releaseConnection();
				
				UsernamePasswordCredentials storedCredentials = (UsernamePasswordCredentials) client
						.getState().getCredentials(AuthScope.ANY);
				
				redirectUri = AuthenticationUtil.formBasedAuthenticate(
						getUrlString(repository), client, storedCredentials);
				
			} 
		
			GetMethod authenticated_identity = new GetMethod(redirectUri);
			authenticated_identity.setFollowRedirects(false);
			client.executeMethod(authenticated_identity);
			Header authorizeHeader = authenticated_identity
					.getResponseHeader("Location");

			String authorizeURL = redirectUri;
			if (authorizeHeader != null) {
				authorizeURL = authorizeHeader.getValue();
			}
			
			Header cookieHeader = authenticated_identity.getRequestHeader("Cookie");
			if(cookieHeader!=null) {
				// The token after JSESSIONID in the sent Cookie header is its value: splitting on
				// space, semicolon and equals turns "JSESSIONID=ABC; x=y" into JSESSIONID, ABC, x,
				// y.
				StringTokenizer stringTokenizer = new StringTokenizer(cookieHeader.getValue(), COOKIE_HEADER_DELIM, false);
				while (stringTokenizer.hasMoreTokens()) {
		            if (JSESSIONID.equals(stringTokenizer.nextToken())) {
		            	jsessionId = stringTokenizer.nextToken();
		            }
		        }
			}
			authenticated_identity.releaseConnection();

			if (!isBasic) {
				URI requestURI = new URI(authorizeURL, true);
				method.setURI(requestURI);
			}
			return method;
		}

		protected String getUrlString(IRequirementsRepository repository) {
			return repository.getUrlString();
		}
	}
	
	/**
	 * constructor
	 * @param url
	 * @param userName
	 * @param userPassword
	 */
	public JFSRepository(String url, String userName, String userPassword) {
		this.url = url;
		this.userName = userName;
		this.userPassword = userPassword;
	}
	
	public HttpClient getHttpClient() {
		if (httpClient == null) {
			initHttpClient();
		}
		return httpClient;
	}
	
	protected void initHttpClient() {
		if (TRACING != null) {
			httpClient = new HttpTraceClient(new MultiThreadedHttpConnectionManager());
		} else {
			httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
		}
		// Credentials go under AuthScope.ANY, where the login handlers read them back.
		if (userName != null) {
			Credentials defaultcreds = new UsernamePasswordCredentials(userName,
					userPassword);
			httpClient.getState().setCredentials(AuthScope.ANY, defaultcreds);
		}
		HostConfiguration hostConfiguration = new HostConfiguration();
		// The condition compares two equal literals, so this setup runs for every URL, http
		// included.
		if ("https".equalsIgnoreCase("https")) {
			URL serverurl = null;
			try {
				serverurl = new URL(url);
				Protocol httpsProtocol = new Protocol("https",
						SSLProtocolSocketFactory.INSTANCE, 
				        serverurl.getDefaultPort());
				// registerProtocol changes the static registry, so "https" uses this socket
				// factory for every HttpClient in the JVM.
				Protocol.registerProtocol("https", httpsProtocol);
				hostConfiguration.setHost(serverurl.getHost(), 
				                          serverurl.getPort(), httpsProtocol);
				httpClient.setHostConfiguration(hostConfiguration);
			} catch (MalformedURLException e) {
				// A malformed URL leaves the client without a host configuration.
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Each call returns a new handler; registerLoginHandler ignores its argument, so this handler
	 * cannot be replaced.
	 */
	public ILoginHandler getLoginHandler() {
		return new JFSLoginHandler();
	}
	
	public String getUrlString() {
		return this.url;
	}

	public void registerLoginHandler(ILoginHandler loginHandler) {
	}

	public ServiceDocument getServiceDocument() {
		// The base URL needs a trailing slash, since "service-document" is appended directly.
		String serviceDocumentURL = getUrlString() + "service-document";
		
		return new ServiceDocument(this, serviceDocumentURL);
	}
	public String getJsessionId() {
		return jsessionId;
	}

	public Date getServerTime() {
		return serverTime;
	}

	public void setServerTime(Date date) {
		this.serverTime = date;
	}
	public Repository getRRCRepository() {
		return rrcRepository;
	}
	
	public void setRRCRepository(Repository repo)
	{
		rrcRepository = repo;
	}
	/**
	 * @param other
	 * @return rrc proxy base url + server returned jfs proxied url
	 */
	public URI getProxiedURI(URI other) {
		try {
		if (uri == null){
			uri = new URI(url,true);
		}
		// Example: with repository path "/jts/" and other path "/jts/res", the result is the proxy
		// URL followed by the whole of other, fully encoded. Other URIs, and any that fail to
		// parse, come back unchanged.
		if (other.getPath().startsWith(uri.getPath())) {
			String uriStr = getRRCRepository().getProxyUrl() +
							URIUtil.encodeAll(other.toString());
			other = new URI(uriStr, true);
		}
		} catch (URIException e) {
			e.printStackTrace();
		}
		return other;
	}
}
