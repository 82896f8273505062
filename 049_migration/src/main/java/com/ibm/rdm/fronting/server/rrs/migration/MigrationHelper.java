/*
 * Runs the SPARQL lookups and JFS writes that migration needs. The query methods build a
 * storage-area or identifier-attribute query from the context's configuration or project type
 * system, run it through QueryServiceUtil and read the bindings of every row. The write methods
 * map the front-side resource URL to its JFS storage-area URL through the service-info registry
 * and turn the resource's described properties into X-Jazz and owning-context headers. They then
 * PUT the current resource or POST a new revision, and fixDate converts the timestamps used in the
 * revision headers.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.icu.util.Calendar;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;

public class MigrationHelper implements IMigrationHelper {
 	private static final Log log = LogFactory.getLog(MigrationHelper.class);
	
	private final Map<String, List<String>> typeDependencies = new HashMap<String, List<String>>();
 	
 	/**
 	 * Get the list of rdf resources,  either RRC resources or RRC resources
 	 */
 	@SuppressWarnings("boxing")
	public List<String> getRdfResourceUris(IInternalHttpServiceExecutionContext context, IInternalDomainService domainSercive, RRCConstants.Service service) throws Exception {
 		IConfig configServices = context.getService(IConfig.class);
		// The storage area is the front-side URL joined to the service name with '/', so ".../rdm"
		// and a service named "resources" give ".../rdm/resources"; the query matches every
		// resource declared part of that area.
		String storageArea = configServices.getRDMFrontSideURL() + "/" + service.getName(); //$NON-NLS-1$
		String queryStr = "PREFIX dc: <" + XmlNamespaces.DcTerms.getURL() + ">\n" +   //$NON-NLS-1$ //$NON-NLS-2$
						"SELECT ?resource \n" + //$NON-NLS-1$ 
						"WHERE {\n" + //$NON-NLS-1$ 
						"    ?resource dc:isPartOf <" + storageArea + "> .\n" + //$NON-NLS-1$ //$NON-NLS-2$
						"}\n";		 //$NON-NLS-1$  
		QueryResults queryResults = QueryServiceUtil.querySparql(queryStr,  context, true);
		List<String> resourceUris = new ArrayList<String>();

		// Each binding's URI is added in result order, duplicates included; a query with no
		// matches gives an empty list.
		for (Result queryResult : queryResults.getResults()) {
	    	for (Binding binding : queryResult.getBindings()) {
	       		resourceUris.add(binding.getUri());
	    	}
		}
		
		return resourceUris;	 	 	 
 	}
 	
 	/**
 	 * Get the count rdf resources by service  (either RRC or RRC)
 	 */
 	public int getRdfResourceCount(IInternalHttpServiceExecutionContext context, IInternalDomainService domainSercive, RRCConstants.Service service) throws Exception {
 		IConfig configServices = context.getService(IConfig.class);
		String storageArea = configServices.getRDMFrontSideURL() + "/" + service.getName(); //$NON-NLS-1$
		String queryStr = "PREFIX dc: <" + XmlNamespaces.DcTerms.getURL() + ">\n" + //$NON-NLS-1$ //$NON-NLS-2$
						"SELECT count(*)\n" + //$NON-NLS-1$
						"WHERE {\n" + //$NON-NLS-1$
						"    ?resource dc:isPartOf <" + storageArea + "> .\n" + //$NON-NLS-1$ //$NON-NLS-2$
						"}\n"; //$NON-NLS-1$
		// Uses the same storage-area match as getRdfResourceUris, but the query engine does the
		// counting through the ARQ variant, so only the number comes back.
		QueryResults queryResults = QueryServiceUtil.querySparqlWithArq(queryStr, context, true);
		int count = 0;
		// The loop keeps the last binding's literal, which for the single count row is the total;
		// no rows leave 0, and a non-numeric literal throws NumberFormatException.
		for (Result queryResult : queryResults.getResults()) {
  		for (Binding binding : queryResult.getBindings()) {
  			count = Integer.parseInt(binding.getLiteral().getContent());
  		}
		}
		return count;
	 }

 	/**
 	 * Get the max unique identifier
 	 */
 	public int getMaxIdentifier(IInternalHttpServiceExecutionContext context, IInternalDomainService domainSercive, RRCConstants.Service service, String domain) throws Exception {
		// Takes the well-known Identifier attribute definition from the given domain's project
		// type system; the query then returns every value stored against that attribute.
		Resource identifierResource = context.getProjectTypeSystem(domain).getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier, context);

 		String queryStr = "PREFIX rm: <" + XmlNamespaces.RRS30.getURL() + ">\n" +   //$NON-NLS-1$ //$NON-NLS-2$
				"PREFIX rdf: <" + XmlNamespaces.Rdf.getURL() + ">\n" +   //$NON-NLS-1$ //$NON-NLS-2$
				"SELECT ?value \n" + //$NON-NLS-1$ 
				"WHERE {\n" + //$NON-NLS-1$ 
				"    ?resource rm:hasAttrDef <" + identifierResource.getURI() +"> .\n" + //$NON-NLS-1$ //$NON-NLS-2$
				"    ?resource rdf:value ?value .\n " + //$NON-NLS-1$ 
				"}\n";		 //$NON-NLS-1$ 
 		

		QueryResults queryResults = QueryServiceUtil.querySparql(queryStr,  context, true);
		// Starts at 1, so no values, or only values of 1 or less, return 1; values 3, 17 and 9
		// return 17. A value that is not an integer throws NumberFormatException and stops the
		// scan.
		int maxValue = 1;
		
		for (Result queryResult : queryResults.getResults()) {
	    	for (Binding binding : queryResult.getBindings()) {
	    		int value = Integer.parseInt(binding.getLiteral().getContent());
	    		if (value > maxValue) {
	    			maxValue = value;
	    		}
	    	}
		}		

		return maxValue;	   	 
 	}
	
	 
	/**
	 * Update the current resource.
	 */	 
	public HttpResponse updateResource(IInternalHttpServiceExecutionContext context, Map<String, DescribeEntry> describedMap, String resourceUrl,  String rdf) throws Exception {

    	IHttpClientWrapperService httpClientWrapperService = context.getService(IHttpClientWrapperService.class);
    	
		IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		// The registry maps the front-side URL to the JFS storage-area URL that receives the PUT.
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(resourceUrl);
		String jfsUrl = resourceMapping.getJFSStorageAreaResourceUrl();
		// describedMap must hold entries for format, contributor, resourceContext, created,
		// modified and creator. A missing entry makes get return null, and the getValue call then
		// throws NullPointerException.
		Map<String, String> headers = getHeadersForSynchroniseUpdate(describedMap);
		HttpResponse updateResponse =  httpClientWrapperService.putResource(jfsUrl, rdf, describedMap.get("format").getValue(), "*", context.getRequest(), headers);  //$NON-NLS-1$//$NON-NLS-2$
		return updateResponse;	
	}	
	
	/**
	 * 
	 * Get the headers for going in as a sync resource - has sync resource set to true
	 */
	private Map<String, String> getHeadersForSynchroniseUpdate(Map<String, DescribeEntry> describedMap) {

		// Adds the contributor, plus flags marking the write as the current version and as a sync
		// resource, to the common headers.
		Map<String, String> headers = getCommonHeadersForUpdate(describedMap);
 		headers.put("X-Jazz-Contributor", describedMap.get("contributor").getValue());
 		headers.put("X-Jazz-Current", "True");
 		headers.put("X-Jazz-SyncResource", "True");
		return headers;
	}
	
	/**
	 *  Update the resource revision
	 */
	public HttpResponse updateResourceRevision(IInternalHttpServiceExecutionContext context, Map<String, DescribeEntry> describedMap, String resourceUrl,  String rdf, String resourceRevUrl) throws Exception {

    	IHttpClientWrapperService httpClientWrapperService = context.getService(IHttpClientWrapperService.class);
    	
		IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(resourceUrl);
		String jfsUrl = resourceMapping.getJFSStorageAreaResourceUrl();
		Map<String, String> headers = getHeadersForSynchroniseUpdate(describedMap);
		// Same PUT as updateResource, with one extra X-Jazz-Revision header naming the revision
		// URL.
		headers.put("X-Jazz-Revision", resourceRevUrl);
		HttpResponse updateResponse =  httpClientWrapperService.putResource(jfsUrl, rdf, describedMap.get("format").getValue(), "*", context.getRequest(), headers);  //$NON-NLS-1$//$NON-NLS-2$
		return updateResponse;

	}

	/**
	 * Builds the owning-context header and logs the resource's dates and users.
	 */
	private Map<String, String> getCommonHeadersForUpdate(
			Map<String, DescribeEntry> describedMap) {
		Map<String, String> headers = new HashMap<String, String>();
		String contributor = describedMap.get("contributor").getValue(); //$NON-NLS-1$
		// Last path segment of the contributor, so ".../users/rrs-daemon" gives "rrs-daemon"; a
		// null contributor value throws NullPointerException here.
		String contributorName = contributor.substring(contributor.lastIndexOf('/') + 1);
		// The owning-context header takes resourceContext when that value is present and not a
		// PUBLIC_CONTEXT one. Otherwise it is still set to that same value, unless the contributor
		// is empty or its last segment is rrs-daemon. For example, a public context with
		// contributor ".../users/rrs-daemon" gets no header, but with ".../users/u1" it does.
		if (describedMap.get("resourceContext").getValue() != null && //$NON-NLS-1$
			!describedMap.get("resourceContext").getValue().endsWith("PUBLIC_CONTEXT")) { //$NON-NLS-1$
			headers.put("net.galbenia.jfs.owning-context", describedMap.get("resourceContext").getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (!"rrs-daemon".equals(contributorName) && !"".equals(contributor)) { //$NON-NLS-1$ //$NON-NLS-2$
			headers.put("net.galbenia.jfs.owning-context", describedMap.get("resourceContext").getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// These concatenations run even when debug logging is off, so a missing created, modified
		// or creator entry throws here too.
		log.debug("created:     " + describedMap.get("created").getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		log.debug("modified:    " + describedMap.get("modified").getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		log.debug("creator:     " + describedMap.get("creator").getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		log.debug("contributor: " + describedMap.get("contributor").getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		return headers;
	}

	/**
	 * Creates a revision for a resource.  The revision itself is supplied in the rdf parameter. 
	 */
	@SuppressWarnings("deprecation")
	public HttpResponse createResourceRevision(IInternalHttpServiceExecutionContext context, Map<String, DescribeEntry> describedMap, String resourceUrl,  String rdf, String revUrl) throws Exception {
		// Revision headers are built here rather than from getCommonHeadersForUpdate. The revision
		// is marked not current, carries its own revision URL, and always sends the owning
		// context, even a null or public one.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", describedMap.get("format").getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		headers.put("X-Jazz-Creator", describedMap.get("creator").getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		headers.put("X-Jazz-Created", fixDate(describedMap.get("created").getValue())); //$NON-NLS-1$ //$NON-NLS-2$
		headers.put("X-Jazz-Contributor", describedMap.get("contributor").getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		headers.put("X-Jazz-Modified", fixDate(describedMap.get("created").getValue())); //$NON-NLS-1$ //$NON-NLS-2$
		headers.put("X-Jazz-Current", "False"); //$NON-NLS-1$ //$NON-NLS-2$
		headers.put("X-Jazz-Revision", revUrl); //$NON-NLS-1$
		headers.put("X-Jazz-SyncResource", "True"); //$NON-NLS-1$ //$NON-NLS-2$

		headers.put("net.galbenia.jfs.owning-context", describedMap.get("resourceContext").getValue()); //$NON-NLS-1$ //$NON-NLS-2$

		
    	IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(resourceUrl);
		String jfsUrl = resourceMapping.getJFSStorageAreaResourceUrl();
		
		// Remove the slug
		IHttpClientWrapperService httpClientWrapperService = context.getService(IHttpClientWrapperService.class);
		// Posts to the storage-area URL with the resource name removed, passing the name
		// separately, so ".../storage/ABC" with name "ABC" posts to ".../storage/". String.replace
		// removes every occurrence of the name, not only the last segment.
		HttpResponse httpResponse = httpClientWrapperService.postResource(jfsUrl.replace(resourceMapping.getJFSResourceName(), "") , rdf, headers.get("Content-Type"), resourceMapping.getJFSResourceName(), context.getRequest(), headers); //$NON-NLS-1$ //$NON-NLS-2$
		 
		return httpResponse;
	}

	/**
	 * Given an xsdDateTime fix it for use as a RTC revision timestamp
	 */
	public static String fixDate(String originalDateStr) throws ParseException {
		// The pattern needs milliseconds and a literal Z, and DateFormatUtil is given the JVM
		// default locale and time zone for the parse.
		Date xsdDate = DateFormatUtil.parseNoDefault("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", originalDateStr, Locale.getDefault(), TimeZone.getDefault());  //$NON-NLS-1$
	    Calendar calendar = com.ibm.icu.util.Calendar.getInstance(com.ibm.icu.util.TimeZone.getTimeZone(TimeZone.getDefault().getID()));
	    // Offset of the default zone at that instant, in milliseconds; the calendar is moved that
	    // much later. A zone two hours ahead of UTC gives 7,200,000 ms, two hours, and UTC leaves
	    // the time unchanged.
	    long offset = calendar.getTimeZone().getOffset(xsdDate.getTime());
	    calendar.setTimeInMillis(xsdDate.getTime()+offset);
		// RFC 1123-style pattern with English day and month names, whatever the server locale.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US); //$NON-NLS-1$
		// The formatter uses the JVM default time zone for both the printed clock time and the
		// zone name z.
		return dateTimeFormat.format(calendar.getTime());
	}
	
}
