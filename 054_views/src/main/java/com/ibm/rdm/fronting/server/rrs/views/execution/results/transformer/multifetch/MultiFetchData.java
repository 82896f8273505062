/*
 * Turns one row of a fetch query into FetchData: the row's R1 binding gives the object URI, and
 * each variable named R1.<...> gives one field and its value.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.multifetch;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MultiFetchData extends FetchData {
	
	public MultiFetchData(String uri, String field, Binding binding) {
		super(uri, field, binding);
	}

	
	public static List<FetchData> create(ViewQuerySolution solution) {

		List<FetchData> fetchDataList = new ArrayList<FetchData>();

		String uri = ((Binding)solution.get("R1")).getUri();
		Set<String> varNames = solution.getVarNames();
		for (String varName : varNames) {
			if (varName.startsWith("R1.<")) {
				// Strips the R1.< prefix and the final character, then rewraps the rest in angle
				// brackets, so R1.<abc> yields field <abc>.
				String field = "<" + varName.substring("R1.<".length(), varName.length()-1) + ">";
				Binding binding = (Binding)solution.get(varName);				
				
				FetchData fd = new MultiFetchData(uri, field, binding);
				fetchDataList.add(fd);
				
			}
		}
		
		return fetchDataList;
	}	
}
