/*
 * Adds each result row's tags to view query results. It collects the URI bound to "R1" in every
 * solution and runs one query for the tags of all those resources. It then joins each resource's
 * tag titles with commas and writes the joined string back into each matching solution as a string
 * literal. A single eagerly created instance is shared, and it holds no state between calls.
 */
package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime.FindTagsForResourcesQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility to add tags to view query results.
 */
public class TagLoader {
	
	private static TagLoader instance = new TagLoader();
	private TagLoader() {}
	
	public static TagLoader getInstance() {
		return instance;
	}
	
	/**
	 * Rows whose R1 resource has no tags are left unchanged. Any failure from the query or its
	 * results is rethrown wrapped in a RuntimeException.
	 */
	public void addTags(IInternalHttpServiceExecutionContext context, ViewQueryResults vqr, String baseline) {
		List<String> resourceUrls = getUrlsToLoad(vqr);
		// With no URIs there is nothing to query, so the query is skipped.
		if (resourceUrls.size() == 0) {
			return;
		}
		try {
			QueryResults qr = FindTagsForResourcesQuery.executeFindTagsForResourcesQuery(context, resourceUrls);
			Map<String, String> tagMap = buildTagMap(qr);
			
			// The key has the form "R1.<" plus the navigation namespace URL plus "tag>", which
			// attaches the value as R1's tag property.
			String tagName = "R1.<" + XmlNamespaces.RRMNavigation.getURL() + "tag>";
			for (Iterator<ViewQuerySolution> it = vqr.iterator(); it.hasNext();) {
				ViewQuerySolution solution = it.next();
				Binding r1Binding = (Binding) solution.get("R1");
				String r1Url = r1Binding.getUri();
				
				String tags = tagMap.get(r1Url);
				if (tags != null) {
					Binding tagsBinding = new Binding();
					Literal tagsLiteral = new Literal();
					tagsLiteral.setContent(tags);
					tagsLiteral.setDatatype(XSDDatatype.XSDstring.getURI());
					tagsBinding.setLiteral(tagsLiteral);
					solution.setValue(tagName, tagsBinding);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Map<String, String> buildTagMap(QueryResults qr) {
		Map<String, String> tags = new HashMap<String, String>();
		List<Result> results = qr.getResults();
		if (results != null) {
			for (Result result : results) {
				// Each result row holds one resource and one tag title. Several rows for the same
				// resource are joined in row order, so rows with tags "a" then "b" give "a,b".
				Binding r1Binding = result.getBindingByName("resourceUrl");
				String r1 = r1Binding.getUri();
				Binding tagBinding = result.getBindingByName("tagTitle");
				String tag = tagBinding.getLiteral().getContent();
				
				String r1Tag = tags.get(r1);
				if (r1Tag == null) {
					r1Tag = tag;
				} else {
					r1Tag = r1Tag + "," + tag;
				}
				tags.put(r1, r1Tag);
			}
			return tags;
		} else {
			return tags;
		}
	}
	
	private List<String> getUrlsToLoad(ViewQueryResults vqr) {
		List<String> urls = new ArrayList<String>();
		for (Iterator<ViewQuerySolution> it = vqr.iterator(); it.hasNext();) {
			ViewQuerySolution solution = it.next();
			Binding r1Binding = (Binding) solution.get("R1");
			String r1Url = r1Binding.getUri();
			// Solutions whose R1 has no URI are skipped. Repeated URIs are kept and sent to the
			// query as they are.
			if (r1Url != null) {
				urls.add(r1Url);
			}
		}
		return urls;
	}
}
