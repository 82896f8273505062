/*
 * Stand-in for com.tivoli.twg.engine.TWGDbQueryParms of the systems-management server, which can't be had.
 * What a database query asks for: the fields, a filter, the sort order and format flags.
 */
package com.tivoli.twg.engine;

import java.io.Serializable;
import java.util.Vector;

public class TWGDbQueryParms implements Serializable {
	private final Vector fields;
	private String owner;
	private Vector sortFields = new Vector();
	private TWGDbColumnFilter filter;
	private boolean savedQuery;
	private boolean translateValues;
	private boolean rowDistinct;
	private boolean isDefault;
	private int format;

	public TWGDbQueryParms(Vector fields) throws TWGDbException {
		if (fields == null || fields.isEmpty())
			throw new TWGDbException("a query needs at least one field");
		this.fields = fields;
	}

	public TWGDbQueryParms(Vector fields, String owner) throws TWGDbException {
		this(fields);
		this.owner = owner;
	}

	public Vector getFields() {
		return fields;
	}

	public void setSavedQuery(boolean b) {
		savedQuery = b;
	}

	public void setTranslateValues(boolean b) {
		translateValues = b;
	}

	public void setRowDistinct(boolean b) {
		rowDistinct = b;
	}

	public void setDefault(boolean b) {
		isDefault = b;
	}

	public void setFormat(int f) {
		format = f;
	}

	public void setSortField(Vector v) {
		sortFields = v;
	}

	public void setColumnFilter(TWGDbColumnFilter f) {
		filter = f;
	}

	public TWGDbColumnFilter getColumnFilter() {
		return filter;
	}
}
