/*
 * Sends a body to the URI of a prebuilt HTTP request through the pre-authorized HTTP client
 * wrapper taken from the service provider. The three-argument submitREST picks the mode: the
 * synchronous path returns the client's response, while the asynchronous path returns null at once
 * and only logs failures from a background thread. Callers build the request with its URI and
 * headers and pass the body separately.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class RESTService implements IRESTService {

	private static Log logger = LogFactory.getLog(RESTService.class);

	/**
	 * Runnable that calls the two-argument submitREST on the given service and logs each checked
	 * exception that method declares. A failure on the background thread therefore ends in a log
	 * line rather than an uncaught exception.
	 */
	private static class RepositoryThread implements Runnable {
		
		private final String message;
		
		private final HttpRequest request;

		private final RESTService restService;

		private HttpResponse composerResponse;

		public RepositoryThread(RESTService restService, HttpRequest request, String message) {
			this.restService = restService;
			this.request = request;
			this.message = message;
		}

		public void run() {
			try {
				this.restService.submitREST(message, request);
			}
			catch (FileNotFoundException fnfe) {
				getLogger().error("An error occured whilst sending asynchronous HTTP request to the composer repository. " +
						fnfe.getLocalizedMessage());
			} catch (IOException ioe) {
				getLogger().error("An error occured whilst sending asynchronous HTTP request to the composer repository. " +
						ioe.getLocalizedMessage());
			} catch (URISyntaxException urise) {
				getLogger().error("An error occured whilst sending asynchronous HTTP request to the composer repository. " +
						urise.getLocalizedMessage());
			} catch (JfsHttpException jfshe) {
				getLogger().error("An error occured whilst sending asynchronous HTTP request to the composer repository. " +
						jfshe.getLocalizedMessage());
			} catch (HttpException he) {
				getLogger().error("An error occured whilst sending asynchronous HTTP request to the composer repository. " +
						he.getLocalizedMessage());				
			}
		}

		public HttpResponse getRepositoryResponse() {
			return composerResponse;
		}

		public synchronized Log getLogger() {
			return logger;
		}
	}

	private IInternalServiceProvider serviceProvider;
	
	public RESTService(IInternalServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
	
	@Override
	public HttpResponse submitREST(String xmlData, HttpRequest request, boolean waitForResult) throws FileNotFoundException, 
			IOException, URISyntaxException, JfsHttpException, HttpException {
	
		// With waitForResult true the response comes back to the caller. With false, a new thread
		// is started for each call and null is returned, so the return value cannot tell an
		// asynchronous send apart from a failed synchronous one.
		if (waitForResult) {
			return submitREST(xmlData, request);
		}
		else {
			// Send asynchronously; no response is returned
			Thread t = new Thread(new RepositoryThread(this, request, xmlData));
			t.start();
			return null;
		}
		
	}
	
	public HttpResponse submitREST(String xmlData, HttpRequest request) throws FileNotFoundException, 
			IOException, URISyntaxException, JfsHttpException, HttpException {
		
		String url = request.getRequestLine().getUri();
		getLogger().debug("URL "+url);

		// The request's own Content-Type header wins; without one, the body is sent with the
		// application XML MIME type.
		String contentType = null;
        Header firstHeader = request.getFirstHeader("Content-Type");
        if(firstHeader != null) {
        	contentType = request.getFirstHeader("Content-Type").getValue();
        }
        if(contentType == null) {
        	contentType = HttpContentTypes.ApplicationXml.getMimeType(); 
        }

        IPreAuthorizedHttpClientWrapperService httpClient = this.serviceProvider.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse response = null;
		// Any exception from the client is logged and swallowed, so a null return means the post
		// failed and callers must check for it.
		try {
			response = httpClient.postResource(url, xmlData, contentType, null, request);
		} catch (Exception e) {
			logger.error("Posting of mail failed", e);
		}
		return response;
	}

	
	public synchronized Log getLogger() {
		return logger;
	}

}
