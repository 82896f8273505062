/*
 * Turns query results into Markdown grid rows that carry up to four cells: the optional R2 value,
 * R1, link direction and link type. The base class builds each row from R1 and then this class
 * fills in the other cells. R2 is mapped through idMap when one is given; without one it is
 * trimmed to the end of its URL.
 */
package com.ibm.rdm.fronting.server.common.views;

import com.ibm.rdm.fronting.server.common.query.QueryResults;

import java.util.Map;

/**
 * Extends the BaseTextGrid class to support the requirement for drill downs.
 * 
 * 
 *
 */
public class DrillDownTextGrid extends BaseTextGrid {

	public DrillDownTextGrid() {
		super();
	}

	public DrillDownTextGrid(String grid) {
		super(grid);
	}

	public DrillDownTextGrid(Map<String, String> idMap, String grid) {
		super(idMap, grid);
	}

	public DrillDownTextGrid(QueryResults qr) {
		super(qr);
	}

	public DrillDownTextGrid(Map<String, String> idMap, QueryResults qr) {
		super(idMap, qr);
	}

	public DrillDownTextGrid(Map<String, String> idMap, QueryResults qr, Boolean expectObj) {
		super(idMap, qr, expectObj);
	}

	public DrillDownTextGrid(Map<String, String> idMap, QueryResults qr, Boolean expectObj, IObjectChecker checker) {
		super(idMap, qr, expectObj, checker);
	}
	

	@Override
	protected String getObjectVar() {
		// "R1" is the binding the base class reads for the first cell and, with "_obj" appended,
		// for the object check.
		return "R1";
	}	

	@Override
	protected TextGridRow toRow(QueryResults qr, int i) {

		// The base returns null when R1 has neither a URI nor a literal, so that result is dropped
		// before any extra cells are read.
		TextGridRow row = super.toRow(qr, i);
		if (row == null)
			return null;

		// Add the extra properties needed for a drill down		
		String r1Value = getResultUri(qr, i, "R2");
		if (r1Value != null) {    		
			String r1 = r1Value;
			if (idMap != null)
				r1 = idMap.get(r1);
			else 
				r1 = endOfUrl(r1);
			row.setUri2(r1);
		}

		String predUrl = getResultUri(qr, i, "linkType");
		if (predUrl != null) {
			// With an idMap, the link type is first mapped to its label and then passed to
			// endOfUrl, which leaves non-http values unchanged.
			row.setLinkType(endOfUrl(idMap != null ? idMap.get(predUrl) : predUrl));
		}

		String dir = getResultString(qr, i, "linkDir");
		// The direction is stored as is; a null value prints as an empty cell.
		row.setDir(dir);
		
		return row; 
	}	

}
