/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): a template of a document specification with its data sources and variables.
 */
package com.ibm.rational.rpe.api.docspec;

import java.util.ArrayList;
import java.util.List;

public class RPETemplate extends RPEPropertyHolder {

	private final List<RPEDataSource> dataSources = new ArrayList<RPEDataSource>();
	private final List<RPEVariable> variables = new ArrayList<RPEVariable>();

	public List<RPEDataSource> getDataSources() {
		return dataSources;
	}

	public List<RPEVariable> getVariables() {
		return variables;
	}

	/**
	 * @return the data source whose "name" property is {@code name}, or null
	 */
	public RPEDataSource getDataSource(String name) {
		for (RPEDataSource dataSource : dataSources) {
			if (name.equals(dataSource.getNameValue())) {
				return dataSource;
			}
		}
		return null;
	}

	/**
	 * @return the variable whose "name" property is {@code name}, or null
	 */
	public RPEVariable getVariable(String name) {
		for (RPEVariable variable : variables) {
			if (name.equals(variable.getNameValue())) {
				return variable;
			}
		}
		return null;
	}
}
