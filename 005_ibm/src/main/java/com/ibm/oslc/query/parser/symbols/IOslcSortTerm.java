package com.ibm.oslc.query.parser.symbols;

import java.util.List;

/**
 * A sort term of oslc.orderBy: a sort order ("+" or "-") and an identifier, or an identifier
 * with the scoped sort terms of p{...} (null when it has none).
 */
public interface IOslcSortTerm {

	public String getSortOrder();

	/**
	 * The orderBy parser sets "+" or "-", and leaves it null for a scoped term.
	 */
	public void setSortOrder(String sortOrder);

	public String getIdentifier();

	public void setIdentifier(String identifier);

	/**
	 * null unless the term is scoped; never empty when parsed.
	 */
	public List<IOslcSortTerm> getScopedSortTerms();

	public void setScopedSortTerms(List<IOslcSortTerm> scopedSortTerms);
}
