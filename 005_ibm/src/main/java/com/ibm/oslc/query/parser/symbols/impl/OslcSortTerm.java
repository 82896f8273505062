package com.ibm.oslc.query.parser.symbols.impl;

import com.ibm.oslc.query.parser.symbols.IOslcSortTerm;

import java.util.Iterator;
import java.util.List;

public class OslcSortTerm implements IOslcSortTerm{

	/**
	 * Fields stay null until set, and toString() skips whichever are null.
	 */
	private String sortOrder = null;
	private String identifier = null;
	private List<IOslcSortTerm> scopedSortTerms = null;

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public List<IOslcSortTerm> getScopedSortTerms() {
		return scopedSortTerms;
	}

	public void setScopedSortTerms(List<IOslcSortTerm> scopedSortTerms) {
		this.scopedSortTerms = scopedSortTerms;
	}

	/**
	 * Prints the sort order, the identifier, then any scoped sort terms in braces, comma-separated.
	 * Each part is skipped when null. "+a" alone gives "+a"; "a" scoping "+b" and "-c" gives
	 * "a{+b,-c}".
	 */
	@Override
	public String toString(){
		StringBuffer print = new StringBuffer();
		if (sortOrder != null){
			print.append(sortOrder);
		}
		if (identifier != null){
			print.append(identifier);
		}
		// An empty list still prints "{}".
		if (scopedSortTerms != null){
			// Scoped sort terms
			print.append('{');
			Iterator<IOslcSortTerm> it = scopedSortTerms.iterator();
			while(it.hasNext()){
				IOslcSortTerm sortTerm = it.next();
				// append(Object) calls toString() on the inner term, so nesting prints
				// recursively, e.g. "a{b{+c}}".
				print.append(sortTerm);
				// A comma goes only between terms, never after the last one.
				if (it.hasNext()){
					print.append(',');
				}
			}
			print.append('}');
		}
		// If every field is null, the result is "".
		return print.toString();
	}

}
