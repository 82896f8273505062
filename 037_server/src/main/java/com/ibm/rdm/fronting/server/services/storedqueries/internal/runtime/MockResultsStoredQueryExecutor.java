/*
 * Produces fake stored-query results for exercising the feed path. load reads a row count from the
 * stored-query resource. computeResults builds that many rows, deriving each value only from the
 * row index and the type of each declared result property. ProgrammaticStoredQueryExecutor then
 * renders the rows as an Atom feed.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMStoredQueries;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.model.StoredQueryModel;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.model.StoredQueryResultPropertyModel;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MockResultsStoredQueryExecutor extends ProgrammaticStoredQueryExecutor {
	/**
	 * Number of rows to make. It is -1 when the configured count is not an integer, and the loop
	 * in computeResults then runs zero times.
	 */
	private int totalResults;

	@Override
	public void load(Resource resource) throws Exception {
		super.load(resource);

		totalResults = intValue(resource.getProperty(RRMStoredQueries.numResults).getLiteral().toString());
	}

	/**
	 * Returns -1 instead of throwing, so a count such as "ten" yields an empty result rather than
	 * a failed load.
	 */
	private int intValue(String string) {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {}
		return -1;
	}

	@Override
	protected Results computeResults(IInternalHttpServiceExecutionContext context, StoredQueryModel storedQuery,
			Map<String, StoredQueryParameterObject> parameters, Map requestMap) throws Exception {
		List<Result> results = new ArrayList<Result>();
		// Row i gets its values by property type. For i = 3, a string property gets "string3", an
		// integer gets "3", a URI gets the front-side URL plus "/resource3", and any other type
		// gets "value3".
		for (int i = 0; i < totalResults; i++) {
			List<ResultProperty> resultProperties = new ArrayList<ResultProperty>();
			for (StoredQueryResultPropertyModel resultProperty : storedQuery.getResultProperties()) {
				String name = resultProperty.getName();
				String value = generateBindingValue(i, resultProperty);
				resultProperties.add(resultProperty.isUri() ? UriResultProperty.create(name, value) : PrimitiveResultProperty.create(name, value));
			}
			results.add(Result.create(generateUriBindingValue(i), resultProperties));
		}

		return Results.create(results, results.size());
	}

	private String generateBindingValue(int index, StoredQueryResultPropertyModel resultProperty) {
		if (resultProperty.isUri()) {
			return generateUriBindingValue(index);
		} else if (resultProperty.isString()) {
			return new StringBuilder("string" ).append(Integer.toString(index)).toString();
		} else if (resultProperty.isInteger()) {
			return Integer.toString(index);
		}
		return new StringBuilder("value").append( Integer.toString(index)).toString();
	}

	private String generateUriBindingValue(int index) {
		return new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/resource").append(Integer.toString(index)).toString();
	}
}
