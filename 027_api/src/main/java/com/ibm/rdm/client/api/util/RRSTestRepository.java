/*
 * Supplies repository details for tests: a base URL, credentials, a login handler registered from
 * outside, and an HttpClient that is either injected or built on first use. Unlike JFSRepository,
 * it builds a plain HttpClient and never reports a session id.
 */
package com.ibm.rdm.client.api.util;

import com.ibm.rdm.client.api.ILoginHandler;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.ServiceDocument;
import com.ibm.rdm.client.api.tracing.HttpTraceClient;
import com.ibm.rdm.client.secure.SSLProtocolSocketFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * A simple test API object that will be provided
 * by the client (in this case the test framework)
 * so that the API doesn't provide a concrete implementation.
 */
public class RRSTestRepository implements IRequirementsRepository {

	private String url;
	/**
	 * Set by the constructor that takes a client or by setHttpClient; an injected client is used
	 * as given, without the credentials or host setup of initHttpClient.
	 */
	private HttpClient httpClient = null;
	/**
	 * Stays null until registerLoginHandler is called; getLoginHandler returns it as is.
	 */
	private ILoginHandler loginHandler;
	private String userName;
	private String password;
	private Date serverTime;
	private static final String TRACING = System.getProperty("rrc.tracing");
	
	public RRSTestRepository(){
		
	}
	
	public RRSTestRepository(String baseUrl, String userName, String password){
		this.url = baseUrl;
		this.userName = userName;
		this.password = password;
	}
	
	public RRSTestRepository(HttpClient httpClient, String baseUrl, String userName, String password){
		this.httpClient = httpClient;
		this.url = baseUrl;
		this.userName = userName;
		this.password = password;
	}

	public String getUrlString() {
		return url;
	}

	public void setUrl(String url){
		this.url = url;
	}
	
	public HttpClient getHttpClient() {
		if(httpClient == null){
			initHttpClient();
		}
		return httpClient;
	}
	
	/**
	 * A malformed URL only skips the host configuration, because the https setup runs only when
	 * the URL parsed; the https protocol goes into the static registry for every HttpClient in the
	 * JVM.
	 */
	private void initHttpClient() {
		if (TRACING != null) {
			httpClient = new HttpTraceClient();
		} else {
			httpClient = new HttpClient();
		}
		if (userName != null) {
			Credentials defaultcreds = new UsernamePasswordCredentials(userName,
					password);
			httpClient.getState().setCredentials(AuthScope.ANY, defaultcreds);
		}
		HostConfiguration hostConfiguration = new HostConfiguration();
		// The condition compares two equal literals, so this block runs for every URL.
		if ("https".equalsIgnoreCase("https")) {
			URL serverurl = null;
			try {
				serverurl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (serverurl != null) {
				Protocol httpsProtocol = new Protocol("https",
						SSLProtocolSocketFactory.INSTANCE,
						serverurl.getDefaultPort());
				Protocol.registerProtocol("https", httpsProtocol);
				hostConfiguration.setHost(serverurl.getHost(), serverurl.getPort(),
						httpsProtocol);
				httpClient.setHostConfiguration(hostConfiguration);
			}
		}
	}
	
	public void setHttpClient(HttpClient httpClient){
		this.httpClient = httpClient;
	}

	public void registerLoginHandler(ILoginHandler loginHandler) {
		this.loginHandler = loginHandler;
	}
	
	public ILoginHandler getLoginHandler() {
		return loginHandler;
	}
	
	public ServiceDocument getServiceDocument() {
		// The base URL needs a trailing slash, because "service-document" is appended directly.
		String serviceDocumentURL = getUrlString() + "service-document";
		
		return new ServiceDocument(this, serviceDocumentURL);
	}
	
	public String getJsessionId() {
		
		return null;
	}

	public Date getServerTime() {
		return serverTime;
	}

	public void setServerTime(Date date) {
		this.serverTime = date;
	}
	
}
