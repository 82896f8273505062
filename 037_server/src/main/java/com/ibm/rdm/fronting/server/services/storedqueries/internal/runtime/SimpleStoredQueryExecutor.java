/*
 * Runs a stored "simple" query through QueryServiceUtil.performQuery. load reads the query,
 * search, properties, namespaces and describe strings from the stored-query resource. execute
 * URL-decodes the query, substitutes formatted parameter values by name with ICU MessageFormat,
 * and forwards everything together with the adjusted request map. Unlike the SPARQL executor,
 * array values are joined with commas, values are not trimmed, and no brace markers are restored
 * after substitution.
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
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;

public class SimpleStoredQueryExecutor extends StoredQueryExecutor {
	private String query;
	private String search;
	private String properties;
	private String namespaces;
	private String describe;

	@Override
	public void load(Resource resource) throws Exception {
		super.load(resource);
		// Empty literals are stored as null, so performQuery receives null for any of the five
		// strings that is left empty.
		query = stringValue(resource.getProperty(RRMStoredQueries.simpleQuery).getLiteral().toString());
		search = stringValue(resource.getProperty(RRMStoredQueries.simpleSearch).getLiteral().toString());
		properties = stringValue(resource.getProperty(RRMStoredQueries.simpleProperties).getLiteral().toString());
		namespaces = stringValue(resource.getProperty(RRMStoredQueries.simpleNamespaces).getLiteral().toString());
		describe = stringValue(resource.getProperty(RRMStoredQueries.simpleDescribe).getLiteral().toString());
	}

	private String stringValue(String string) {
		// Unlike the SPARQL executor, surrounding blanks are kept, so " " stays " ".
		return (string == null || string.length() == 0) ? null : string;
	}

	@Override
	public QueryServiceUtil.QueryResponse execute(IInternalHttpServiceExecutionContext context, StoredQueryModel storedQuery, Map<String, StoredQueryParameterObject> parameters)
	throws Exception {

		HttpRequest request = context.getRequest();
		// Copies the request parameter map, so the context headers, body values and removed
		// parameters change only this copy.
		Map requestMap = new HashMap<Object,Object>((Map) request.getParams().getParameter("com.ibm.team.jfs.request.parameter.map"));
		//add  back in context information
		requestMap = QueryServiceInternal.addContextHeadersToMap(request, requestMap);

		// Body values are merged before replaceQueryVariables, which then drops non-pass-through
		// parameters from the merged map.
		requestMap = updateRequestMapFromBody(requestMap, parameters);

		// The stored query is URL-decoded with UTF-8 before substitution. For example, %7B in the
		// stored text becomes { and + becomes a space before MessageFormat reads the braces as
		// argument markers.
		return QueryServiceUtil.performQuery(replaceQueryVariables(URLDecoder.decode(query,HttpClientUtil.UTF_8), parameters, requestMap),
				search, properties, namespaces, describe, context, requestMap,  false);
	}

	private String replaceQueryVariables(String query, Map<String, StoredQueryParameterObject> parameters, Map requestMap) {
		Map<String,Object> replacements = new HashMap<String,Object>();
		for (String paramName : parameters.keySet()) {
			StoredQueryParameterObject parameterObject = parameters.get(paramName);
			replacements.put(paramName, formatForQuery(parameterObject));

			// Don't request the arguments used as parameters
			if (!parameterObject.parameterModel.passThroughToQuery()) {
				requestMap.remove(paramName);
			}
		}
		// Each {name} in the decoded query is replaced by the formatted value mapped to that
		// parameter name.
		query = MessageFormat.format(query, replacements);

		return query;
	}

	private String formatForQuery(StoredQueryParameterObject parameterObject) {
		// For a string parameter, values a and b become "a","b" (with the quotes). A
		// single-element list gives no comma, and an empty list gives an empty string.
		if (parameterObject.parameterModel.isArray()) {
			StringBuffer sb = new StringBuffer();
			for (Iterator<Object> iter = ((List<Object>) parameterObject.value).iterator(); iter.hasNext();) {
		         sb.append(primFormatForQuery(parameterObject.parameterModel, iter.next()));
		         if (iter.hasNext()) {
		            sb.append(',');
		         }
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
			// hex digits, so '|' becomes %7C. Every other character is copied unchanged.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
