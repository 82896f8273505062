/*
 * Fetches each listed resource from a JFS storage service and gathers the RDF bodies into one
 * MappingUtil, which doExport then renders through getAllMappingResources. The constructor caches
 * the client's URIConverter and creates a fresh MappingUtil. updateMappings walks the resource
 * list in order, sends one GET per entry and feeds each 200 body into that shared MappingUtil. A
 * 404 is logged and skipped, and any other status is passed to ErrorUtils.
 */
package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class Exporter {
	
	// Logger
	protected static final Log logger = LogFactory.getLog(Exporter.class);

	protected JfsClient jfsClient;
	
	protected MappingUtil mappingUtil = null;
	protected URIConverter uriConverter = null;
	
	protected List<String> resources = null;

	public Exporter(JfsClient jfsClient, List<String> resources) {

		this.jfsClient = jfsClient;
		this.uriConverter = this.jfsClient.getURIConverter();
		this.mappingUtil = new MappingUtil();
		this.resources = resources;
	}
	
	public String doExport() throws JfsHttpException, UnsupportedEncodingException, HttpException, IOException, URISyntaxException, ServiceException, TeamRepositoryException {
		return updateMappings()
				.getAllMappingResources();
	}

	public MappingUtil updateMappings() throws JfsHttpException, UnsupportedEncodingException, HttpException, IOException, URISyntaxException, ServiceException, TeamRepositoryException {

		// Retrieve the mapping service from JFS service. This will be used
		// to convert resource URLs to JP identifiers.
		IJPIMappingService mappingService = jfsClient.getURIConverter().getMappingService();

		// Loop over all the requested resources.
		for(String uri : resources) {
			// The storage form of the URI is what gets requested and logged, while the body is
			// keyed below by the JPI of the original uri.
			String resourceUrl = uriConverter.toStorageURI(uri);
	
			// Send the resource request to JFS service.
			HttpResponse response = jfsClient.getOrHeadResource(resourceUrl,
					"*/*", null,
					HttpConstants.HttpMethod.GET);
	
			// The finally releases the connection for every status, including when reading the
			// body or the error handler throws.
			try {
				int status = response.getStatusLine().getStatusCode();
				
				if (status == 200) {
	
					// Get the RDF content from the HTTP response.
					String rdfStr = EntityUtils.toString(response.getEntity(),
							"UTF-8");
					
					// Add the retrieved resource to the container.
					mappingUtil.addResource(new StringReader(rdfStr), mappingService.urlToJpi(uri));
					
				} else if (status == 404) {
					logger.debug("resource not found: " + resourceUrl);
				} else {
					ErrorUtils.handleErrorResponse(response, null);
				}
			}

			finally {
				// Release the HTTP connection.
				jfsClient.finalizeResponse(response);
			}
		}
		
		// The same instance is returned on every call, so a second call feeds the resources again
		// into the container that holds the earlier results.
		return mappingUtil;
	}
}
