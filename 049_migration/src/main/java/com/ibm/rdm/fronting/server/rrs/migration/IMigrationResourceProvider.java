/*
 * Contract for reading source resources during migration: the history feed entries of a URL, its
 * described properties keyed by name, its content as a stream or as the raw HTTP response, and the
 * URIs or the count of resources for a given service.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.migration.JRSFeedEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public interface IMigrationResourceProvider {

	public ArrayList<JRSFeedEntry> getHistory(String url) throws Exception;
	public Map<String, DescribeEntry> getResourceDescribeMap(String resourceUrl) throws Exception;
	public InputStream getResourceAsStream(String resourceUrl) throws Exception;
	public HttpResponse getResource(String resourceUrl) throws Exception;
	public List<String> getResourceUrisForService(RRCConstants.Service rrcService) throws Exception; 
	public int getResourceCountForService(RRCConstants.Service rrcService) throws Exception;
	
}
