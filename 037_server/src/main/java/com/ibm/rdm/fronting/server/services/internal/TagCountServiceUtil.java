/*
 * Builds tag count responses for a project and writes them into the context's HTTP response. There
 * are three kinds: public tags, the current user's private tags, or both merged. Public counts
 * come from a stored document found through the project's service document when no inBaseline
 * parameter is given; otherwise, or when that lookup yields nothing, they come from a SPARQL
 * query, and private counts always come from a query. Query results are read page by page and
 * tallied per tag into one map, which is then filtered through TagOwnerUtil and converted into
 * Count entries. doGetAllTagCount needs doGetPublicTagCount to fill the response body first, then
 * reads that body back, appends the private counts and rewrites the body and headers.
 */
package com.ibm.rdm.fronting.server.services.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.tagCount.Count;
import com.ibm.rdm.fronting.server.common.tagCount.TagCount;
import com.ibm.rdm.fronting.server.common.tagCount.TagCountUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.tags.internal.TagOwnerUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.ServiceDocumentUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * Provides common tag count service functionality.
 * 
 */
public class TagCountServiceUtil {

	/**
	 * Performs the public tag count query and concat with the private tag count query
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void doGetAllTagCount(IInternalHttpServiceExecutionContext context,
			String projectUrl) throws Exception {

		// The same response object is filled by doGetPublicTagCount and read back below, so its
		// entity must hold a serialized TagCount when that call returns.
		HttpResponse response = context.getResponse();

		doGetPublicTagCount(context, projectUrl);

		// Convert the publicTagQueryResult to a TagCount obj
		TagCount publicTagCount = TagCountUtil
				.deserializeTagCount(response.getEntity().getContent());

		// Last-Modified is read from the public result before the body is replaced, so the merged
		// response keeps the public timestamp.
		String publicTagLastMod = null;
		Header publicLastModHeader = response.getFirstHeader("Last-Modified");
		if (publicLastModHeader != null) {
			publicTagLastMod = publicLastModHeader.getValue();
		}

		// The private query reads the same request parameters, including inBaseline, so both
		// halves are counted against the same baseline.
		TagCount privateTagCount = queryForPrivateTagCount(projectUrl, context);

		// Concat the two tag counts - public and private tag counts
		publicTagCount.getCount().addAll(privateTagCount.getCount());

		// Convert tagCount obj back to string
		String serializedTagCount = TagCountUtil.serializeTagCount(publicTagCount);

		// overwrite the result
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		// The body is encoded once and that byte array is reused, so Content-Length matches the
		// byte count rather than the character count; a non-ASCII character in a tag URL takes two
		// or more bytes.
		byte[] bytes = serializedTagCount.getBytes(HttpClientUtil.UTF_8);
		outEntity.setContent(new ByteArrayInputStream(bytes));
		response.setEntity(outEntity);
		// The merged body differs from the public resource, so a validator taken from the public
		// source would no longer describe it.
		response.removeHeaders("ETag");
		if (publicTagLastMod != null) {
			response.setHeader("Last-Modified", publicTagLastMod);
		}
		response.setHeader("Content-Type",
				HttpContentTypes.RRCTagCount.getMimeType() + ";charset="
						+ CharSet.Utf8.toString());
		response.setHeader("Content-Length", String.valueOf(bytes.length));
		// Location points back at the incoming request URI, as it does for the public-only and
		// private-only responses.
		response.setHeader("Location", RequestUtils.getRequestURI(context.getRequest()));
	}


	/**
	 * Perform a tag count for a public resource
	 * 
	 * @param context
	 * @param projectUrl
	 * @throws Exception
	 */
	public static void doGetPublicTagCount(IInternalHttpServiceExecutionContext context,
			String projectUrl) throws Exception {

		HttpResponse response = context.getResponse();
		HttpRequest request = context.getRequest();
		String publicTagUrl = null;
		String storageUrl = null;

		// A present inBaseline skips the stored-document lookup entirely and goes straight to the
		// query path, which adds the baseline parameter.
		String inBaseline = RequestUtils.getFirstParameterValue(request, "inBaseline");
		if (inBaseline == null) {
			// Getting the service doc for the project
			String projectServiceUrl = ServiceDocumentUtil.getProjectServiceDocument(
					projectUrl, context);
			// A null at any step (no service document URL, no service map, no TagCount entry)
			// leaves storageUrl null, which selects the query branch further down.
			if (projectServiceUrl != null) {
				Map<String, String> projectServiceMap = ServiceDocumentUtil.getProjectServiceMap(
						projectServiceUrl, context);
				if (projectServiceMap != null) {
					publicTagUrl = projectServiceMap.get(RRCConstants.Service.TagCount
							.getDisplayName());
					if (publicTagUrl != null) {
						// Only the last path segment of the advertised tag count URL is kept and
						// re-rooted under the configured storage URL.
						storageUrl = getLocation(publicTagUrl);
					}
				}
			}
		}
		if (storageUrl != null) {
			// Getting the publicTagCount from the JFS Storage
			IHttpClientWrapperService httpClient = context
					.getService(IHttpClientWrapperService.class);
			HttpResponse jfsResponse = httpClient.getResource(storageUrl, context.getRequest());
			try {

				// A missing storage response is turned into a 500 with a plain-text body instead
				// of an exception.
				if (jfsResponse == null) {
					response.setStatusLine(HttpVersion.HTTP_1_1, 500, "Internal Error"); //$NON-NLS-1$ //$NON-NLS-2$
					response.setEntity(new StringEntity("Internal Error", CharSet.Utf8.toString())); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					// Any status other than 200 is thrown as UnexpectedResponseException; the
					// finally block still releases the storage response.
					if (jfsResponse.getStatusLine().getStatusCode() != 200) {
						throw new UnexpectedResponseException(jfsResponse);
					}

					// The stored document's response is copied into the outgoing response together
					// with the original request URI.
					HttpClientUtil.setResponse(response, jfsResponse, request.getRequestLine()
							.getUri());
				}
			} finally {
				// Finalizing here runs on success, on the 500 path and when the exception above is
				// thrown.
				if (jfsResponse != null) {
					httpClient.finalizeResponse(jfsResponse);
				}
			}
		} else {
			// Query for public tag count
			byte[] contents = doGetPublicTagCountNow(context, projectUrl);
			// Content-Length is taken from the byte array, so it stays equal to the number of
			// bytes streamed from this entity.
			InputStream is = new ByteArrayInputStream(contents);
			BasicHttpEntity outEntity = new BasicHttpEntity();
			response.setEntity(outEntity);
			outEntity.setContent(is);
			response.setHeader("Content-Type",
					HttpContentTypes.RRCTagCount.getMimeType() + ";charset="
							+ CharSet.Utf8.toString());
			response.setHeader("Content-Length", String.valueOf(contents.length));
			int statusCode = 200;
			// Status is set to 200 explicitly on this path; the storage path takes its response
			// from HttpClientUtil.setResponse instead.
			response.setStatusCode(statusCode);
			response.setHeader("Location", RequestUtils.getRequestURI(request));
			response.removeHeaders("ETag");
		}
	}
	

	/**
	 * Runs the public tag query and serializes the result to UTF-8 bytes for the caller to wrap in
	 * an entity.
	 */
	private static byte[] doGetPublicTagCountNow(IInternalHttpServiceExecutionContext context,
			String projectUrl) throws Exception {
		TagCount tagCount = queryForPublicTagCount(projectUrl, context);

		return TagCountUtil.serializeTagCount(tagCount).getBytes(
				CharSet.Utf8.toString());
	}
	
	/**
	 * Performs the private tag count query and updates the response with the result
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void doGetPrivateTagCount(IInternalHttpServiceExecutionContext context,
			String projectUrl) throws Exception {
		
		// Unlike the other entry points, no status code is set here, so the response keeps
		// whatever status it already had.
		TagCount tagCount =  queryForPrivateTagCount(projectUrl, context);
		
		String serializeTagCount = TagCountUtil.serializeTagCount(tagCount);
		byte[] tagCountBytes = serializeTagCount.getBytes(HttpClientUtil.UTF_8);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		outEntity.setContent(new ByteArrayInputStream(tagCountBytes));
		context.getResponse().setEntity(outEntity);
		context.getResponse().removeHeaders("ETag");
		context.getResponse().setHeader("Location", RequestUtils.getRequestURI(context.getRequest()));
		context.getResponse().setHeader("Content-Type",
				HttpContentTypes.RRCTagCount.getMimeType() + ";charset=" + CharSet.Utf8.toString());
		context.getResponse().setHeader("Content-Length", String.valueOf(tagCountBytes.length));
	}
	
	/**
	 * Query for public tag count
	 * 
	 * @param context
	 * @return TagCount
	 */
	public static TagCount queryForPublicTagCount(String projectUrl, IInternalHttpServiceExecutionContext context) throws Exception {

		// Only the first inBaseline value is used; any further values are ignored.
		Map<String, String[]> queryParameterMap = RequestUtils.getParameterMap(context.getRequest());
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		String[] paramValue = queryParameterMap.get("inBaseline");
		String inBaseline = null;
		if (paramValue != null && paramValue.length > 0) {
			inBaseline = paramValue[0];
		}

		// Each matching combination of public bookmark, resource and tag yields one ?tag row, and
		// the number of rows per tag becomes its count.
		StringBuffer query = new StringBuffer();
		query.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		query.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		query.append("PREFIX nav: <http://com.ibm.rdm/navigation#>\n");

		query.append("SELECT ?tag\n");
		query.append("WHERE {\n");
		query.append("GRAPH ?g {\n");
		query.append("?bookmark nav:scope \"public\" .\n");
		query.append("?bookmark nav:about ?resource .\n");
		query.append("?resource nav:tag ?tag .\n");
		query.append("}\n");
		query.append("}\n");

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		
		// The page size comes from QueryServiceUtil's default; results beyond one page are fetched
		// by the paging loop.
		paramMap.put("size", new String[] { String.valueOf(QueryServiceUtil.MAX_JFS_QUERY_RESULTS_DEFAULT) });
		if(inBaseline != null){
			HttpResponse resource = null;
			try {
				// The baseline is fetched before querying so that a bad baseline fails early; a
				// null response passes the check and the baseline is still used.
				resource = httpClient.getResource(inBaseline, context.getRequest());
				if(resource!=null) {
					int statusCode = resource.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) {
						/**
						 * TODO dispatch based on error status code - this is a
						 * symptom of some problem in the baseline description JFS store,
						 * 404 - baseline not found
						 * 502 - bad gateway
						 */
						throw new UnexpectedResponseException(resource);
					}
				}	
			} catch (Exception e) { 
				// Every failure in the try block, including the UnexpectedResponseException thrown
				// just above, is reported as RRSException with status 404.
				throw new RRSException(ServerMessages.RRSException_1, 404);
			}
			finally{
				if(resource != null) {
					httpClient.finalizeResponse(resource);	
				}
			}
			
			// The baseline parameter is added only after the check has passed.
			paramMap.put("baseline", new String[] { inBaseline });
		}
		// The context parameter limits the query to the given project.
		paramMap.put("context", new String[] { projectUrl });
		
	
		// Passing false makes convertTagCountMap filter the tags with filterForPublicTags.
		return autoPageTagCountQuery(context, httpClient, inBaseline, query, paramMap, false);
	}
	
	/*
	 * Query for Private Tag count
	 */
	private static TagCount queryForPrivateTagCount(String projectUrl,
			IInternalHttpServiceExecutionContext context) throws Exception {
		Map<String, String[]> queryParameterMap = RequestUtils.getParameterMap(context.getRequest());
		String[] paramValue = queryParameterMap.get("inBaseline");
		String inBaseline = null;
		if (paramValue != null && paramValue.length > 0) {
			inBaseline = paramValue[0];
		}
		// The current user's URI is placed between angle brackets in the query, so only private
		// bookmarks created by that user are counted.
		String currentUser = context.getService(IProjectAreaService.class).getCurrentUser(context);

		StringBuffer query = new StringBuffer();
		query.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		query.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		query.append("PREFIX nav: <http://com.ibm.rdm/navigation#>\n");

		query.append("SELECT ?tag\n");
		query.append("WHERE {\n");
		query.append("GRAPH ?g {\n");
		query.append("?bookmark nav:scope \"private\" .\n");
		query.append("?bookmark nav:about ?resource .\n");
		query.append("?bookmark dc:creator <" + currentUser + "> .\n");
		query.append("?resource nav:tag ?tag .\n");
		query.append("}\n");
		query.append("}\n");
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		
		// Page size and baseline handling mirror the public query, so both counts are built under
		// the same limits.
		paramMap.put("size", new String[] { String.valueOf(QueryServiceUtil.MAX_JFS_QUERY_RESULTS_DEFAULT) });
		if(inBaseline != null){
			HttpResponse resource = null;
			try {
				resource = httpClient.getResource(inBaseline, context.getRequest());
				if(resource!=null) {
					int statusCode = resource.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) {
						/**
						 * TODO dispatch based on error status code - this is a
						 * symptom of some problem in the baseline description JFS store,
						 * 404 - baseline not found
						 * 502 - bad gateway
						 */
						throw new UnexpectedResponseException(resource);
					}
				}	
			} catch (Exception e) {
				// As in the public query, any failure while checking the baseline becomes a 404
				// RRSException.
				throw new RRSException(ServerMessages.RRSException_1, 404);
			}
			finally{
				if(resource != null) {
					httpClient.finalizeResponse(resource);	
				}
			}
			
			paramMap.put("baseline", new String[] { inBaseline });
		}
		
		paramMap.put("context", new String[] { projectUrl });
		
		// Passing true selects filterForValidPrivateTagsForCurrentUser when the tag map is
		// filtered.
		return autoPageTagCountQuery(context, httpClient, inBaseline, query, paramMap, true);
	}
	
	/**
	 * Perform a tag count based on results of a query
	 * 
	 * @param context
	 * @param httpClient 
	 * @param query 
	 * @param paramMap 
	 * @param includePrivate -
	 *            whether to include private tags 
	 * @throws Exception
	 */
	private static TagCount autoPageTagCountQuery(
			IInternalHttpServiceExecutionContext context,
			IHttpClientWrapperService httpClient, String inBaseline,
			StringBuffer query, Map<String, String[]> paramMap,
			boolean includePrivate)
			throws IOException, Exception {
		// The first page comes from querySparql; later pages come from QueryServiceUtil.page in
		// the loop below.
		QueryResults queryResults = QueryServiceUtil.querySparql(query.toString(), context, paramMap, false, false);

		String nextPageUrl = null;

		// One map collects counts across all pages, so a tag seen twice on page one and once on
		// page two ends with a count of 3.
		Map<String, Long> tagCounts = new HashMap<String, Long>();

		// The loop ends when a page has no next-page URL or when a page cannot be fetched; counts
		// gathered up to that point are still returned.
		while (queryResults != null) {
			processResourceHitsResults(tagCounts, queryResults, inBaseline, includePrivate, context);

			if (queryResults.getNextPageUrl() != null) {
				nextPageUrl = queryResults.getNextPageUrl();
				// Next-page URLs are rebased onto the JFS query URL: a leading Query service name
				// is replaced by the base, otherwise everything from the first '?' is appended to
				// the base, e.g. "/x/y?page=2" becomes base + "?page=2". A URL without '?' is used
				// unchanged.
				if (nextPageUrl.startsWith(RRCConstants.Service.Query.getName())) {
					nextPageUrl = nextPageUrl.replace(RRCConstants.Service.Query.getName(),
							Config.getInstance().getJFSBaseQueryUrl());
				} else {
					int index = nextPageUrl.indexOf("?");
					if (index != -1) {
						nextPageUrl = Config.getInstance().getJFSBaseQueryUrl()
								+ nextPageUrl.substring(index);
					}
				}

				QueryServiceUtil.QueryResponse pageResponse = QueryServiceUtil.page(context, nextPageUrl);

				// Only a 200 page is parsed; any other status ends paging.
				if (pageResponse.statusCode == HttpStatus.SC_OK) {
					QueryResultsParser qp = new QueryResultsParser(pageResponse.results);
					queryResults = qp.getQueryResults();
				} else {
					// stop paging when a page cannot be fetched
					queryResults = null;
				}
			} else {
				queryResults = null;
			}
		}
		// Lookup the sum of each tag & build tag count response
		return convertTagCountMap(tagCounts, inBaseline, includePrivate, context);
	}
	
	/**
	 * Counts the occurrences of each tag in the query results and adds them to the tag count map
	 * 
	 * @param tagCounts
	 * @param queryResults
	 * @throws Exception
	 */
	private static void processResourceHitsResults(Map<String, Long> tagCounts, QueryResults queryResults,
			String inBaseline, boolean includePrivate, IInternalHttpServiceExecutionContext context)
			throws Exception {

		// Each result row adds one to its tag's count and rows without a tag binding are skipped;
		// rows tagA, tagB, tagA give {tagA=2, tagB=1}.
		for (Result result : queryResults.getResults()) {
			Binding tagBinding = result.getBindingByName("tag");
			if (tagBinding == null) {
				continue;
			}
			String tagUrl = tagBinding.getUri();			
			// A missing entry starts at zero, so a tag's first row stores 1.
			Long count = tagCounts.get(tagUrl);
			if(count == null){
				count = new Long(0);
			}
			tagCounts.put(tagUrl, new Long(count + 1));
		}
	}
	
	/**
	 * Filter the tag count results, and convert the map into tag count list
	 * 
	 * @param tagCounts
	 * @param inBaseline
	 * @param includePrivate
	 * @return
	 */
	private static TagCount convertTagCountMap(Map<String, Long> tagCounts, String inBaseline,
			boolean includePrivate, IInternalHttpServiceExecutionContext context) throws Exception {

		TagCount tagCount = new TagCount();
		List<String> tags = new ArrayList<String>();
		// All counted tag URLs are passed to the owner filter in one call, which returns the tags
		// to keep as map keys.
		tags.addAll(tagCounts.keySet());
		Map<String, String> filteredTags = null;
		if (!includePrivate) {
			filteredTags =  TagOwnerUtil.filterForPublicTags(tags, inBaseline, context);
		} else {
			filteredTags = TagOwnerUtil.filterForValidPrivateTagsForCurrentUser(tags, inBaseline, context);
		}

		// Output order follows the filtered map's key order, and the values come from tagCounts,
		// not from the filter's map.
		for (String tagUrl : filteredTags.keySet()) {
			Long countValue = tagCounts.get(tagUrl);
			// Tags returned by the filter but never counted are skipped, so no zero-valued Count
			// entries are produced.
			if (countValue != null) {
				Count count = new Count();
				count.setResource(tagUrl);
				count.setValue(countValue);
				tagCount.getCount().add(count);
			}
		}
		return tagCount;
	}
	
	/**
	 * Get the URI for the JFS Storage location
	 * 
	 * @param requestURI
	 * @return the full URI for the JFS Storage location
	 */
	public static String getLocation(String requestURI) {
		// For "a/b/xyz" the name is "xyz", giving storage URL + namespace + "/xyz"; a string
		// without '/' is used whole, because lastIndexOf returns -1.
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		String namespace = RRCConstants.Service.ProjectResources.getNamespace();
		return Config.getInstance().getJFSStorageUrl() + namespace + "/" + name;
	}
	
}
