/*
 * Turns rows computed by a subclass into an Atom feed of SPARQL-result entries and wraps the feed
 * as a query response. load stamps the current time. execute calls generateResults, which builds
 * the request parameter map, asks the subclass's computeResults for rows, and fills the feed,
 * entry and binding templates by plain string replacement. Each Result becomes one entry whose
 * first binding is "resource" holding the row URL, followed by one binding per property with a
 * non-null value. load must run before execute, because the timestamp it sets goes into the feed
 * and a response header.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceInternal;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.RecentFeedsNotYetInitializedException;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.model.StoredQueryModel;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHeader;

public abstract class ProgrammaticStoredQueryExecutor extends StoredQueryExecutor {
	protected static String modifiedSinceDuration = "</id><modifiedSinceDuration>${MODIFIED_SINCE_DAYS}</modifiedSinceDuration><updated>";
	/**
	 * Placeholders are filled with String.replace, which replaces every occurrence. TOTAL_RESULTS
	 * therefore sets both totalResults and itemsPerPage to the same count, while startIndex stays
	 * 0.
	 */
	protected static String feedXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Query Results</title><id>urn:uuid:_S5OlECfGEeCt_MBSzWXY0g</id><updated>${CURRENT_TIME}</updated><link rel=\"self\" href=\"\" type=\"application/atom+xml;type=feed\"/><generator>Jazz Resource Services</generator>${ENTRIES}<opensearch:totalResults xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\">${TOTAL_RESULTS}</opensearch:totalResults><opensearch:startIndex xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\">0</opensearch:startIndex><opensearch:itemsPerPage xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\">${TOTAL_RESULTS}</opensearch:itemsPerPage></feed>";
	protected static String entryXML = "<entry><title>Result ${RESULT_INDEX}</title><author><name>System</name></author><id>urn:uuid:_S5OlECfGEeCt_MBSzWXY0g0</id><updated>${UPDATED_TIME}</updated><content type=\"application/sparql-results+xml\"><result xmlns=\"http://www.w3.org/2005/sparql-results#\">${BINDINGS}</result></content></entry>";
	protected static String uriBindingXML = "<binding name=\"${BINDING_NAME}\"><uri>${BINDING_VALUE}</uri></binding>";
	protected static String simpleBindingXML = "<binding name=\"${BINDING_NAME}\"><literal>${BINDING_VALUE}</literal></binding>";

	/**
	 * Set once per load, so every feed, entry and X-Last-Modified-XSD header from this executor
	 * carries the load time, not the request time.
	 */
	protected String currentTime;

	/**
	 * One named binding of a result row. The subclass decides whether the value is written as a
	 * uri element or a literal element.
	 */
	protected abstract static class ResultProperty {
		protected String name;
		protected String value;

		public ResultProperty(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public abstract String generateXML();
	}

	protected static class UriResultProperty extends ResultProperty {
		public UriResultProperty(String name, String value) {
			super(name, value);
		}

		public static ResultProperty create(String name, String value) {
			return new UriResultProperty(name, value);
		}

		public String generateXML() {
			// The name and value are inserted as they stand; callers pass the value escaped for XML.
			return uriBindingXML.replace("${BINDING_NAME}", name).replace("${BINDING_VALUE}", value);
		}
	}

	protected static class PrimitiveResultProperty extends ResultProperty {

		public PrimitiveResultProperty(String name, String value) {
			super(name, value);
		}

		@Override
		public String generateXML() {
			return simpleBindingXML.replace("${BINDING_NAME}", name).replace("${BINDING_VALUE}", value);
		}

		public static ResultProperty create(String name, String value) {
			return new PrimitiveResultProperty(name, value);
		}
	}

	protected static class Result {
		private String url;
		private List<ResultProperty> resultProperties;

		public List<ResultProperty> getResultProperties() {
			return resultProperties;
		}
		public String getUrl() {
			return url;
		}

		public static Result create(String url, List<ResultProperty> resultProperties) {
			Result result = new Result();
			result.url = url;
			result.resultProperties = resultProperties;
			return result;
		}
	}

	/**
	 * The count is stored apart from the list and written to the feed as given, so the feed's
	 * total can differ from the number of entries if a subclass passes a different number.
	 */
	protected static class Results {
		List<Result> results;
		int totalResults;

		public static Results create(List<Result> results, int totalResults) {
			Results theResults = new Results();
			theResults.results = results;
			theResults.totalResults = totalResults;
			return theResults;
		}
	}

	@Override
	public void load(Resource resource) throws Exception {
		super.load(resource);
		currentTime = PubUtils.getInstance().getCurrentTimestamp();
	}

	protected abstract Results computeResults(IInternalHttpServiceExecutionContext context, StoredQueryModel storedQuery,
			Map<String, StoredQueryParameterObject> parameters, Map requestMap) throws Exception;

	@Override
	public QueryServiceUtil.QueryResponse execute(IInternalHttpServiceExecutionContext context, StoredQueryModel storedQuery,
			Map<String, StoredQueryParameterObject> parameters) throws Exception {
		// Status starts at 200 and changes to 202 only when recent feeds are not yet initialized.
		// In that case the body is the exception message escaped for XML instead of a feed.
		QueryServiceUtil.QueryResponse queryResponse = (new QueryServiceUtil()).new QueryResponse();
		queryResponse.statusCode = 200;
		byte[] bytes;
		try {
			bytes = generateResults(context, storedQuery, parameters).getBytes("UTF-8");
		} catch (RecentFeedsNotYetInitializedException e) {
			queryResponse.statusCode = 202;
			bytes = XMLUtil.escapeStringForXML(e.getMessage()).getBytes("UTF-8");
		}
		queryResponse.results = new ByteArrayInputStream(bytes);
		// Content-Length counts the UTF-8 bytes, not the characters, so a two-byte character in
		// the feed adds 2.
		queryResponse.responseHeaders = new Header[] { new BasicHeader("Content-Length", Integer.toString(bytes.length)),
				new BasicHeader("X-Last-Modified-XSD", currentTime),
				new BasicHeader("Content-Type", "application/atom+xml;type=feed;charset=UTF-8")};

		return queryResponse;
	}

	protected String generateResults(IInternalHttpServiceExecutionContext context, StoredQueryModel storedQuery,
			Map<String, StoredQueryParameterObject> parameters) throws Exception {
		HttpRequest request = context.getRequest();
		// Copies the request's parameter map into a new HashMap, so the context headers and body
		// values added next, and any changes in computeResults, affect only this copy.
		Map requestMap = new HashMap<Object,Object>((Map) request.getParams().getParameter("com.ibm.team.jfs.request.parameter.map"));
		requestMap = QueryServiceInternal.addContextHeadersToMap(request, requestMap);

		// Body values are merged after the context headers and before computeResults sees the map.
		requestMap = updateRequestMapFromBody(requestMap, parameters);

		Results results = computeResults(context, storedQuery, parameters, requestMap);
		return feedXML.replace("${CURRENT_TIME}", currentTime).replace("${ENTRIES}", getEntriesXML(results.results)).replace(
				"${TOTAL_RESULTS}", Integer.toString(results.totalResults));
	}

	private String getEntriesXML(List<Result> results) {
		StringBuffer sb = new StringBuffer();
		// The entry title comes from the list position, not from the Result, so the third row is
		// titled "Result 2".
		for (int i = 0; i < results.size(); i++) {
			sb.append(getEntryXML(i, results.get(i)));
		}

		return sb.toString();
	}

	private String getEntryXML(int index, Result result) {
		return entryXML.replace("${RESULT_INDEX}", Integer.toString(index)).replace("${UPDATED_TIME}", currentTime)
				.replace("${BINDINGS}", getBindingsXML(result));
	}

	private String getBindingsXML(Result result) {
		StringBuffer sb = new StringBuffer();
		// The row URL is escaped for XML here, while property values are inserted exactly as the
		// properties hold them.
		sb.append(UriResultProperty.create("resource", XMLUtil.escapeStringForXML(result.getUrl())).generateXML());

		for (ResultProperty resultProperty : result.getResultProperties()) {
			// Properties with a null value are left out of the entry instead of being written as
			// empty bindings.
			if (resultProperty.value != null) {
				sb.append(resultProperty.generateXML());
			}
		}

		return sb.toString();
	}
}
