/*
 * Holds one oslc.where term: an identifier or wildcard combined with a comparison and value, an
 * in-list, or a list of nested terms. toString writes back only one of these forms, picked in a
 * fixed order, so any other forms that are set are left out of the text.
 */
package com.ibm.oslc.query.parser.symbols.impl;

import com.ibm.oslc.query.parser.symbols.IOslcTerm;

import java.util.Iterator;
import java.util.List;

public class OslcTerm implements IOslcTerm{

	/**
	 * A null field means that form is not used; every field starts null.
	 */
	protected String identifierWildcard = null;
	protected String comparisonOperator = null;
	protected String value = null;
	protected String[] inValues = null;
	protected List<IOslcTerm> compoundTerms = null;

	public String getIdentifierWildcard() {
		return identifierWildcard;
	}

	public void setIdentifierWildcard(String identifierWildcard) {
		this.identifierWildcard = identifierWildcard;
	}

	public String getComparisonOperator() {
		return comparisonOperator;
	}

	public void setComparisonOperator(String comparisonOperator) {
		this.comparisonOperator = comparisonOperator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String[] getInValues() {
		return inValues;
	}

	public void setInValues(String[] inValues) {
		this.inValues = inValues;
	}
	
	public List<IOslcTerm> getCompoundTerms() {
		return compoundTerms;
	}

	public void setCompoundTerms(List<IOslcTerm> compoundTerms) {
		this.compoundTerms = compoundTerms;
	}

	@Override	
	public String toString(){
		StringBuffer print = new StringBuffer();
		if (identifierWildcard != null){
			print.append(identifierWildcard);
		}
		// The comparison form needs both the operator and the value. If only one of them is set,
		// control falls through to the in-list and then the compound checks. Identifier "a",
		// operator "=" and value "1" print as a=1.
		if (comparisonOperator != null && value != null){
			// Simple expression
			print.append(comparisonOperator);
			print.append(value);
		}
		else
		if (inValues != null){
			// In expression
			print.append(" in [");
			for (int i = 0; i < inValues.length; i++){
				print.append(inValues[i]);
				if (i + 1 < inValues.length){
					print.append(',');
				}
			}
			print.append(']');
		}
		else
		if (compoundTerms != null){
			// Compound terms
			print.append('{');
			Iterator<IOslcTerm> it = compoundTerms.iterator();
			while(it.hasNext()){
				IOslcTerm term = it.next();
				print.append(term);
				if (it.hasNext()){
					print.append(" and ");
				}
			}
			print.append('}');
		}
		return print.toString();
	}
	
}
