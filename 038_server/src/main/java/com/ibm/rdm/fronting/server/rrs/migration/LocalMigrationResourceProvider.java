/*
 * Answers migration questions about resources on the local server. Resource counts and URI lists
 * per service come from the migration helper, looked up once at construction, with null passed as
 * its second argument. Content and history are fetched over HTTP through the client wrapper. Each
 * resource URI is first mapped to its JFS storage area URL through the service info registry, and
 * every outgoing call carries the current incoming request from the context. Describe results are
 * flattened into a map keyed by entry name.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.migration.JRSFeedEntry;
import com.ibm.rdm.fronting.server.services.migration.MigrationXmlHelper;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Get required query/version information about resources during a migration
 */
public class LocalMigrationResourceProvider implements IMigrationResourceProvider {
	
	private final IInternalHttpServiceExecutionContext httpContext;
	private final IMigrationHelper migrationHelper;
	
	/**
	 * Used only to build the history URL.
	 */
	private final String targetRepositoryBaseUri;

	public LocalMigrationResourceProvider(IInternalHttpServiceExecutionContext httpContext, String targetRepositoryBaseUri) {
		this.httpContext = httpContext;
		this.targetRepositoryBaseUri = targetRepositoryBaseUri;
		migrationHelper = this.httpContext.getService(IMigrationHelper.class);
		
	}

	@Override
	public int getResourceCountForService(RRCConstants.Service service) throws Exception {
		return migrationHelper.getRdfResourceCount(httpContext, null, service);
	}
	@Override
	public List<String> getResourceUrisForService(RRCConstants.Service service) throws Exception {
		return migrationHelper.getRdfResourceUris(httpContext, null, service);
	}
	
	/**
	 * Builds "B/history?url=S" from base B and storage URL S, with S appended as it is. It returns
	 * null when the first page has no content. Later pages that lack content stop the loop and
	 * keep the entries gathered so far. Response status codes are not checked.
	 */
	public ArrayList<JRSFeedEntry> getHistory(String resourceUri) throws Exception {
		ArrayList<JRSFeedEntry> entries = new ArrayList<JRSFeedEntry>();
		
		// now load the history for this artifact
		IServiceInfoRegistry serviceInfoReg = this.httpContext.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(resourceUri);
		String jfsStorageUrl = resourceMapping.getJFSStorageAreaResourceUrl();
		String historyUri = this.targetRepositoryBaseUri + "/history?url=" + jfsStorageUrl;
		IHttpClientWrapperService client =	this.httpContext.getService(IHttpClientWrapperService.class);
		HttpResponse rtcResponse = client.getResource(historyUri, this.httpContext.getRequest());

		InputStream historyStream = rtcResponse.getEntity().getContent();
		if (historyStream == null) {
			return null;
		}
		// parseJRSFeed writes the next page link into this builder, so its length decides whether
		// another page follows.
		StringBuilder nextPage = new StringBuilder();
		String historyFeed = new String(StreamUtil.toBytes(historyStream),CharSet.Utf8.getJavaCanonicalForm());
		// Each feed page is read in turn, following the next-page link filled into nextPage.
		entries.addAll(MigrationXmlHelper.parseJRSFeed(historyFeed, nextPage ));
		while (nextPage.length() > 0) {
			String nextPageUri = nextPage.toString();
			// The builder is cleared before each parse, so a page with no next link leaves it
			// empty and ends the loop.
			nextPage.setLength(0);
			rtcResponse = client.getResource(nextPageUri, this.httpContext.getRequest());
			historyStream = rtcResponse.getEntity().getContent();
			if (historyStream == null) {
				break;
			}
			historyFeed = new String(StreamUtil.toBytes(historyStream),CharSet.Utf8.getJavaCanonicalForm());
			entries.addAll(MigrationXmlHelper.parseJRSFeed(historyFeed, nextPage ));
		}
		
		return entries;
	}

	/**
	 * Returns null when the describe query gives nothing.
	 */
	public Map<String, DescribeEntry> getResourceDescribeMap(String resourceUri) throws Exception {
		DescribeResult describe = QueryServiceUtil.describe(resourceUri, null, httpContext);
		if (describe == null) return null;
		Map<String, DescribeEntry> describedMap = new HashMap<String, DescribeEntry>();
		List<DescribeEntry> describeEntries = describe.getDescribeEntryList();
		for (DescribeEntry describeEntry : describeEntries) {
			// A resourceContext entry is also stored under "old-resourceContext", and that copy is
			// kept even when the value is empty.
			if ("resourceContext".equals(describeEntry.getName())) {
				DescribeEntry oldDescribeEntry = new DescribeEntry();
				oldDescribeEntry.setName("old-resourceContext");
				oldDescribeEntry.setValue(describeEntry.getValue());
				describedMap.put(oldDescribeEntry.getName(), oldDescribeEntry);
			} 
			// don't record 'empty' props 
			if ( ! "".equals(describeEntry.getValue())) {
				describedMap.put(describeEntry.getName(), describeEntry);
			}
		}
		return describedMap;
	}

	/**
	 * Returns null for any status other than 200. Otherwise it returns the response body stream,
	 * which the caller must read and close.
	 */
	public InputStream getResourceAsStream(String resourceUri) throws Exception {
		HttpResponse rtcResponse  = getResource(resourceUri);
		if (HttpStatus.SC_OK != rtcResponse.getStatusLine().getStatusCode())
				return null;
		
		return rtcResponse.getEntity().getContent();
	}

	/**
	 * Returns the response whatever its status, so callers must check the status themselves.
	 */
	public HttpResponse getResource(String resourceUri) throws Exception {
		IServiceInfoRegistry serviceInfoReg = this.httpContext.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(resourceUri);
		String jfsStorageUrl = resourceMapping.getJFSStorageAreaResourceUrl();
		IHttpClientWrapperService client =	this.httpContext.getService(IHttpClientWrapperService.class);
		return client.getResource(jfsStorageUrl, this.httpContext.getRequest());	
	}
}
