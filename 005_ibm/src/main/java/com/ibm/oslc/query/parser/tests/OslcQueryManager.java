/*
 * Implements the parser callbacks by rebuilding query parameter text. Each where, select and
 * order-by callback builds a symbol object and appends its toString to one of four buffers. Where
 * terms are joined with " and ", while select, search and order-by entries are joined with commas.
 * Prefixes go into a map. The buffers only grow, so reusing an instance for several parses keeps
 * adding to the earlier text.
 */
package com.ibm.oslc.query.parser.tests;

import com.ibm.oslc.query.parser.managers.IOslcQueryManager;
import com.ibm.oslc.query.parser.managers.OslcQueryException;
import com.ibm.oslc.query.parser.symbols.IOslcProperty;
import com.ibm.oslc.query.parser.symbols.IOslcSortTerm;
import com.ibm.oslc.query.parser.symbols.IOslcTerm;
import com.ibm.oslc.query.parser.symbols.impl.OslcProperty;
import com.ibm.oslc.query.parser.symbols.impl.OslcSortTerm;
import com.ibm.oslc.query.parser.symbols.impl.OslcTerm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OslcQueryManager implements IOslcQueryManager {

	/**
	 * When true, each callback also prints its rendered term to standard output.
	 */
	private boolean verbose = false;

	private StringBuffer whereQueryParameter = null;
	private StringBuffer searchTermsQueryParameter = null;
	private StringBuffer orderByQueryParameter = null;
	private StringBuffer selectQueryParameter = null;
	/**
	 * Maps each prefix to its namespace. A repeated prefix keeps only the last namespace given.
	 */
	private Map<String, String> prefixDefinitions;
	
	/**
	 * The no-argument constructor leaves verbose output off.
	 */
	public OslcQueryManager(){
		this(false);
	}
	
	public OslcQueryManager(boolean verbose){
		this.verbose = verbose;
		this.whereQueryParameter = new StringBuffer();
		this.searchTermsQueryParameter = new StringBuffer();
		this.orderByQueryParameter = new StringBuffer();
		this.selectQueryParameter = new StringBuffer();
		prefixDefinitions = new HashMap<String, String>();
	}
	
	/**
	 * Returns the text built so far, or an empty string if no where term has been reported yet.
	 */
	public String getWhereQueryParameter() {
		return whereQueryParameter.toString();
	}

	
	public String getSearchTermsQueryParameter() {
		return searchTermsQueryParameter.toString();
	}

	
	public String getOrderByQueryParameter() {
		return orderByQueryParameter.toString();
	}

	
	public String getSelectQueryParameter() {
		return selectQueryParameter.toString();
	}

	
	public void whereTerm(String identifier, String comparisonOperator,
			String value) throws OslcQueryException {
		IOslcTerm term = new OslcTerm();
		term.setIdentifierWildcard(identifier);
		term.setComparisonOperator(comparisonOperator);
		term.setValue(value);
		String whereTerm = term.toString();
		if (verbose) System.out.println("Where Term: " + whereTerm);
		// Only the first term goes in without a separator. After "a=1", a later in-term turns the
		// text into "a=1 and b in [x]".
		if (whereQueryParameter.length() > 0){
			whereQueryParameter.append(" and ");
		}
		whereQueryParameter.append(whereTerm);
	}

	
	/**
	 * Handles an in-list term. It renders through OslcTerm's in-list branch, so the comparison
	 * operator and value stay null.
	 */
	public void whereTerm(String identifier, String[] values)
			throws OslcQueryException {
		IOslcTerm term = new OslcTerm();
		term.setIdentifierWildcard(identifier);
		term.setInValues(values);
		String whereTerm = term.toString();
		if (verbose) System.out.println("Where Term: " + whereTerm);

		if (whereQueryParameter.length() > 0){
			whereQueryParameter.append(" and ");
		}
		whereQueryParameter.append(whereTerm);
	}
	
	
	
	/**
	 * The nested terms are rendered inside braces, and the whole scoped term is joined to earlier
	 * where terms with " and ".
	 */
	public void whereScopedTerm(String identifier, List<IOslcTerm> compoundTerms)
			throws OslcQueryException {
		IOslcTerm term = new OslcTerm();
		term.setIdentifierWildcard(identifier);
		term.setCompoundTerms(compoundTerms);
		String whereTerm = term.toString();
		if (verbose) System.out.println("Where Scoped Term: " + whereTerm);
		if (whereQueryParameter.length() > 0){
			whereQueryParameter.append(" and ");
		}
		whereQueryParameter.append(whereTerm);
	}

	
	/**
	 * Entries are separated by commas, so selecting "a" and then nested "b{c}" gives "a,b{c}".
	 */
	public void selectProperty(String identifier) throws OslcQueryException {
		IOslcProperty property = new OslcProperty();
		property.setIdentifierWildcard(identifier);
		String selectProperty = property.toString();
		if (verbose) System.out.println("Select Property: " + selectProperty);
		
		if (selectQueryParameter.length() > 0){
			selectQueryParameter.append(',');
		}
		selectQueryParameter.append(selectProperty);
	}

	
	public void selectNestedProperty(String identifier,
			List<IOslcProperty> compoundProperties) throws OslcQueryException {
		IOslcProperty property = new OslcProperty();
		property.setIdentifierWildcard(identifier);
		property.setNestedProperties(compoundProperties);
		String selectNestedProperty = property.toString();
		if (verbose) System.out.println("Select Nested Property: " + selectNestedProperty);
		if (selectQueryParameter.length() > 0){
			selectQueryParameter.append(',');
		}
		selectQueryParameter.append(selectNestedProperty);
	}

	
	/**
	 * Search terms are appended exactly as received, with no symbol object, and joined by commas.
	 */
	public void searchTerm(String identifier) throws OslcQueryException {
		if (verbose) System.out.println("Search Term: " + identifier);
		if (searchTermsQueryParameter.length() > 0){
			searchTermsQueryParameter.append(',');
		}
		searchTermsQueryParameter.append(identifier);
		
	}

	
	public void orderBySortTerm(String direction, String identifier)
			throws OslcQueryException {
		// The text appended here is whatever OslcSortTerm's toString produces for this direction
		// and identifier.
		IOslcSortTerm sortTerm = new OslcSortTerm();
		sortTerm.setSortOrder(direction);
		sortTerm.setIdentifier(identifier);
		String orderBySortTerm = sortTerm.toString();
		if (verbose) System.out.println("Order By Sort Term: " + orderBySortTerm);
		if (orderByQueryParameter.length() > 0){
			orderByQueryParameter.append(',');
		}
		orderByQueryParameter.append(orderBySortTerm);
	}

	
	public void orderByScopedSortTerm(String identifier,
			List<IOslcSortTerm> scopedSortProperties)
			throws OslcQueryException {
		// Only the identifier and the scoped list are set here, and the sort order is left unset.
		// The result shares the comma-separated order-by buffer with the simple sort terms.
		IOslcSortTerm sortTerm = new OslcSortTerm();
		sortTerm.setIdentifier(identifier);
		sortTerm.setScopedSortTerms(scopedSortProperties);
		String orderBySortTerm = sortTerm.toString();
		if (verbose) System.out.println("Order By Scoped Sort Term: " + orderBySortTerm);
		if (orderByQueryParameter.length() > 0){
			orderByQueryParameter.append(',');
		}
		orderByQueryParameter.append(orderBySortTerm);
	}

	
	/**
	 * HashMap.put replaces any namespace already stored for the same prefix.
	 */
	public void prefixDefinition(String prefix, String namespace) {
		prefixDefinitions.put(prefix, namespace);

	}

}
