/*
 * Builds crawler tasks that each fetch one resource and report whether its body contains the
 * repository's own scheme and authority. The host prefix is computed once in the constructor and
 * shared read-only by every task. A task returns null when the fetch succeeds and the host is
 * absent. It returns an error text when the fetch fails or the status is not 200. Otherwise it
 * returns a flagged message followed by the content, with each occurrence bracketed.
 */
package com.ibm.rdm.client.api.dataTools;

import com.ibm.rdm.client.api.BaseResourceServiceClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class AbsoluteUrlCheckTaskBuilder implements ICrawlerTaskBuilder {

	public static final String ABSOLUTE_URL_INDICATOR = "!ABSOLUTE URL";
	private Repository repository;
	private final String hostName;
	
	public AbsoluteUrlCheckTaskBuilder(Repository repository) {
		this.repository = repository;
		URL repoURL = this.repository.getUrl();
		this.hostName = repoURL.getProtocol() + "://" + repoURL.getAuthority();		
	}
	
	@Override
	public Callable<String> getTask(final Repository repository, final String url) {
		return new Callable<String>(){

			@Override
			public String call() throws Exception {
				return doRelativeUrlCheck(url);
			}

			private String doRelativeUrlCheck(String url) {
				String statusMessage = null;
				
				RestMethodObject restMethodObject = new RestMethodObject();
				try {					
					byte[] contentBytes = BaseResourceServiceClient.getResource(url, repository, restMethodObject);
					// Checked before the body is decoded, so a non-200 response yields only a
					// status message.
					if(HttpURLConnection.HTTP_OK != restMethodObject.getResponseCode()){
						StringBuilder statusBuilder = new StringBuilder();
						statusBuilder.append("Could not retrieve: ").append(url).append(". Http Status: ").append(restMethodObject.getResponseCode()).append(".");
						statusMessage = statusBuilder.toString();
						return statusMessage;
					}
					
					String content = new String(contentBytes);
					if(content.contains(hostName)) {
						StringBuilder statusBuilder = new StringBuilder();
						statusBuilder.append(ABSOLUTE_URL_INDICATOR).append(" '").append(hostName).append(" in resource [").append(url).append("].\n");
						String message = statusBuilder.toString();
						
						String markedUpContent = content.replace(hostName, "[" + hostName + "]");
						statusMessage = message + markedUpContent;
					}					
				} catch (IOException e) {
					StringBuilder statusBuilder = new StringBuilder();
					statusBuilder.append("Could not retrieve: ").append(url).append(". Error: ").append(e.getMessage()).append(".");
					statusMessage = statusBuilder.toString();
				}
				
				// ResourceCrawler drops a null result, so a clean resource adds no message.
				return statusMessage;
			}			
		};
	}

}
