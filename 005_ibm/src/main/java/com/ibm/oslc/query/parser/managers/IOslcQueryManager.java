package com.ibm.oslc.query.parser.managers;

import com.ibm.oslc.query.parser.symbols.IOslcProperty;
import com.ibm.oslc.query.parser.symbols.IOslcSortTerm;
import com.ibm.oslc.query.parser.symbols.IOslcTerm;

import java.util.List;

/**
 * Callbacks a parser fires as it recognises each part of a query: where, select, search, order-by
 * and prefix definitions. An implementation accumulates or acts on them in call order.
 * prefixDefinition is the only callback that declares no OslcQueryException, so it cannot signal
 * failure that way.
 */
public interface IOslcQueryManager {

	/*
	 * Triggered when a where term with a simple expression to atom (symbol or value) is identified
	 * 
	 * @param identifier
	 * @param comparisonOperator
	 * @param value
	 * 
	 * @throws OslcQueryException
	 */
	public void whereTerm(String identifier, String comparisonOperator, String value) throws OslcQueryException;
	
	/*
	 * Triggered when a where term with a in expression is identified
	 * 
	 * @param identifier
	 * @param values
	 * 
	 * @throws OslcQueryException
	 */
	public void whereTerm(String identifier, String[] values) throws OslcQueryException;
	
	
	/*
	 * Triggered when a where term with a complex expression to nested term is identified
	 * 
	 * @param identifier
	 * @param compoundTerms
	 * 
	 * @throws OslcQueryException
	 */
	public void whereScopedTerm(String identifier, List<IOslcTerm> compoundTerms) throws OslcQueryException;



	
	/*
	 * Triggered when a selected property is formed by an identifier
	 * 
	 * @param identifier
	 * 
	 * @throws OslcQueryException
	 */
	public void selectProperty(String identifier) throws OslcQueryException;
	
	/*
	 * Triggered when a selected property is formed by an identifier and a compound property
	 * 
	 * @param identifier
	 * @param compoundProperties
	 * 
	 * @throws OslcQueryException
	 */
	public void selectNestedProperty(String identifier, List<IOslcProperty> compoundProperties) throws OslcQueryException;
	
	

	
	/*
	 * Triggered when a search term is found
	 * 
	 * @param identifier
	 * 
	 * @throws OslcQueryException
	 */
	public void searchTerm(String identifier) throws OslcQueryException;
	
	

	
	/*
	 * Triggered when a sort term is found
	 * 
	 * @param direction
	 * @param identifier
	 * 
	 * @throws OslcQueryException
	 */
	public void orderBySortTerm(String direction, String identifier) throws OslcQueryException;
	
	/*
	 * Triggered when a sort term is scoped
	 * 
	 * @param identifier
	 * @param scopedSortProperties
	 * 
	 * @throws OslcQueryException
	 */
	public void orderByScopedSortTerm(String identifier, List<IOslcSortTerm> scopedSortProperties) throws OslcQueryException;

		
	/*
	 * Triggered when a prefix definition is found
	 * @param prefix
	 * @param namespace
	 */
	public void prefixDefinition(String prefix, String namespace);
	

}
