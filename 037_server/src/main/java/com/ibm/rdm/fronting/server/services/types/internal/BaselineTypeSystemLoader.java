/*
 * Finds the revisioned type URLs contained in a baseline. It runs a SPARQL query, scoped to that
 * baseline, for the named graphs holding resources that are part of the type service's fronting
 * URL. getTypesUrl builds the configured types URL, and the service registry maps it to its
 * fronting form. Each graph URI in the results is mapped back to a fronting URL and appended to
 * the caller's list. One shared instance with no fields is handed out by getInstance.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaselineTypeSystemLoader implements IBaselineTypeSystemLoader {
	/**
	 * Created eagerly at class load; since the class keeps no mutable state, callers on any thread
	 * can share it without locking.
	 */
	private static IBaselineTypeSystemLoader instance = new BaselineTypeSystemLoader();

	/**
	 * Private so that getInstance is the only way to obtain the loader.
	 */
	private BaselineTypeSystemLoader() {
	}

	public static IBaselineTypeSystemLoader getInstance() {
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.types.internal.IBaselineTypeSystemLoader#
	 * collectProjectTypesFromBaseline(
	 * com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext,
	 * java.lang.String, java.util.List)
	 */
	public void collectProjectTypesFromBaseline(IInternalHttpServiceExecutionContext context,
			String baselineUrl, List<String> typeUrls) throws Exception {
		// ask the type service for all of its types
		IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		// Stored type resources point at the fronting form of the types URL through dc:isPartOf,
		// so the query must match on that form rather than the configured one.
		IRRSResourceMapping typesResourceMapping = serviceInfoRegistry.getResourceMapping(getTypesUrl());
		String typeServiceFrontingUrl = typesResourceMapping.getRRSFrontingResourceUrl();

		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		queryBuilder.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		// Selects graph names, not resource URIs, because each matching graph is one stored
		// revision of a type.
		queryBuilder.append("SELECT ?storageRevisionUri WHERE {\n");
		queryBuilder.append("\tGRAPH ?storageRevisionUri {\n");
		// The fronting URL is placed unescaped between angle brackets, so it has to be a valid IRI
		// for the query to parse.
		queryBuilder.append("\t\t?uri dc:isPartOf " + "<" + typeServiceFrontingUrl + ">" + " .\n");
		queryBuilder.append("\t}\n");
		queryBuilder.append("} ");

		Map<String, String[]> params = new HashMap<String, String[]>();
		// The baseline parameter makes the query see the baseline's revisions instead of the
		// current state.
		params.put("baseline", new String[] { baselineUrl });

		QueryResults queryResults = QueryServiceUtil.querySparql(queryBuilder.toString(), context,
				params, true);

		// look through the versions of the types looking for ones that are included in
		// the baseline
		List<Result> results = queryResults.getResults();
		// typeUrls is appended to and never cleared, so entries already in it are kept; with no
		// results it stays unchanged.
		for (Result result : results) {
			Binding uriBinding = result.getBindingByName("storageRevisionUri");
			String uri = null;
			// Rows without a storageRevisionUri binding are skipped.
			if (uriBinding != null) {
				uri = uriBinding.getUri();

				IRRSResourceMapping revisionResourceMapping = serviceInfoRegistry
						.getResourceMapping(uri, false);
				// The query has no DISTINCT, so a graph holding several type resources yields
				// several rows, and its URL is added once per row.
				typeUrls.add(revisionResourceMapping.getRRSFrontingResourceUrl());
			}
		}
	}

	/**
	 * Returns the URL of the type service resource.
	 * @return a String of the type service resource URL.
	 */
	private String getTypesUrl() {
		// String.valueOf turns a null front-side URL into the text "null" rather than throwing, so
		// the result is always that value followed by "/" and the Types service name.
		return new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL()))
				.append("/").append(RRCConstants.Service.Types.getName()).toString();
	}
}
