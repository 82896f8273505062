/*
 * A BaseTextGrid whose constructors pass straight through to the base class. Its only added
 * behaviour is naming "R1" as the object variable, the root binding name that
 * OslcResultsModelToQueryResults gives each result's own URI.
 */
package com.ibm.rdm.fronting.server.common.views;

import com.ibm.rdm.fronting.server.common.query.QueryResults;

import java.util.Map;

/**
 * Text view returned by engine.
 */
public class TextGrid extends BaseTextGrid {

	public TextGrid() {
		super();
	}

	public TextGrid(String qr) {
		super(qr);
	}	

	public TextGrid(Map<String,String> idMap, String qr) {
		super(idMap, qr);
	}	

	public TextGrid(QueryResults qrs) {
		super(qrs);
	}

	public TextGrid(Map<String,String> idMap, QueryResults qrs) {
		super(idMap, qrs);
	}

	public TextGrid(Map<String,String> idMap, QueryResults qrs, Boolean expectObj) {
		super(idMap, qrs, expectObj);
	}

	public TextGrid(Map<String,String> idMap, QueryResults qrs, Boolean expectObj, IObjectChecker objectChecker) {
		super(idMap, qrs, expectObj, objectChecker);
	}

	@Override
	protected String getObjectVar() {
		return "R1";
	}
}
