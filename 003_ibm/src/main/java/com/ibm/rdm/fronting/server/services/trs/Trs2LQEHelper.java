/*
 * Sends SPARQL queries as form-encoded HTTP POSTs to an LQE fronting URL, parses the JSON reply
 * into a Jena ResultSet, and builds the query strings that callers post. One instance is kept in
 * static state: getInstance(url, tracer) must run first, and after that the no-argument
 * getInstance returns that instance; before it, that call throws. postQuery sends the request
 * through queryLQE and passes the response to logResponse, which traces the status and headers,
 * copies the body into a temporary file and echoes it. postQuery then either reports a status
 * other than 200 or 206 along with the saved body, or parses the file; it deletes the file
 * whenever one was saved. The builders only return text, several take offset/limit pairs where -1
 * turns paging off, and collectionToValues makes the VALUES clause used by the versions and
 * selections queries.
 */
package com.ibm.rdm.fronting.server.services.trs;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.sparql.resultset.JSONInput;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;

public class Trs2LQEHelper {

	public static final String ALL_DATA_EP = "sparql"; //$NON-NLS-1$
	
	public static final String SHAPES_EP = "sparql/shapes"; //$NON-NLS-1$
	
	/**
	 * Set only by the two-argument getInstance; until then the no-argument getInstance throws.
	 */
	private static boolean initialized = false;

	private IAuthenticatingClientService client;
	{
		// Instance initializer, run before the constructor body, so each helper looks up its
		// client from the Activator's services when it is built.
		client = (IAuthenticatingClientService)Activator.getInstance().getService(IAuthenticatingClientService.class);
	}

	private Tracer _tracer;
	
	private String lqeFrontingURL;
	private static Trs2LQEHelper INSTANCE;
	
	private Trs2LQEHelper(Tracer tc, String lqeFrontingURL) {
		_tracer = tc;
		this.lqeFrontingURL = lqeFrontingURL;
	}

	
	public static Trs2LQEHelper getInstance(String lqeFrontingURL, Tracer tc){
		// Each call builds a new helper and replaces the shared one, so the last URL and tracer
		// passed here apply to every later no-argument caller.
		INSTANCE =  new Trs2LQEHelper(tc,lqeFrontingURL);
		initialized = true;
		return INSTANCE;
	}
	
	
	public static Trs2LQEHelper getInstance() throws Exception{
		if(!initialized){
			throw new Exception("LQE repository not initialized");
		}else {
			return INSTANCE;
		}
	}
	
	
	/**
	 * Posts the given sparql query to the specified LQE SPARQL endpoint
	 * @param lqeEndPointName - sub-path
	 * @param querySparql 
	 * @return Jena ResultSet (or an exception)
	 * @throws Exception
	 */
	public ResultSet postQuery(String lqeEndPointName, String querySparql)
			throws Exception
	{
		String _source = Tracer.getSource(this, "postQuery"); //$NON-NLS-1$
		_tracer.call(_source, lqeEndPointName, querySparql);

		HttpResponse response = null;
		String savedStreamPath = null;

		// Starts at 400 so that if queryLQE throws a SocketException before any status is read,
		// the check below fails and reports code 400.
		int code = 400;
		try {
			response = queryLQE(lqeEndPointName, querySparql);
			code = response.getStatusLine().getStatusCode();
			savedStreamPath = logResponse(response);
		} catch (SocketException sex) {
			_tracer.warn(sex.getMessage());
			// When queryLQE threw, response is still null, so logResponse returns null and no
			// temporary file exists.
			savedStreamPath = logResponse(response);
		}

		// Only 200 and 206 count as success; any other code, e.g. 500, is traced with its reason
		// phrase and body and then thrown as an Exception.
		if (200 != code && 206 != code) {
			String msg = "Unexpected response code: " + code; //$NON-NLS-1$
			if (response != null && response.getStatusLine().getReasonPhrase() != null)
				msg += " -> " + response.getStatusLine().getReasonPhrase();  //$NON-NLS-1$
			_tracer.warn(msg);

			// The body was traced only at debug level in logResponse, so it is repeated at warn
			// level here, and the file is deleted before throwing.
			if (savedStreamPath != null) {
				InputStream is = null;
				try {
					is = new FileInputStream(savedStreamPath);
					_tracer.warn(StreamUtil.inputStreamToString(is));
				} catch (Exception e) {
					// the failure itself is reported below
				} finally {
					Trs2UtilsHelper.close(is);
				}
				new File(savedStreamPath).delete();
			}
			throw new Exception(msg);
		}

		// Reached with an accepted status but no saved body, e.g. when the entity or its stream
		// was null or the temporary file could not be created.
		if (savedStreamPath == null) {
			throw new Exception("Null response; timeout?"); //$NON-NLS-1$
		}

		FileInputStream fis = new FileInputStream(savedStreamPath);

		ResultSet rSet = null;
		// The body is read as SPARQL JSON results, the format listed first in the Accept header
		// built by queryLQE.
		try {

			// TODO: how to not have to hard-code a JSON serialization?
			rSet = JSONInput.fromJSON(fis);

		} finally {
			Trs2UtilsHelper.close(fis);
			// Runs even when parsing throws, so the temporary file is removed on both outcomes.
			new File(savedStreamPath).delete();
		}

		// Only the success path reaches endCall; every thrown exception skips it.
		_tracer.endCall(_source);

		return rSet;
	}
	
	private HttpResponse queryLQE(String lqeEndPointName, String querySparql)
			throws IOException, TeamRepositoryException
	{
		// fancy jena-format URL encoding
		String postQuery = URLEncoder.encode(querySparql, CharSet.Utf8
				.getJavaNioCanonicalForm());
		// Undoes part of URLEncoder's output: "+" becomes "%20" and "(", ")" and "'" become
		// literal again, so "SELECT (?x)" goes from "SELECT+%28%3Fx%29" to "SELECT%20(%3Fx)".
		postQuery = postQuery.replace("+", "%20").replace("%28", "(") //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$  //$NON-NLS-5$ 
				.replace("%29", ")").replace("%27", "'");  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$  //$NON-NLS-5$ 

		_tracer.debug("Sparql query:\n " + postQuery); //$NON-NLS-1$

		String lqeEndPointURL = lqeFrontingURL;
		if (!lqeEndPointURL.endsWith("/")) //$NON-NLS-1$
			lqeEndPointURL += "/"; //$NON-NLS-1$
		lqeEndPointURL += lqeEndPointName;

		_tracer.debug("Posting to " + lqeEndPointURL); //$NON-NLS-1$
		HttpPost post = new HttpPost(lqeEndPointURL);
		// Set the query
		BasicHttpEntity requestEntity = new BasicHttpEntity();
		// The body is "query=" followed by the already-encoded text, as UTF-8 bytes.
		requestEntity.setContent(new ByteArrayInputStream(("query=" + postQuery).getBytes(CharSet.Utf8.getJavaNioCanonicalForm()))); //$NON-NLS-1$
		requestEntity.setContentType(HttpContentTypes.FormURLEncoded.getMimeType());

		post.setEntity(requestEntity);
		// The form content type is set both on the entity and as an explicit request header.
		post.setHeader("Content-Type", HttpContentTypes.FormURLEncoded.getMimeType()); //$NON-NLS-1$
		post.setHeader("Accept", "application/sparql-results+json;q=1.0,application/ld+json;q=0.9"); //$NON-NLS-1$
		post.setHeader("X-Jazz-CSRF-Prevent", "1");  //$NON-NLS-1$  //$NON-NLS-2$

		// The request goes through the authenticating client service; the raw HttpResponse is
		// returned with its entity still unread, for logResponse to consume.
		IClientResponse iResponse = client.sendWithResponse(null, post, true);
		
		return iResponse.getResponse();
	}



	/**
	 * Useful for debugging failures
	 * @param response
	 */
	private String logResponse(HttpResponse response){
		
		// Returns the path of a temporary file holding the body, or null when the response, its
		// entity or its content stream is missing or the file could not be created.
		if (response == null) {
			return null;
		}
		_tracer.debug("Code: " + response.getStatusLine().getStatusCode()); //$NON-NLS-1$
		_tracer.debug("Reason: " + response.getStatusLine().getReasonPhrase()); //$NON-NLS-1$

		Header[] headers = response.getAllHeaders();
		if (headers == null || headers.length == 0) {
			_tracer.debug("No response headers"); //$NON-NLS-1$
		} else {
			for(int h = 0; h < headers.length; h++) {
				Header header = headers[h];
				_tracer.debug("Response header " +  //$NON-NLS-1$
						header.getName() + " = " + //$NON-NLS-1$
						header.getValue());
			}
		}

		HttpEntity entity = response.getEntity();
		InputStream is = null;
		// If getContent throws, the error is only traced and is stays null, which is handled like
		// an absent body.
		try {
			is = entity == null ? null : entity.getContent();
		} catch (Exception e1) {
			_tracer.debug("Cannot log the response stream: " + e1.getMessage()); //$NON-NLS-1$
		}


		File savedStream = null;

		if (is == null) {
			_tracer.debug("NULL response stream"); //$NON-NLS-1$
			return null;
		} else {
			// log and store the response stream while dumping the data
			FileOutputStream fos = null;
			try {
				// createTempFile adds its own unique suffix to the timestamp prefix and places the
				// file in the default temporary directory.
				savedStream = 
						File.createTempFile("lqe"+System.currentTimeMillis(), ".rsp"); //$NON-NLS-1$ //$NON-NLS-2$
				fos = new FileOutputStream(savedStream);
				// Copying consumes the entity stream, so from here on the file is the only source
				// of the body; this is why postQuery rereads it by path.
				StreamUtil.copyStreams(is, fos, true);
			} catch (Exception e) {
				// It will most probably fail later with parsing errors
				_tracer.warn(e.getMessage());
				_tracer.warn("Could not save the response stream!"); //$NON-NLS-1$
			} finally {
				Trs2UtilsHelper.close(fos);
			}

			Trs2UtilsHelper.close(is);
		}

		// If the file was created but the copy failed, savedStream is not null and the path of a
		// possibly partial file is still returned.
		if (savedStream == null) {
			return null;
		}

		BufferedReader reader = null;
		try {
			// Rereads the saved file line by line into the debug trace; a read failure only warns,
			// and the path is still returned.
			reader = new BufferedReader(new FileReader(savedStream.getAbsolutePath()));
			String line = null;
			_tracer.debug("Response stream >>>"); //$NON-NLS-1$
			while ((line = reader.readLine()) != null) {
				_tracer.debug(line);
			}
			_tracer.debug("<<< response stream"); //$NON-NLS-1$
		} catch (IOException e) {
			_tracer.warn(e.getMessage());
			_tracer.warn("Could not read the serialized response stream!"); //$NON-NLS-1$
		} finally {
			Trs2UtilsHelper.close(reader);
		}

		return savedStream.getAbsolutePath();
	}

	/**
	 * Selects each component with its title and project area, keeping those whose URI matches the
	 * configured front-side URL.
	 */
	public String queryDNGcomponentsInLQE() {
		StringBuffer sb = new StringBuffer("PREFIX process: <http://galbenia.net/ns/process#>"); //$NON-NLS-1$
		sb.append(" PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>"); //$NON-NLS-1$
		sb.append(" PREFIX oslc_config: <http://open-services.net/ns/config#>"); //$NON-NLS-1$
		sb.append(" PREFIX dcterms: <http://purl.org/dc/terms/>"); //$NON-NLS-1$
		sb.append(" SELECT ?component ?componentTitle ?project"); //$NON-NLS-1$
		sb.append(" WHERE"); //$NON-NLS-1$
		sb.append(" {"); //$NON-NLS-1$
		sb.append(" ?component rdf:type oslc_config:Component ."); //$NON-NLS-1$
		sb.append(" ?component dcterms:title ?componentTitle ."); //$NON-NLS-1$
		sb.append(" ?component process:projectArea ?project ."); //$NON-NLS-1$
		// The front-side URL is spliced into an unanchored regex as is, so any component URI
		// containing a match passes.
		sb.append(" FILTER ( regex( str(?component), '"); //$NON-NLS-1$
		sb.append(Config.getInstance().getRDMFrontSideURL());
		sb.append("')) ."); //$NON-NLS-1$
		sb.append(" }"); //$NON-NLS-1$

		String sparql = sb.toString();
		_tracer.debug("DNG Components sparql\n" + sparql, sparql); //$NON-NLS-1$
		return sparql;
	}
	
	
	public String queryDNGconfigurationsInLQE() {
		StringBuffer sb = new StringBuffer("PREFIX process: <http://galbenia.net/ns/process#>"); //$NON-NLS-1$
		sb.append(" PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>"); //$NON-NLS-1$
		sb.append(" PREFIX oslc_config: <http://open-services.net/ns/config#>"); //$NON-NLS-1$
		sb.append(" PREFIX dcterms: <http://purl.org/dc/terms/>"); //$NON-NLS-1$
		sb.append(" SELECT ?configuration"); //$NON-NLS-1$
		sb.append(" WHERE"); //$NON-NLS-1$
		sb.append(" {"); //$NON-NLS-1$
		// VALUES lets ?type take each of the three configuration classes, so an instance of any of
		// them is returned.
		sb.append(" VALUES ?type { oslc_config:Configuration oslc_config:Stream oslc_config:Baseline } ."); //$NON-NLS-1$
		sb.append(" ?configuration rdf:type ?type ."); //$NON-NLS-1$
		sb.append(" FILTER ( regex( str(?configuration), '"); //$NON-NLS-1$
		sb.append(Config.getInstance().getRDMFrontSideURL());
		sb.append("')) ."); //$NON-NLS-1$
		sb.append(" }"); //$NON-NLS-1$

		String sparql = sb.toString();
		_tracer.debug("DNG Configurations sparql\n" + sparql, sparql); //$NON-NLS-1$
		return sparql;
	}
	
	
	/**
	 *
	 * @param offset - page offset;
	 * ignored when limit is -1
	 * @param limit - page limit;
	 * -1 means no paging
	 */
	public String queryDNGtypesInLQE(int offset, int limit) {
		StringBuffer sb = new StringBuffer("PREFIX process: <http://galbenia.net/ns/process#>"); //$NON-NLS-1$
		sb.append(" PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>"); //$NON-NLS-1$
		sb.append(" PREFIX oslc_config: <http://open-services.net/ns/config#>"); //$NON-NLS-1$
		sb.append(" PREFIX dcterms: <http://purl.org/dc/terms/>"); //$NON-NLS-1$
		sb.append(" SELECT ?type"); //$NON-NLS-1$
		sb.append(" WHERE"); //$NON-NLS-1$
		sb.append(" {"); //$NON-NLS-1$
		// An empty GRAPH pattern binds the names of graphs; the filter keeps those under
		// front-side URL plus "/" plus the fronting name of VersionedResourceShapes.
		sb.append(" GRAPH ?type { } ."); //$NON-NLS-1$
		sb.append(" FILTER ( regex( str(?type), '"); //$NON-NLS-1$
		sb.append(Config.getInstance().getRDMFrontSideURL()); //$NON-NLS-1$
		// The slash is added only when the front-side URL lacks a trailing one, so exactly one
		// separates it from the service name.
		if (!Config.getInstance().getRDMFrontSideURL().endsWith("/")) //$NON-NLS-1$
			sb.append("/"); //$NON-NLS-1$
		sb.append(RRCConstants.Service.VersionedResourceShapes.getFrontingName());
		sb.append("')) ."); //$NON-NLS-1$
		sb.append(" }"); //$NON-NLS-1$
		// E.g. offset 100 and limit 50 append " OFFSET 100 LIMIT 50"; any limit of -1 or below
		// leaves the result unpaged, while 0 yields LIMIT 0.
		if(limit > -1) {
			sb.append(" OFFSET ").append(offset).append(" LIMIT ").append(limit);
		}

		String sparql = sb.toString();
		_tracer.debug("DNG Types sparql\n" + sparql, sparql); //$NON-NLS-1$
		return sparql;
	}

	
	/**
	 * @param valuesClause - LQE graph IDs; LQE graph IDs are also the versioned artifact URIs
	 */
	public String queryDNGversionsInLQE(String valuesClause) {
		StringBuffer sb = new StringBuffer("PREFIX dcterms: <http://purl.org/dc/terms/>"); //$NON-NLS-1$
		sb.append(" SELECT DISTINCT ?versionedURI"); //$NON-NLS-1$
		sb.append(" WHERE"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		// The clause is inserted verbatim; with collectionToValues output it binds ?versionedURI,
		// and the GRAPH pattern then keeps only URIs naming a graph with at least one triple, once
		// each because of DISTINCT.
		sb.append(valuesClause);
		sb.append(" GRAPH ?versionedURI { ?s ?p ?o } ."); //$NON-NLS-1$
		sb.append(" }"); //$NON-NLS-1$

		String sparql = sb.toString();
		_tracer.debug("DNG Versions sparql\n" + sparql, sparql); //$NON-NLS-1$
		return sparql;
	}
	
	
	public String queryDNGcollectionMembersInLQE(String versionedStructureURL, int offset, int limit) {
		StringBuilder sb = new StringBuilder("PREFIX oslc_rm: <http://open-services.net/ns/rm#>"); //$NON-NLS-1$
		sb.append(" SELECT ?memberURI"); //$NON-NLS-1$
		sb.append(" WHERE {"); //$NON-NLS-1$
		sb.append("  GRAPH <"); //$NON-NLS-1$
		// The structure URL is wrapped in angle brackets as an IRI; members are the objects of
		// oslc_rm:uses inside that single graph.
		sb.append(versionedStructureURL);
		sb.append("> { ?module oslc_rm:uses ?memberURI . }"); //$NON-NLS-1$
		sb.append(" }"); //$NON-NLS-1$
		if(limit > -1) {
			sb.append(" OFFSET ").append(offset).append(" LIMIT ").append(limit);
		}
		
		String sparql = sb.toString();
		_tracer.debug("DNG Members sparql\n" + sparql, sparql); //$NON-NLS-1$
		return sparql;
	}
	
	
	public static String collectionToValues(Collection<String> uris) {
		// E.g. ["a", "b"] gives "VALUES (?versionedURI) { (<a>) (<b>) }"; an empty collection
		// gives "VALUES (?versionedURI) { }", and null input returns null.
		if(uris == null) return null;
		StringBuilder sb = new StringBuilder("VALUES (?versionedURI) {"); //$NON-NLS-1$
		for(String uri : uris) {
			sb.append(" (<"); //$NON-NLS-1$
			sb.append(uri);
			sb.append(">)"); //$NON-NLS-1$
		}
		sb.append(" }"); //$NON-NLS-1$
		return sb.toString();
	}
	
	
	/**
	 *
	 * @param offset - page offset; ignored when limit is -1
	 * @param limit - page limit; if -1 then no paging
	 */
	public String queryDNGselectionsInLQE(String selectionUrl, String valuesClause, int offset, int limit) {
		StringBuffer sb = new StringBuffer("PREFIX oslc_config: <http://open-services.net/ns/config#>"); //$NON-NLS-1$
		sb.append(" SELECT ?versionedURI"); //$NON-NLS-1$
		sb.append(" WHERE"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		// With a null clause no VALUES restriction is written, so every resource the selection
		// selects is returned.
		if(valuesClause != null) {
			sb.append(valuesClause);
		}
		// The selection URL is wrapped in angle brackets and its oslc_config:selects objects are
		// bound to ?versionedURI, the same variable the VALUES clause restricts.
		sb.append(" <").append(selectionUrl).append("> oslc_config:selects ?versionedURI ."); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(" }"); //$NON-NLS-1$
		
		if(limit > -1) {
			sb.append(" OFFSET ").append(offset).append(" LIMIT ").append(limit);
		}

		String sparql = sb.toString();
		_tracer.debug("DNG Selections sparql\n" + sparql, sparql); //$NON-NLS-1$
		return sparql;
	}
}
