package com.ibm.oslc.query.parser.symbols;

import java.util.List;

/**
 * A term of oslc.where: an identifier or wildcard followed by either a comparison operator and a
 * value, an "in" list of values, or the compound terms of a scoped term p{...}. The parts a term
 * does not have are null.
 */
public interface IOslcTerm {

	public String getIdentifierWildcard();

	public void setIdentifierWildcard(String identifierWildcard);

	public String getComparisonOperator();

	/**
	 * One of =, !=, <, >, <= or >=, as parsed by OslcWhereParser.
	 */
	public void setComparisonOperator(String comparisonOperator);

	public String getValue();

	public void setValue(String value);

	public String[] getInValues();

	/**
	 * null unless the term used "in"; the values keep their written order.
	 */
	public void setInValues(String[] inValues);

	public List<IOslcTerm> getCompoundTerms();

	/**
	 * null unless the term is scoped; a scope holds at least one term.
	 */
	public void setCompoundTerms(List<IOslcTerm> compoundTerms);
}
