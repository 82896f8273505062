/*
 * Holds one executable query of a stored query: its type URI, the executor chosen for that type
 * and the names of the system parameters it needs. create reads the statement, picks the executor
 * through setType, lets it load its settings from the statement's resource, and then parses the
 * system parameter list. execute adds those system parameters and delegates to the executor.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal.model;

import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.icu.util.StringTokenizer;
import com.ibm.rdm.fronting.server.common.jena.core.RRMStoredQueries;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime.StoredQueryExecutor;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime.StoredQueryParameterObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class StoredQueryQueryModel {
	String type;
    private Collection<String> requiresSystemParameters = Collections.emptyList();

	private StoredQueryExecutor executor;
	private StoredQueryModel storedQueryModel;


	public static StoredQueryQueryModel create(IInternalHttpServiceExecutionContext context, StoredQueryModel storedQueryModel, Statement stmt) throws Exception {
		StoredQueryQueryModel query = new StoredQueryQueryModel(storedQueryModel);
		query.setType(stmt.getProperty(RRMStoredQueries.queryType).getResource().getURI());
		// Loading is skipped when no executor was obtained for the type.
		if (query.executor != null) {
			query.executor.load(stmt.getResource());
		}

		if (stmt.getResource().hasProperty(RRMStoredQueries.requiresSystemParameters)) {
			String requiresSystemParameters = stmt.getResource().getProperty(RRMStoredQueries.requiresSystemParameters).getLiteral().toString();
			// Names are split on commas and spaces, so "user, project" yields "user" and "project"
			// with no empty tokens.
			StringTokenizer st = new StringTokenizer(requiresSystemParameters, ", ");
			while (st.hasMoreElements()) {
				query.addRequiresSystemParameter(st.nextToken());
			}
			
		}
		return query;
	}

	private StoredQueryQueryModel(StoredQueryModel storedQueryModel) {
		this.storedQueryModel = storedQueryModel;
	}
	
	private void addRequiresSystemParameter(String requiresSystemParameter) {
		if (requiresSystemParameters == Collections.EMPTY_LIST) {
			requiresSystemParameters = new ArrayList<String>();	
		}
		requiresSystemParameters.add(requiresSystemParameter);
	}
	private void setType(String type) {
		this.type = type;
		// Setting the type also picks the executor, so the two always change together.
		this.executor = StoredQueryExecutor.create(this.storedQueryModel, type);
	}

	public QueryServiceUtil.QueryResponse execute(IInternalHttpServiceExecutionContext context, Map<String, StoredQueryParameterObject> parameters) throws Exception {
		// Writes into the given map, replacing any caller-supplied entry of the same name with the
		// value taken from the execution context.
		for (String requiresSystemParameter: requiresSystemParameters) {
			parameters.put(requiresSystemParameter, StoredQueryParameterObject.getSystemParameter(context, requiresSystemParameter));
		}
		return  executor.execute(context, storedQueryModel, parameters);
	}


}
