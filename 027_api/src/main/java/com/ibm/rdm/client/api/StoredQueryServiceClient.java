package com.ibm.rdm.client.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Selector;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMStoredQueries;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * StoredQueryServiceClient deals with operations on the stored query services: listing the stored
 * queries, reading a single stored query and executing a stored query via executeStoredQuery().
 */
@SuppressWarnings("nls")
public class StoredQueryServiceClient extends BaseJenaServiceClient {

	/**
	 * Mappings from stored query ids -> urls
	 */
	private static Map<String, String> storedQueryIdsToUrls = null;

	/**
	 * URL of the repository the stored query mappings were built from, guarded by the lock below
	 */
	private static String storedQueryIdsRepositoryUrl = null;

	
	/**
	 * Example storedQueryId -- retrieve any comments modified since the given date.
	 */
	public static final String GETUPDATEDCOMMENTS = "http://www.ibm.com/xmlns/rrm/storedqueries/getUpdatedComments";

	/**
	 * Example storedQueryId -- retrieve any requirements modified since the given date.
	 */
	public static final String GETUPDATEDREQUIREMENTS = "http://www.ibm.com/xmlns/rrm/storedqueries/getUpdatedRequirements";
	
	/**
	 * Get the list of stored query resources
	 * 
	 * @param repository
	 *            repository to operate on
	 * @param rmo
	 *            rest method object providing input and ouput parameters.
	 * @return model of stored query resources
	 * 
	 * @throws IOException
	 * 
	 * @throws SAXException
	 */
	public static Model getStoredQueries(IRequirementsRepository repository, RestMethodObject rmo)
			throws IOException, SAXException {
		// Only a 200 response fills the model; any other code leaves the freshly initialised model
		// empty, and the caller must check the response code copied into rmo to tell "no stored
		// queries" from a failure.
		RestResponse restResponse = getStoredQueriesInternal(repository, rmo);
		Model storedQueriesModel = initialiseRRMModel();
		if (200 == restResponse.getResponseCode()) {
			InputStream storedQueriesStream = restResponse.getStream();
			storedQueriesModel.read(storedQueriesStream, null, null);
		}
		// The response is copied into rmo whatever the status, so callers always see the outcome
		// of this request.
		updateRestMethodObjectWithResponse(rmo, restResponse);
		return storedQueriesModel;
	}

	/**
	 * Gets a specific stored query
	 * 
	 * @param repository
	 * @param storedQueryUrl
	 * @param rmo
	 * @return model of the stored query
	 * @throws IOException
	 */
	public static Model getStoredQuery(IRequirementsRepository repository, String storedQueryUrl, RestMethodObject rmo)
			throws IOException {
		RRCRestClient client = new RRCRestClient();
		
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		applyHeaders(rmo, requestHeaderAttributes);
		
		RestResponse restResponse = client.performGet(repository, storedQueryUrl, requestHeaderAttributes);
		Model storedQueriesModel = RRMRequirements.initialiseRRMModel();
		if (200 == restResponse.getResponseCode()) {
			InputStream storedQueriesStream = restResponse.getStream();
			storedQueriesModel.read(storedQueriesStream, "");
		}
		updateRestMethodObjectWithResponse(rmo, restResponse);
		return storedQueriesModel;
	}
	
	/**
	 * Get the list of stored query resources response
	 * 
	 * @param repository
	 *            repository to operate on
	 * @param rmo
	 *            rest method object providing input and ouput parameters.
	 * @return response from the stored query service
	 * 
	 * @throws IOException
	 */
	private static RestResponse getStoredQueriesInternal(IRequirementsRepository repository, RestMethodObject rmo)
			throws MalformedURLException, IOException {
		validateStandardParamters(repository, rmo);

		// The repository URL string is expected to end with a slash, since "storedquery" is
		// appended with no separator.
		String storedQueryUrl = repository.getUrlString() + "storedquery";

		// The list is always empty here, so the query-string block below never runs and the URL is
		// sent bare.
		List<String> params = new ArrayList<String>();

		// Construct the URL to the get the required data
		StringBuilder urlBuilder = new StringBuilder(storedQueryUrl);
		// When parameters are present every one is followed by "&", so the URL ends with a
		// trailing "&".
		if (params.size() > 0) {
			urlBuilder.append("?");
			for (String param : params) {
				urlBuilder.append(param + "&");
			}
		}
		storedQueryUrl = urlBuilder.toString();

		RRCRestClient client = new RRCRestClient();
		
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		applyHeaders(rmo, requestHeaderAttributes);
		
		return client.performGet(repository, storedQueryUrl, requestHeaderAttributes);
	}
	
	/**
	 * Execute the given stored query and get the query results
	 * 
	 * @param repository -- repository to use
	 * @param storedQueryId -- the id / name of the stored query to execute (see GETUPDATEDCOMMENTS and GETUPDATEDREQUIREMENTS for two example ids.
	 * @param argumentList -- the arguments to be passed to the query
	 * @param rmo -- rest method object providing input and output parameters
	 * @return the query results
	 * @throws IOException 
	 * @throws SAXException 
	 */
	public static QueryResults executeStoredQuery(IRequirementsRepository repository, String storedQueryId, String argumentList, RestMethodObject rmo) throws IOException, SAXException {
		QueryResults queryResults = null;
		validateStandardParamters(repository, rmo);
		
		// The first call fills a process-wide id-to-URL cache from this repository; a call for
		// another repository rebuilds it.
		String storedQueryUrl = getStoredQueryUrl(repository, storedQueryId, rmo);

		// An id missing from the cache gives no URL, and the call reports 404 through rmo without
		// any request being made.
		if (storedQueryUrl != null) {
			RRCRestClient client = new RRCRestClient();
			
			Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
			applyHeaders(rmo, requestHeaderAttributes);
			
			// loop so long as the stored query status is 202
			int statusCode = 202;
			
			// A 202 means the server is still computing, so the same POST is re-sent until another
			// code comes back; there is no retry limit, so a server that keeps answering 202 keeps
			// this thread here forever.
			while(statusCode == 202) {
				// argumentList must not be null; it is sent as a UTF-8 form body on every retry.
				RestResponse restResponse = client.performPost(repository, storedQueryUrl, new ByteArrayInputStream(argumentList.getBytes("UTF-8")), 
						HttpContentTypes.WWWFormUtf8.getMimeType(), requestHeaderAttributes);
				// rmo is updated on every attempt, so it ends up holding the final non-202
				// response.
				updateRestMethodObjectWithResponse(rmo, restResponse);
				statusCode = restResponse.getResponseCode();
				
				// Any code other than 200 or 202 ends the loop and returns null results, leaving
				// the code in rmo.
				if (200 == restResponse.getResponseCode()) {
					QueryResultsParser queryResultsParser = new QueryResultsParser(restResponse.getStream());
					queryResults = queryResultsParser.getQueryResults();
					break;
				} else {
					// we're still waiting for the response to be calculated, so wait 10 seconds and then try again
					if (statusCode == 202) {
						try {
							// Waits 10 seconds between polls; an interrupt is swallowed and
							// polling simply resumes.
							Thread.sleep(10000);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		} else {
			rmo.setResponseCode(404);
		}
		
		return queryResults;	
	}

	/**
	 * A dedicated static lock object, so all threads guard the cache build with the same
	 * monitor.
	 */
	private static final Object GETSTOREDQUERYURL_LOCK = new Object();

	/**
	 * Get the stored query URL given its name.  
	 * 
	 * @param repository
	 * @param storedQueryId
	 * @param rmo
	 * @return String representing the URL to the stored query 
	 * @throws SAXException 
	 * @throws IOException 
	 */
	public static String getStoredQueryUrl(IRequirementsRepository repository, String storedQueryId, RestMethodObject rmo) throws IOException, SAXException {
		// The cache is read and built under the lock, and is rebuilt when another repository is used.
		String repositoryUrl = repository.getUrlString();
		// synchronize on a static INSTANCE so that you always synchronize on the same object
		synchronized (GETSTOREDQUERYURL_LOCK) {
				if (storedQueryIdsToUrls == null || !repositoryUrl.equals(storedQueryIdsRepositoryUrl)) {
					Map<String, String> idsToUrls = new HashMap<String, String>();
					// A failed listing yields an empty model; an empty map is not cached, so the
					// listing is requested again on the next lookup.
					Model storedQueries = StoredQueryServiceClient.getStoredQueries(repository, rmo);

					// Selects every subject typed as a stored query; the null subject matches any
					// resource.
					Selector selector = new SimpleSelector((Resource) null, RDF.type, RRMStoredQueries.storedQueryClass);
					StmtIterator iter = storedQueries.listStatements(selector);

			        while (iter.hasNext())
			        {
			            Statement statement = iter.nextStatement();
			            Resource storedQuery = statement.getSubject();
			            
			            // Get the identifier for the stored query 
			            String id = storedQuery.getProperty(RRMStoredQueries.identifier).getResource().getURI().toString();
			            // store it for later retrieval
			            idsToUrls.put(id, storedQuery.getURI());
			        }
			        if (idsToUrls.isEmpty()) {
			            return null;
			        }
			        // publish the mappings only once they are complete
			        storedQueryIdsToUrls = idsToUrls;
			        storedQueryIdsRepositoryUrl = repositoryUrl;
				}

			// Returns null for an unknown id.
			return storedQueryIdsToUrls.get(storedQueryId);
		}
	}
}
