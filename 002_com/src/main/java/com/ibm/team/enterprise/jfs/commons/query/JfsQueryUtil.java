package com.ibm.team.enterprise.jfs.commons.query;

import com.ibm.team.enterprise.jfs.commons.JfsUtil;
import com.ibm.team.enterprise.jfs.commons.sdk.QueryResults;
import com.ibm.team.enterprise.rdf.query.common.select.result.SelectResultFeedParser;
import com.ibm.team.repository.service.AbstractService;

import java.io.ByteArrayInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for a JFS source querying client.
 *
 * Extended by JfsQuery class
 *
 */
public abstract class JfsQueryUtil extends JfsUtil{

	private static final String UTF_8		       = "UTF-8";
	private static final String EMPTY_STRING       = "";
	/**
	 * A page size of -1 is passed by the shorter overloads to request no explicit paging.
	 */
	public  static final int    NO_PAGE_SIZE       = -1;
	
	public JfsQueryUtil(AbstractService service, String oauthComponentId){
		super(service, oauthComponentId);
	}
	
	public static Log logger = LogFactory.getLog(JfsQueryUtil.class);
	
	/**
	 * Factory method for Query Client.
	 * @param service service used to acquire OAuth accessor
	 * @param oauthComponentId OAuth component id
	 * @throws Exception
	 */
	public static JfsQueryUtil makeDefaultClient(AbstractService service, String oauthComponentId) throws Exception{
		
		// The HTTP option is read only to warn that it is ignored; a JfsQuery is always built.
		boolean useJfsWeb = Boolean.valueOf(System.getProperty("com.ibm.team.enterprise.storage.useHTTPforJfs"));
		if (useJfsWeb) logger.warn("makeDefaultClient was requested to not use JFS API, option was ignored");
		
		// The default domain index query timeout is 30000.
		return new JfsQuery( service, oauthComponentId, 30000L );
	}
	
	/**
	 * Factory method for Query Client.
	 * @param service service used to acquire OAuth accessor
	 * @param oauthComponentId OAuth component id
	 * @param queryIndexingTimeout choice of timeout for domain index query
	 */
	public static JfsQueryUtil makeDefaultClient(AbstractService service, String oauthComponentId, long queryIndexingTimeout){
		
		boolean useJfsWeb = Boolean.valueOf(System.getProperty("com.ibm.team.enterprise.storage.useHTTPforJfs"));
		if (useJfsWeb) logger.warn("makeDefaultClient was requested to not use JFS API, option was ignored");
		
		JfsQueryUtil result = new JfsQuery( service, oauthComponentId, queryIndexingTimeout );

		return result;
	}
	
	
	/**
	 * Builds & performs the query, & returns the query results
	 * @param sparql query string
	 * @return QueryResults
	 * @throws Exception
	 */
	public QueryResults query(String sparql) throws Exception{
		// Null baseline and null if-modified-since mean neither is applied.
		return query( sparql, null, null );
	}
	
	/**
	 * @return QueryResults
	 */
	public QueryResults query(String sparql, String baselineURL, String ifModifiedSince) throws Exception{
		return query( sparql, baselineURL, ifModifiedSince, NO_PAGE_SIZE );
	}
	
	/**
	 * 
	 * @param sparql
	 * @param baselineURL
	 * @param ifModifiedSince
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	public QueryResults query(String sparql, String baselineURL, String ifModifiedSince, int pageSize) throws Exception{
		return performQueryImpl(sparql, baselineURL, ifModifiedSince, pageSize);
	}
	
	/**
	 * Builds & performs the query, & returns the query results in xml as a string.
	 * 
	 * @param sparql query string
	 * @return String version of jfsQueryResults.
	 * @throws Exception
	 */
	public String performSELECTQuery(String sparql) throws Exception{
		return performSELECTQuery( sparql, null, null );
	}
	
	/**
	 * @return String version of jfsQueryResults.
	 */
	public String performSELECTQuery(String sparql, String baselineURL, String ifModifiedSince) throws Exception{
		return performSELECTQuery( sparql, baselineURL, ifModifiedSince, NO_PAGE_SIZE );
	}
	/**
	 * @param sparql
	 * @param baselineURL
	 * @param ifModifiedSince
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	public String performSELECTQuery(String sparql, String baselineURL, String ifModifiedSince, int pageSize) throws Exception{
		return  performSELECTQueryImpl(sparql, baselineURL, ifModifiedSince, pageSize);
	}
	
	// NOTE: Must pass it in the FULL formed URL
	//       Is used to perform a second call to get the next page of results
	//       from a previous query call.
	/**
	 * @param pagingLink - link from previous query that was a paging, i.e. < bigger than one page <br>
	 * @return String of page of raw (i.e. SPARQL Query RDF XML) results.
	 * @throws Exception
	 */
	public abstract String runPagingQuery(String pagingLink) throws Exception;
	
	
	/**
	 * Simple converter/wrapper to turn the return of performSELECTQuery(String) <br>
	 * into a Java API of results.
	 * 
	 * @param sparqlQueryResults (e.g. as returned by performSELECTQuery(sparql, baselineURL, ifModifiedSince))
	 * @return QueryResults
	 */
	public QueryResults parse(String sparqlQueryResults){
		// Results keep a reference to this client.
		QueryResults results = new QueryResults( this );

		try{
			// 1. read in the XML
			SelectResultFeedParser parser = new SelectResultFeedParser();
			// The XML string is encoded as UTF-8 bytes, because the feed parser reads a byte
			// stream.
			results.setResults( parser.parse( new ByteArrayInputStream( sparqlQueryResults.getBytes( UTF_8 ) ) ) );
			
			// 2. set total number of rows
			results.setSize( parser.getTotalResults() );
			
			// 3. set the link to the next page of results
			results.setPagingLink( parser.getNextPagingLink() );
		} catch ( Exception e){
			// Errors are logged and not rethrown, so a null or malformed input gives a
			// QueryResults with whatever steps completed before the failure.
			logger.error("Exception trying to parse sparqlQueryResults into QueryResults", e);
		}
		return results;
	}

	
	protected static String fingerprintQuery(String sparql){
		// Empty string is returned for a null query and for any index failure, so callers never
		// receive null.
		String result = EMPTY_STRING;
		
		try {
			// a) grab any query parms after the SELECT but before the WHERE, 
			// b) or if no PREFIX's, grab after the last '/>'
			// c) if nothing matched, then grab the first 500 characters of the query
			int start = sparql.indexOf("SELECT");
			// WHERE is searched only from the SELECT position onward, so a WHERE in a PREFIX or
			// comment before SELECT is ignored. Without SELECT, end is -1 and the next fallback is
			// tried.
			int end = ( start>=0 )?sparql.indexOf("WHERE", start):-1;
			if (end < 0){ // condition (b) above is matched
				// Fallback when there is no SELECT, or no WHERE after it: take the text from the
				// last "/>" up to the first "{" after it. Start points at "/>" itself, so those
				// two characters begin the fingerprint.
				start = sparql.lastIndexOf("/>");
				end = ( start>=0 )?sparql.indexOf("{", start):-1;
			}
			if (end < 0){ // condition (c) above is matched
				// Last fallback: the first 500 characters. A query shorter than 500 characters
				// makes substring throw, so the catch returns the empty string.
				start = 0;
				end = 500;
			}
			// For "PREFIX x: <u> SELECT ?a ?b WHERE {...}", start is at SELECT and end at WHERE,
			// so the result is "SELECT ?a ?b".
			result = sparql.substring(start, end).trim();
		} catch (Exception e) {
			// null query or out-of-range indexes
			result = EMPTY_STRING;
		}
		
		return result;
	}
	
	/**
	 * Subclasses supply the transport. The public query and performSELECTQuery overloads all
	 * funnel into these two methods.
	 */
	protected abstract String performSELECTQueryImpl(String sparql, String baselineURL, String ifModifiedSince, int pageSize) throws Exception;
	protected abstract QueryResults performQueryImpl(String sparql, String baselineURL, String ifModifiedSince, int pageSize) throws Exception;
	
}
