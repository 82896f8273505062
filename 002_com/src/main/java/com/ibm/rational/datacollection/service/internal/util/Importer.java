package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

/**
 * Writes mapping resources to JFS storage in two bulk rounds: HEAD to find existing resources and
 * their ETags, then PUT for those and POST for the rest.
 */
public class Importer {
	
	// Logger
	protected static final Log logger = LogFactory.getLog(Importer.class);

	protected JfsClient jfsClient;
	
	protected MappingUtil mappingUtil = null;
	protected URIConverter uriConverter = null;
	
	/**
	 * Latest Last-Modified seen across successful import responses; stays null until doImport gets
	 * a 200 or 201.
	 */
	protected String lastModified = null;

	public String getLastModified() {
		return lastModified;
	}

	public Importer(JfsClient jfsClient) throws TeamRepositoryException {
		this.jfsClient = jfsClient;
		this.uriConverter = this.jfsClient.getURIConverter();
		this.mappingUtil = new MappingUtil(this.uriConverter.getMappingService().urlToJpi(uriConverter.getFrontSideBaseURL()));
	}
	
	public void addTTL(File ttl) throws GeneralException {
		
		this.mappingUtil.addTTL(ttl);
	}
	
	public MappingUtil doImport() throws JfsHttpException, UnsupportedEncodingException, HttpException, IOException, URISyntaxException, ServiceException, TeamRepositoryException {

		List<HttpRequest> headRequests = new ArrayList<HttpRequest>();
		final List<HttpRequest> importRequests = new ArrayList<HttpRequest>();
		
		// A map used to identify the HTTP responses.
		final Map<String, ImportResource> importResources = new HashMap<String, ImportResource>();
		
		HttpResponse response = null;
	
		for(String mappingResource : mappingUtil.getMapping().keySet()) {
			
			String prefixes = mappingUtil.getPrefixCollection().getContent();
			// Each resource body is the shared prefix block, a blank line, the empty relative
			// subject "<>", then that resource's mapping text.
			String content = new StringBuilder(String.valueOf(prefixes)).append("\n\n<>\n").append(mappingUtil.getMapping().get(mappingResource)).toString();
			String resourceName = MappingUtil.getResourceName(mappingResource);
	
			IJPIMappingService mappingService = uriConverter.getMappingService();
			String storageAreaUrl = mappingService.jpiToUrl((uriConverter.toStorageURI(mappingService.jpiToUrl(MappingUtil.getResourceStorageArea(mappingResource)))));
			String resourceUrl = mappingService.jpiToUrl((uriConverter.toStorageURI(mappingService.jpiToUrl(mappingResource))));
			
			ImportResource importResource = new ImportResource(content, resourceUrl, resourceName, storageAreaUrl);
			// Keyed by resourceUrl; the HEAD handler removes entries it matches, so whatever is
			// left afterwards gets POSTed.
			importResources.put(resourceUrl, importResource);
			
			// Create a bulk head request.
			HttpHead headRequest = new HttpHead(resourceUrl);
			
			// Add the http header value to it.
			headRequest.setHeader("Accept", "*/*");
			headRequests.add(headRequest);
		}
				
		// The HEAD response is finalized before the second bulk call reassigns the response
		// variable; the last response is finalized here.
		try {
			
			// Send a bulk request to the JFS service.
			response = jfsClient.sendBulkRequest(headRequests, new int[] {404});
	
			// This object will be used to iterate over the HTTP responses of the head requests to the JFS service.
			// For each response the etag of the resource(if exist) will be accessed
			// and used to create a PUT request to update the resource
			JfsClient.ResponseProcessor rp = new JfsClient.ResponseProcessor() {
				@Override
				public void processResponse(HttpResponse response) throws JfsHttpException {
					if (response.getStatusLine().getStatusCode() == 200) {
						Header[] headers = response.getHeaders("ETag");

						// A resource without exactly one ETag stays in importResources and is
						// created with POST instead of updated.
						if (headers.length == 1) {
							String eTag = headers[0].getValue();
							String location = response.getHeaders("Content-Location")[0].getValue();
							// Assumes Content-Location carries a query part; the text before '?'
							// must equal the key built from resourceUrl for the lookup to match.
							String url = location.substring(0, location.indexOf('?'));
							ImportResource resource = importResources.remove(url);
							if (resource != null) {
								try {
									HttpPut put = resource.createPutRequest(eTag);
									importRequests.add(put);
								} catch (UnsupportedEncodingException e) {
									// On failure the resource has already been removed from the
									// map, so it gets neither a PUT nor a POST.
									logger.debug("Unexpected error creating PUT request",e);
								}
							} else {
								logger.debug("Unexpected resource returned from bulk head request: " + url);
							}
						}
					}
				}
			};
			
			// Iterate over the response and prepare to import the data.
			jfsClient.processBulkReponse(response, rp);
			jfsClient.finalizeResponse(response);
			response = null;
			
			// Resources that do not exist yet are created with a POST request.
			for (ImportResource resource : importResources.values()) {
				// Runs only after all HEAD responses are processed, so just unmatched resources
				// remain here.
				importRequests.add(resource.createPostRequest());
			}

			// Send a bulk request to the JFS service.
			response = jfsClient.sendBulkRequest(importRequests, null);
			
			rp = new JfsClient.ResponseProcessor() {
				@Override
				public void processResponse(HttpResponse response) throws JfsHttpException {
					int status = response.getStatusLine().getStatusCode();
					// Both created and updated count as success; each success keeps the later of
					// the stored and returned Last-Modified.
					if (status == 201 || status == 200) {
						lastModified = JfsClient.getLatestLastModified(lastModified, response.getFirstHeader("Last-Modified").getValue());
						logger.debug("Storage resource created");
					} else if (status == 409) {
						// A 409 is only logged, not raised, so a concurrent create does not fail
						// the import.
						logger.debug("Storage resource got created potentially in another thread");
					} else {
						ErrorUtils.handleErrorResponse(response, null);
					}
				}
			};

			// Iterate over the responses of the import requests.
			jfsClient.processBulkReponse(response, rp);
		}
		finally {
			// Release the HTTP connection.
			jfsClient.finalizeResponse(response);
		}
		
		return mappingUtil;
	}

	private static class ImportResource {

		final String content;
		final String resourceUrl;
		final String resourceName;
		final String storageAreaUrl;
		
		public ImportResource(String content, String resourceUrl, String resourceName, String storageAreaUrl) {
			this.content = content;
			this.resourceUrl = resourceUrl;
			this.resourceName = resourceName;
			this.storageAreaUrl = storageAreaUrl;
		}

		/**
		 * If-Match makes the update conditional on the ETag read by the HEAD request.
		 */
		public HttpPut createPutRequest(String eTag) throws UnsupportedEncodingException {
			// Create a bulk PUT request.
			HttpPut put = new HttpPut(resourceUrl);
			
			// Add If-Match header to the request
			put.addHeader("If-Match", eTag);
			
			// Set the new resource content.
			StringEntity resourceEntity = new StringEntity(content, "UTF-8");
			resourceEntity.setContentType("application/x-turtle");

			put.setEntity(resourceEntity);

			return put;
		}
		
		public HttpPost createPostRequest() throws UnsupportedEncodingException {
			// Create a bulk POST request.
			HttpPost post = new HttpPost(storageAreaUrl);
			
			// Add Name header to the request
			post.addHeader("Name", resourceName);

			// Set the new resource content.
			StringEntity resourceEntity = new StringEntity(content, "UTF-8");
			resourceEntity.setContentType("application/x-turtle");
			
			post.setEntity(resourceEntity);
			
			return post;
		}
	}
}
