/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): a parsed query, the list of
 * its conditions (all of which must hold, or all of one of its alternatives, between which stands
 * a Union) with its sort property and result limit.
 */
package com.ibm.team.jfs.app.query.ast;

import java.util.ArrayList;

public class Query extends ArrayList<Node> {

	private static final long serialVersionUID = 1L;

	private int limit;
	private String sortProperty;
	private boolean sortDescending;

	/** The largest number of results, 0 for no limit. */
	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/** The property the results are ordered by, or null. */
	public String getSortProperty() {
		return sortProperty;
	}

	public void setSortProperty(String sortProperty) {
		this.sortProperty = sortProperty;
	}

	public boolean isSortDescending() {
		return sortDescending;
	}

	public void setSortDescending(boolean sortDescending) {
		this.sortDescending = sortDescending;
	}

	/** The query in the query syntax. */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		boolean union = false;
		for (Node node : this) {
			if (node instanceof Union) {
				union = true;
				continue;
			}
			if (s.length() > 0) {
				s.append(union ? " union " : " and ");
			}
			union = false;
			s.append(node);
		}
		if (sortProperty != null) {
			s.append(" /sort=").append(sortDescending ? "-" : "").append(sortProperty);
		}
		if (limit != 0) {
			s.append(" /limit=").append(limit);
		}
		return s.toString().trim();
	}
}
