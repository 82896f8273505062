/*
 * Keeps rdfs:member entries in document order across RDF parsing. Before parsing, the raw text
 * gets "_i" appended to each member's rdf:about URI. After parsing, results are sorted by that
 * number on their R1 binding, and the suffix is stripped again. transformQueryString must run on
 * the text before parsing, and transformQueryResults must run on the results parsed from that same
 * text.
 */
package com.ibm.rdm.fronting.server.common.views;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OslcResultsTransformer {

	public String transformQueryString(String results) {
		return addIntegerSuffixes(results);
	}

	public void transformQueryResults(QueryResults qr) {
		List<Result> results = qr.getResults();
		if (results != null) {
			sort(results);
			removeIntegerSuffixes(results);
		}
	}
	
	
	private String addIntegerSuffixes(String results) {
		String[] members = results.split("<rdfs:member>");
		StringBuilder sb = new StringBuilder(members[0]);
		for (int i = 1; i < members.length; ++i) {
			String member = members[i];
			int aboutIdx = member.indexOf("rdf:about=\"");
			if (aboutIdx >= 0) {
				int endIdx = member.indexOf("\"", aboutIdx + "rdf:about=\"".length());
				if (endIdx >= 0) {
					member = member.substring(0, endIdx) + "_" + i + member.substring(endIdx);
				}
			}

			sb.append("<rdfs:member>");
			sb.append(member);
		}

		return sb.toString();
	}

	private void sort(List<Result> results) {
		Collections.sort(results, new Comparator<Result>() {
			@Override
			public int compare(Result o1, Result o2) {
				// Ordering uses the integer after the last underscore of each result's R1 URI,
				// which is the number added by addIntegerSuffixes.
				Binding b1 = o1.getBindingByName("R1");
				Integer order1 = getIntegerSuffix(b1.getUri()); 
				Binding b2 = o2.getBindingByName("R1");
				Integer order2 = getIntegerSuffix(b2.getUri());
				return order1.compareTo(order2);
			}
		});		
	}

	private void removeIntegerSuffixes(List<Result> results) {
		for (Result result : results) {
			Binding r1 = result.getBindingByName("R1");
			if (r1 != null) {
				String uri = r1.getUri();
				if (uri != null) {
					r1.setUri(removeIntegerSuffix(uri));
				}
			}
		}

	}
	
	private Integer getIntegerSuffix(String s) {
		int dashIdx = s.lastIndexOf("_");
		if (dashIdx >= 0) {
			return new Integer(s.substring(dashIdx+1));
		}
		return null;
	}
	
	/**
	 * Cuts at the last underscore, which removes the "_i" added before parsing.
	 */
	private String removeIntegerSuffix(String s) {
		int dashIdx = s.lastIndexOf("_");
		if (dashIdx >= 0) {
			return s.substring(0, dashIdx);
		}
		return s;
	}

}
