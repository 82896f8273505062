package com.ibm.rdm.fronting.server.rrs.views.execution.grid.derived;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.ClientLinkList;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Merges derived link counts into summary rows keyed by R1, link type and subject/object role,
 * then moves the new rows ahead of the managed ones.
 */
public class SummaryLinkGridViewExecutorDerivedLinkRetrieval extends LinkGridViewExecutorDerivedLinkRetrieval {

	public SummaryLinkGridViewExecutorDerivedLinkRetrieval(GenContext context){
		super(context);
	}
	
	/**
	 * <p>Add derived link summary results.</p>
	 * 
	 * <p>The idea is to find an existing summary link result matching that source and link type if possible, replacing existing counts where found or adding counts where none found.</p> 
	 */
	public void addDerivedLinks(View view, QueryResults queryResults, Map<String, ClientLinkList> derivedLinks) {		
		
		// Repositories for which is06Aware returns true get no derived summary counts.
		if (RepositoryVersion.is06Aware())
			return;
		
		List<Result> results = queryResults.getResults();
		Map<Result, Integer> originalOrder = buildOrderMap(results);

		//build a nested map s.t. map[R1][linkType#subjObj] = count		
		Map<String, Map<String, Integer>> countMapMap = new HashMap<String, Map<String,Integer>>();

		for (Result result : results) {
			String r1 = result.getUri("R1");
			String linkType = result.getUri("linkType");
			int count = result.getInteger("count");
			String l1_subjObj1 = result.getUri("L1_subjObj1");

			Map<String, Integer> countMap = countMapMap.get(r1);
			if (countMap == null) {
				countMap = new HashMap<String, Integer>();
				countMapMap.put(r1, countMap);
			}

			countMap.put(linkType + "#" + l1_subjObj1, count);
		}

		for (Iterator<Map.Entry<String, ClientLinkList>> iter = derivedLinks.entrySet().iterator(); iter.hasNext();) {

			Map.Entry<String, ClientLinkList> selObjEntry = iter.next();
			List<ClientLink> links = (List) selObjEntry.getValue();
			Map<String, Integer> countMap = countMapMap.get(selObjEntry.getKey());
			if (countMap == null) {
				countMap = new HashMap<String, Integer>();
				countMapMap.put(selObjEntry.getKey(), countMap);
			}

			for (ClientLink clientLink : links) {
				String linkType = clientLink.getLinkTypeUrl();
				// Derived links are always counted under the rdf:subject role.
				String subjObj = RDF.subject.getURI();

				Integer count = countMap.get(linkType + "#" + subjObj);

				// The first derived link for a key with no existing row creates a new row with
				// count 1; every later link adds 1. If a matching managed row already holds 3, two
				// derived links raise it to 5.
				if (count == null) {
					//need to create new binding
					count = 1;

					Result result = new Result();

					createUriBinding(result, "R1", selObjEntry.getKey());
					createUriBinding(result, "linkType", linkType);
					createUriBinding(result, "L1_subjObj1", subjObj);
					createLiteralBinding(result, "count", count.toString(), XSDDatatype.XSDinteger.getURI());

					results.add(result);
				} else {
					count++;
				}

				countMap.put(linkType + "#" + subjObj, count);
			}
		}

		//modify counts to sync with counts in map
		for (Result result : results) {
			String r1 = result.getUri("R1");
			String linkType = result.getUri("linkType");
			String l1_subjObj1 = result.getUri("L1_subjObj1");

			Map<String, Integer> countMap = countMapMap.get(r1);
			Integer count = countMap.get(linkType + "#" + l1_subjObj1);

			createLiteralBinding(result, "count", count.toString(), XSDDatatype.XSDinteger.getURI());			
		}		
		
		sortDerivedSummaryResults(originalOrder, results);
	}

	private void sortDerivedSummaryResults(final Map<Result, Integer> originalOrder, List<Result> results) {
		
		Comparator<Result> resultComparator = new Comparator<Result>() {
			
			// Rows that have an R1 or R2 modified date, and rows added after the order map was
			// built, sort first; the rest keep their original order. The new rows added above
			// carry no modified date.
			public int compare(Result r1, Result r2) {			//-1 means r1 comes first
				boolean derivedR1 = isDerived(r1);
				boolean derivedR2 = isDerived(r2);
				
				if (derivedR1 && derivedR2) {
					//both are derived
					return 0;
				}
				
				if (!derivedR1 && !derivedR2) {
					//both are managed
					return originalOrder.get(r1).compareTo(originalOrder.get(r2));
				}
				
				if (derivedR1 && !derivedR2) {
					return -1;
				} else {
					return 1;
				}
			}

			private boolean isDerived(Result r) {
				if (!originalOrder.containsKey(r) || getR1orR2ModifiedDate(r) != null) {
					return true;
				}
				
				return false;
			}

			private Date getR1orR2ModifiedDate(Result r) {
				Date date = getDate(r, "R1_modifiedAt");				

				if (date == null) {
					//check R2
					date = getDate(r, "R2_modifiedAt");
				}			

				return date;
			}

			private Date getDate(Result r, String field){
				
				String value = r.getString(field);
				
				return value == null ? null : Formatter.dateFromXsdString(value);
			}
		};
		
		Collections.sort(results, resultComparator);
	}

	private Map<Result, Integer> buildOrderMap(List<Result> results) {
		Map<Result, Integer> orderMap = new HashMap<Result, Integer>(results.size());
		
		int order = 0;
		for (Result result : results) {
			orderMap.put(result, order++);
		}
		
		return orderMap;
	}

}
