/*
 * Runs a stored SPARQL query. The query text comes from the constructor or the stored-query
 * resource, parameter values are formatted as SPARQL terms and substituted by name with ICU
 * MessageFormat, and the result is sent through QueryServiceUtil.doQuerySparql. The handler given
 * to that call either copies headers, body stream and status into the response, or records an
 * exception that execute rethrows once doQuerySparql returns. MessageFormat treats braces as
 * argument markers, so a stored query writes literal braces as -lc and -rc, and resolveQuery turns
 * them back into { and } after substitution.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rdm.fronting.server.common.jena.core.RRMStoredQueries;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceInternal;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.model.StoredQueryModel;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.model.StoredQueryParameterModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class SPARQLStoredQueryExecutor extends StoredQueryExecutor {
	// static const
	private static final String[][] QUERY_REPLACEMENTS = {{"-lc","{"},{"-rc","}"}};

	// instance vars
	private String query;

	public SPARQLStoredQueryExecutor() {}

	/**
	 * load later replaces this query if the resource has a simpleQuery property.
	 */
	public SPARQLStoredQueryExecutor(String sparqlQuery) {
		query = stringValue(sparqlQuery);
	}

	@Override
	public void load(Resource resource) throws Exception {
		super.load(resource);
		// Without a simpleQuery property, the query from the constructor is kept, or null if there
		// was none.
		if (resource.hasProperty(RRMStoredQueries.simpleQuery))
			query = stringValue(resource.getProperty(RRMStoredQueries.simpleQuery).getLiteral().toString());
	}

	/**
	 * A string of only spaces passes the emptiness check and comes back as "" rather than null.
	 */
	private String stringValue(String string) {
		// return the trimmed string, or null if string is null or empty
		return (string == null || string.length() == 0) ? null : string.trim();
	}

	@Override
	public QueryServiceUtil.QueryResponse execute(IInternalHttpServiceExecutionContext context, StoredQueryModel storedQuery, Map<String, StoredQueryParameterObject> parameters)
	throws Exception {

		HttpRequest request = context.getRequest();
		// Works on a copy of the request parameter map. replaceQueryVariables removes
		// non-pass-through parameters from this copy before the query is sent with it.
		Map requestMap = new HashMap<Object,Object>((Map) request.getParams().getParameter("com.ibm.team.jfs.request.parameter.map"));
		//add  back in context information
		requestMap = QueryServiceInternal.addContextHeadersToMap(request, requestMap);

		requestMap = updateRequestMapFromBody(requestMap, parameters);
		final QueryServiceUtil.QueryResponse queryResponse = (new QueryServiceUtil()).new QueryResponse();
		// A one-element array lets the anonymous handler store an exception in a local it cannot
		// reassign. Rethrowing it afterwards keeps a query failure from being returned as an empty
		// 200-less response.
		final Exception [] ex = new Exception[1];
		QueryServiceUtil.doQuerySparql(replaceQueryVariables(query, parameters, requestMap), context, requestMap, false,  false, new QueryServiceUtil.QueryResultsHandler() {
			@Override
			public void handleResults(HttpResponse httpQueryResponse) throws IOException {
				queryResponse.responseHeaders = httpQueryResponse.getAllHeaders();
				queryResponse.results = httpQueryResponse.getEntity().getContent();
				queryResponse.statusCode = httpQueryResponse.getStatusLine().getStatusCode();
			}
			@Override
			public void handleException(Exception e) {
				ex[0] = e;
			}
		});
		if( ex[0] != null ) {
			throw ex[0];
		}
		return queryResponse;
	}

	private String replaceQueryVariables(String query, Map<String, StoredQueryParameterObject> parameters, Map requestMap) {
		Map<String,Object> replacements = new HashMap<String,Object>();
		for (String paramName : parameters.keySet()) {
			StoredQueryParameterObject parameterObject = parameters.get(paramName);
			replacements.put(paramName, formatForQuery(parameters.get(paramName)));

			// Don't request the arguments used as parameters
			if (!parameterObject.parameterModel.passThroughToQuery()) {
				requestMap.remove(paramName);
			}
		}
		// ICU MessageFormat fills named arguments from the map. For example, "?s ?p {id}" with id
		// mapped to "x" in quotes becomes ?s ?p "x".
		query = MessageFormat.format(query, replacements);

		return resolveQuery(query);
	}

	private String formatForQuery(StoredQueryParameterObject parameterObject) {
		// Array values are joined so they fit after "?name=" in a filter. For a string parameter x
		// with values a and b, the result is "a"||?x="b" (with the quotes), and an empty list
		// gives an empty string.
		if (parameterObject.parameterModel.isArray()) {
			StringBuffer sb = new StringBuffer();
			for (Iterator<Object> iter = ((List<Object>) parameterObject.value).iterator(); iter.hasNext();) {
				if( sb.length() != 0 ) {
					// append a clause such as ?oslc_cm:changeSet="http://<rtcUrl>/resource/changeSet/<uuid>"
					// concatenated with a 'filter clause'
		            sb.append("||?");
		            sb.append(parameterObject.parameterModel.getName());
		            sb.append('=');
		         }
		         sb.append(primFormatForQuery(parameterObject.parameterModel, iter.next()));
			}
			return sb.toString();
		}

		return primFormatForQuery(parameterObject.parameterModel, parameterObject.value);
	}

	private String primFormatForQuery(StoredQueryParameterModel parameterModel, Object value) {
		StringBuffer sb = new StringBuffer();
		// A string a"b becomes "a\"b" in quotes, a URI a b becomes <a%20b>, and any other type is
		// inserted by toString without quotes.
		if( parameterModel.isString() ) {
			sb.append('"');
			// escape so the value cannot terminate the string literal
			sb.append(value.toString().replace("\\", "\\\\").replace("\"", "\\\""));
			sb.append('"');
		} else if (parameterModel.isUri()) {
			sb.append('<');
			sb.append(encodeForIri(value.toString()));
			sb.append('>');
		} else {
			sb.append(value.toString());
		}
		return sb.toString();
	}

	private static String encodeForIri(String value) {
		// percent-encode characters that are not permitted inside an IRI reference
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			// Space, control characters up to 0x20, and the listed punctuation become %XX with two
			// hex digits, so '{' becomes %7B. Every other character, including non-ASCII, is kept
			// as is.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String resolveQuery(String query) {
		for (String[] replacement : QUERY_REPLACEMENTS) {
			// replaceAll takes a regular expression, but -lc and -rc contain no special
			// characters, so they match literally.
			query = query.replaceAll(replacement[0], replacement[1]);
		}
		return query.trim();
	}
}
