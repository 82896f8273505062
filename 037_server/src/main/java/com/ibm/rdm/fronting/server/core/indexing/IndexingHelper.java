/*
 * Talks to the indexing service over HTTP to request reindexing, wait for it, read its clock and
 * report whether the index has caught up. Each operation takes an HTTP client wrapper from the
 * execution context, sends requests that carry the current incoming request, checks the status and
 * releases responses in finally blocks. The status checks write their outcome onto the outgoing
 * response: headers with the last indexed time and remaining time, and a 412 status line when the
 * index lags the requested time. Polling parses the indexing document with one shared SAX factory
 * into an IndexerStatusParser until no backlog remains.
 */
package com.ibm.rdm.fronting.server.core.indexing;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;

public class IndexingHelper implements IIndexingHelper
{

	/**
	 * This factory is shared by all calls. waitForIndexing sets its features before each parser is
	 * created.
	 */
	private static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();
	static {
		SAX_PARSER_FACTORY.setValidating(false);
	}


	/**
	 * Adds the default time zone's offset at that instant. For example, 1,000,000 ms in a zone at
	 * UTC+2 becomes 1,000,000 + 7,200,000 = 8,200,000.
	 */
	public long getJtsIndexingSystemTime(IInternalHttpServiceExecutionContext context) throws Exception {

		long jtsTime = getNativeJtsSystemTime(context);
		Calendar calendar = Calendar.getInstance();
		TimeZone timeZone = calendar.getTimeZone();
		int offset = timeZone.getOffset(jtsTime);
		return jtsTime + offset;
	}

	public long getNativeJtsSystemTime(IInternalHttpServiceExecutionContext context) throws Exception {
		String jtsTimeStr = getNativeJtsSystemTimestamp(context);

		// The trailing Z is quoted literal text, so the formatter's own time zone, not the string,
		// decides the instant.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );
		Date jtsDate = sdf.parse(jtsTimeStr);
		return jtsDate.getTime();
	}

	public String getNativeJtsSystemTimestamp(IInternalHttpServiceExecutionContext context) throws Exception {
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

		IConfig config = context.getService(IConfig.class);


		// A HEAD request is enough because the timestamp comes back in the X-Last-Modified-XSD
		// response header. Any status other than 200 throws.
		HttpResponse jfsResponse = httpClient.headResource(config.getJFSIndexingUrl(), context.getRequest());
		try {
			int statusCode = jfsResponse.getStatusLine().getStatusCode();
			if(statusCode != HttpStatus.SC_OK){
				throw new UnexpectedResponseException(jfsResponse);
			}

			return jfsResponse.getFirstHeader("X-Last-Modified-XSD").getValue();
		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}

	}

	public void rebuildIndexForStorageArea(String storageArea, IInternalHttpServiceExecutionContext context) throws Exception {

		// The body asks for a reindex of query scope, limited to resources that are part of the
		// given storage area.
		StringBuilder content = new StringBuilder();
		content.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		content.append("<jazz:ReindexRequest\n");
		content.append("  xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n");
		content.append("  xmlns:dc=\"http://purl.org/dc/terms/\"\n");
		content.append("  xmlns:jazz=\"http://galbenia.net/xmlns/foundation/1.0/\"\n");
		content.append("  rdf:about=\"\">\n");
		content.append(" <jazz:indexScope>query</jazz:indexScope>\n");
		content.append(" <dc:isPartOf rdf:resource=\"");
		content.append(storageArea);
		content.append("\" />\n");
		content.append(("</jazz:ReindexRequest>\n"));


		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

		HttpResponse jfsResponse = httpClient.postResource(Config.getInstance().getJFSServerURL() + "/indexing", content.toString(), HttpContentTypes.RdfXml.getMimeType(), null, context.getRequest());
		try {
			int statusCode = jfsResponse.getStatusLine().getStatusCode();
			// Only 202 Accepted counts as success. The method returns without waiting for indexing
			// to finish; waitForIndexing does the waiting.
			if(statusCode != HttpStatus.SC_ACCEPTED){
				throw new UnexpectedResponseException(jfsResponse);
			}

		
			// The POST response is released before the variable is reassigned, so the finally
			// block releases the GET response.
			httpClient.finalizeResponse(jfsResponse);
			jfsResponse = httpClient.getResource(Config.getInstance().getJFSServerURL() + "/indexing", context.getRequest());
		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}

	}

	public void rebuildIndexForRepository(IInternalHttpServiceExecutionContext context) throws Exception {
		// This is the same request as for a storage area, but the body has no index scope and no
		// storage area.
		String content = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
		"<jazz:ReindexRequest\n" +
		"  xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
		"  xmlns:dc=\"http://purl.org/dc/terms/\"\n" +
		"  xmlns:jazz=\"http://galbenia.net/xmlns/foundation/1.0/\"\n" +
		"  rdf:about=\"\">\n" +
		"</jazz:ReindexRequest>\n";

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

		HttpResponse jfsResponse = httpClient.postResource(Config.getInstance().getJFSServerURL() + "/indexing", content, HttpContentTypes.RdfXml.getMimeType(), null, context.getRequest());
		try {
			int statusCode = jfsResponse.getStatusLine().getStatusCode();
			if(statusCode != HttpStatus.SC_ACCEPTED){
				throw new UnexpectedResponseException(jfsResponse);
			}		
			httpClient.finalizeResponse(jfsResponse);
			jfsResponse = httpClient.getResource(Config.getInstance().getJFSServerURL() + "/indexing", context.getRequest());

		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}
	}


	/**
	 * Blocks until a poll shows a backlog of zero for both indexers. The same indexerStatusParser
	 * receives every poll, so values from an earlier poll remain until a later poll replaces them.
	 */
	public void waitForIndexing(IInternalHttpServiceExecutionContext context, IndexerStatusParser indexerStatusParser){

		try {
			boolean processingBacklog = true;

			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

			do
			{
				// Poll every 200 ms
				Thread.sleep(200);
				HttpResponse jfsResponse = httpClient.getResource(Config.getInstance().getJFSServerURL() + "/indexing", context.getRequest());
				try {
				// parse the document
				SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
				SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false); 
				SAX_PARSER_FACTORY.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
				SAXParser parser = SAX_PARSER_FACTORY.newSAXParser();
				parser.parse(jfsResponse.getEntity().getContent(), indexerStatusParser);	
				} finally {
					httpClient.finalizeResponse(jfsResponse);
				}
				processingBacklog = indexerStatusParser.isBacklog();		
			} while (processingBacklog);				
		}
		catch (Exception e)
		{
			// Any failure, such as an interrupted sleep, a non-numeric value in the status
			// document or a parse error, leaves as an unchecked RuntimeException that wraps the
			// cause.
			throw new RuntimeException(e);
		}
	}


	/**
	 * 
	 * Checks whether the JFS index is up to date to the given timestamp and sets the
	 * indexing headers (and a 412 status if not up to date) on the outgoing response
	 * @param context the http context
	 * @param timestamp the timestamp in ms that we want to check the index for being up to date
	 * @param checkTextIndex if the search index should be checked as well
	 * @return true if the index says it is up to date, false it not
	 * @throws Exception
	 */
	public boolean getIndexingStatus(IInternalHttpServiceExecutionContext context, long timestamp, boolean checkTextIndex) throws Exception {

		HttpResponse outgoingFrontServerResponse = context.getResponse();

		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);

		String lastIndexedTimestamp = null;
		String remainingTime = null;
		String textLastIndexedTimestamp = null;
		String textRemainingTime = null;
		HttpResponse jfsIndexerResponse = null;
		try 
		{
			int startQueryIndexer;
			IConfig config = context.getService(IConfig.class);
			jfsIndexerResponse = httpClient.getResource(config.getJFSIndexingUrl(), context.getRequest());
			// The status is read from the raw body text, not parsed as XML. The code finds the
			// indexer element names and then takes the values that follow them.
			String readStream = StreamUtil.readStream(jfsIndexerResponse.getEntity().getContent());

			// Index Query Response
			startQueryIndexer = readStream.indexOf("queryIndexer");
			if(startQueryIndexer != -1)
			{
				// find the last indexed timestamp from the response from JFS
				lastIndexedTimestamp = getIndexTimestamp(readStream, "jazz:lastProcessedXSD", startQueryIndexer);

				// find time remaining to finish indexing
				remainingTime = getIndexTimestamp(readStream, "jazz:remainingTime", startQueryIndexer);
				if(remainingTime != null)
				{
					Header header = new BasicHeader("X-Remaining-Time", remainingTime);
					outgoingFrontServerResponse.setHeader(header);
				}
			}

			// Index Search Response
			if(checkTextIndex)
			{
				// startQueryIndexer is reused as the start position for the searchIndexer section.
				// Text index values are read only when checkTextIndex is true and that name
				// occurs.
				startQueryIndexer = readStream.indexOf("searchIndexer");
				if(startQueryIndexer != -1)	
				{
					textLastIndexedTimestamp = getIndexTimestamp(readStream, "jazz:lastProcessedXSD", startQueryIndexer);
					textRemainingTime = getIndexTimestamp(readStream, "jazz:remainingTime", startQueryIndexer);
				}
			}
		}finally {
			// The null check covers the case where getResource throws before any response is
			// assigned.
			if(jfsIndexerResponse != null)
				httpClient.finalizeResponse(jfsIndexerResponse);
		}

		// This header is set in every case; its value is null when no query indexer timestamp was
		// found.
		Header header = new BasicHeader("X-Last-Modified-XSD", lastIndexedTimestamp);
		outgoingFrontServerResponse.setHeader(header);

		// check if indexing is caught up
		long lastIndexedTime = DateFormatUtil.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", lastIndexedTimestamp).getTime();

		boolean queryIndexingUpToDate = true;
		boolean textIndexingUpToDate = true;
		// The text index is judged only when its timestamp was found, by the same rule as the
		// query index below.
		if(textLastIndexedTimestamp != null){
			long textLastIndexedTime = DateFormatUtil.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", textLastIndexedTimestamp).getTime();
			if(textLastIndexedTime < timestamp && (textRemainingTime != null && Integer.parseInt(textRemainingTime) > 0))
				textIndexingUpToDate = false;
		}
		// An index counts as behind only when it is older than the requested time and work
		// remains. For example, last indexed 1000 and requested 2000 with remaining "5" gives not
		// up to date, while remaining "0" or no remaining time keeps it up to date.
		if(lastIndexedTime < timestamp && (remainingTime != null && Integer.parseInt(remainingTime) > 0)){
				queryIndexingUpToDate = false;
		}	


		// Sets 412 Precondition Failed on the outgoing response. The message names the query index
		// time when that index is behind, and otherwise the text index time.
		if(!queryIndexingUpToDate || !textIndexingUpToDate){
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
			String formattedTimeStamp = dateFormat.format(new Date(timestamp));
			StatusLine statusLine = new BasicStatusLine(context.getRequest().getProtocolVersion(), 
					HttpStatus.SC_PRECONDITION_FAILED, "Indexing is not up-to-date to timestamp.  " +
					"Current indexing timestamp '"+ (!queryIndexingUpToDate ? lastIndexedTimestamp : textLastIndexedTimestamp) + "' is less than requested timestamp '" +  formattedTimeStamp +"'");
			outgoingFrontServerResponse.setStatusLine(statusLine);
		}

		if(queryIndexingUpToDate && textIndexingUpToDate)
			return true;
		else 
			return false;

	}

	/**
	 * Returns the text between the first '>' after timeAttribute and the next '<'. For example,
	 * "<jazz:remainingTime>42</jazz:remainingTime>" gives "42". The result is null if the name,
	 * the '>' or the '<' is not found after the start position.
	 */
	private String getIndexTimestamp(String indexContent, String timeAttribute, int startJazzQueryElement){
		int index = indexContent.indexOf(timeAttribute, startJazzQueryElement);
		String timestamp = null;
		if(index != -1)
		{
			index = indexContent.indexOf(">", index);
			if(index != -1)
			{
				int endIndex  = indexContent.indexOf("<", index);
				if(endIndex != -1)
					timestamp = indexContent.substring(index+1, endIndex);
			}
		}

		return timestamp;
	}

	public boolean isIndexUpToDate(IInternalHttpServiceExecutionContext context, String serverTimeStamp) throws Exception {
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

		HttpResponse jfsResponse = null;
		HttpRequest request = context.getRequest();
		// The header is added to the incoming request object itself, so it stays there for any
		// later use of that request.
		request.addHeader("X-If-Modified-Since-XSD", serverTimeStamp);

		// A fixed query is sent only to carry the X-If-Modified-Since-XSD condition; the method
		// treats a 200 reply as meaning the index is up to date.
		String sampleUri="DESCRIBE+%3Chttps%3A%2F%2Frm_dummy_indexing.com%2F%3E";
		int statusCode = 0;


		jfsResponse = httpClient.headResource(Config.getInstance().getJFSQueryUrl() + "=" + sampleUri, request);
		try  
		{

			statusCode = jfsResponse.getStatusLine().getStatusCode();
			if(statusCode == HttpStatus.SC_OK){
				return true;
			}
			else{
				// Any status other than 200, not only a 412 from the server, becomes a 412 on the
				// outgoing response and a false result.
				HttpResponse outgoingFrontServerResponse = context.getResponse();
				StatusLine statusLine = new BasicStatusLine(context.getRequest().getProtocolVersion(), 
						HttpStatus.SC_PRECONDITION_FAILED, "Indexing is not up-to-date to timestamp: \'" + serverTimeStamp + "\'" );
				outgoingFrontServerResponse.setStatusLine(statusLine);

			}
		}finally
		{
			// This runs on the early return of true as well, so the HEAD response is released on
			// both outcomes.
			httpClient.finalizeResponse(jfsResponse);
		}

		return false;	
	}
}
