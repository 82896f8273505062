/*
 * Sends an HttpRequest through the pre-authorized HTTP client service, choosing the client call
 * from the request's method. The call runs on the caller's thread and returns the response. It can
 * also run on a new thread, and then the caller gets nothing back. A missing response or a refused
 * connection becomes a server-shutdown RqException. Other failures are logged, and the method
 * returns null.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * 
 * Submits REST requests through a pre-authorized HTTP client
 * 
 */
public class RqRESTJazz implements IRqRESTJazz {

	private static Log logger = LogFactory.getLog(RqRESTJazz.class);
	private IInternalServiceProvider serviceProvider;
	private static class RepositoryThread implements Runnable {

		private final String message;
		private final HttpRequest request;
		private final RqRESTJazz restService;
		/**
		 * Nothing in the class assigns this field, so getRepositoryResponse returns null.
		 */
		private HttpResponse composerResponse;

		public RepositoryThread(RqRESTJazz restService, 
				HttpRequest request, String message) {
			this.restService = restService;
			this.request = request;
			this.message = message;
		}

		/**
		 * The response from submitREST is thrown away here. An RqException is only printed,
		 * because Runnable.run cannot throw it.
		 */
		public void run() {
			try {
				restService.submitREST(message,
						request);
			} catch (RqException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns the stored repository response; run() does not set it.
		 * 
		 * @return
		 */
		public HttpResponse getRepositoryResponse() {
			return composerResponse;
		}
		
		public synchronized Log getLogger(){
			return logger;
		}
		
	}
	
	public RqRESTJazz(IInternalServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
	
	/**
	 * When waitForResult is false, this returns null at once. The caller then sees neither the
	 * response nor any error.
	 */
	public HttpResponse submitREST(String xmlData, HttpRequest request, boolean waitForResult) throws RqException {
		
		if(waitForResult == true)  {
			return submitREST(xmlData, request);
		}
		Thread thread = new Thread(new RepositoryThread(this, request, xmlData));
		thread.start();
		return null;
	}
	
	
	public HttpResponse submitREST(String xmlData, HttpRequest request) throws RqException {
		

		// Get the URL
		String url = request.getRequestLine().getUri();
		
		// URI may contain spaces, remove them
		url = RqUtils.removeSpace(url);
		getLogger().debug("URL " + url);
		// Create the response
		HttpResponse response = new BasicHttpResponse
			(new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK"));
		
		// The context is built only to look up the client service. The 200 response created above
		// is never returned.
		IInternalHttpServiceExecutionContext context = 
			new InternalHttpExecutionContext(Activator.getInstance(), request, response, true);
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse jfsResponse = null;
		try {
			String method = request.getRequestLine().getMethod();
			
			// If there is a POST or a PUT
			if("POST".equals(method))  {
				// POST and PUT read the Content-Type header. If the request has none,
				// getFirstHeader returns null, and the call fails with a NullPointerException. The
				// general catch below logs it, and the method returns null.
				jfsResponse = httpClient.postResource(url,
					xmlData, null, request.getFirstHeader("Content-Type").getValue(), request);
			}
			else if("PUT".equals(method)) {
				jfsResponse = httpClient.putResource(url,
					xmlData, request.getFirstHeader("Content-Type").getValue(), request);
			}
			else if("DELETE".equals(method)) {
				jfsResponse = httpClient.deleteResource(url, null, request);
			}
			else if("GET".equals(method)) {
				jfsResponse = httpClient.getResource(url, request);
			}
			else if("HEAD".equals(method)) {
				// HEAD requests are not sent
			}
			// jfsResponse stays null for HEAD, for any method not listed, or when the client
			// returns null. Each of these is reported as a server shutdown.
			if (jfsResponse == null) {
				throw RqException.RqServerShutdown("Server Shutdown");
			}
		}catch(HttpHostConnectException e){
			throw RqException.RqServerShutdown("Server Shutdown");
		}catch(RqException e) {
			throw e;
		}catch(Exception e) {
			e.printStackTrace();

			logger.error("Sumbit REST failed: ", e);
		}
		
		// Return the response
		return jfsResponse;
	}


	/**
	 * @return the logger
	 */
	public synchronized Log getLogger() {
		return logger;
	}
	/**
	 * @return the serviceProvider
	 */
	public IInternalServiceProvider getServiceProvider() {
		return serviceProvider;
	}

}
