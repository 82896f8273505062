package com.ibm.rdm.fronting.server.rrs.migration;

import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Operations that read and write RDF resources during migration; each one may throw, and callers
 * must handle failures.
 */
public interface IMigrationHelper {

	/**
	 * Get the list of rdf resources,  either RRC resources or RRC resources
	 */
	List<String> getRdfResourceUris(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, RRCConstants.Service service) throws Exception;
	
	/**
	 * Get the count rdf resources by service  (either RRC or RRC)
	 */
	int getRdfResourceCount(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, RRCConstants.Service service) throws Exception;

	/**
	 * Update the resource revision
	 */
	HttpResponse updateResourceRevision(IInternalHttpServiceExecutionContext context, Map<String, DescribeEntry> describedMap, String resourceUrl, String rdf, String resourceRevUrl)  throws Exception;
	

	/**
	 * Update the current resource
	 */
	HttpResponse updateResource(IInternalHttpServiceExecutionContext context, Map<String, DescribeEntry> describedMap, String resourceUrl, String rdf) throws Exception;

	/**
	 * Create a revision of a resource
	 */
	HttpResponse createResourceRevision(IInternalHttpServiceExecutionContext context, Map<String, DescribeEntry> describedMap, String resourceUrl,  String rdf, String revUrl) throws Exception;

	/**
	 * Get the max unique identifier
	 */
	int getMaxIdentifier(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, RRCConstants.Service service, String domain)   throws Exception;
	
}
