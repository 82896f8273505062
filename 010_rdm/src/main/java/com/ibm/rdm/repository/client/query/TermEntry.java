/*
 * Wraps a query result entry for a glossary term, reading its fields through the property keys
 * that TermQuery declares and that the term parser fills. Instances sort with pending new terms
 * first and the rest by name, ignoring case.
 */
package com.ibm.rdm.repository.client.query;

import java.util.Set;

public class TermEntry extends Entry implements Comparable{

	public TermEntry (){
	}
	
	public String getTermName() {
		return getProperty(ResourceProperties.NAME);
	}
	
	public String getTermDescription() {
		return getProperty(ResourceProperties.DESCRIPTION);
	}
	
	public String getTermDefinition() {
		return getProperty(TermQuery.TERM_DEFINITION_PROPERTY);
	}
	
	public String getTermID() {
		return getProperty(ElementProperties.ID);
	}
	
	public String getTermStatus() {
		return getProperty(TermQuery.TERM_STATUS_PROPERTY);
	}

	public String getTermAbbreviation() {
		return getProperty(TermQuery.TERM_ABBREVIATION_PROPERTY);
	}
	
	public Set<TermLinkObject> getRelatedTerms() {
		return getProperty(TermQuery.RELATED_TERM_PROPERTY);
	}
	
	public Set<TermLinkObject> getSynonyms() {
		return getProperty(TermQuery.SYNONYM_PROPERTY);
	}
	
	public Set<TermLinkObject> getLinks() {
		return getProperty(TermQuery.LINK_PROPERTY);
	}
	
	/**
	 * Builds a fresh entry rather than calling super.clone(), copying the path and the property
	 * mappings across.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		TermEntry newGlossaryEntry = new TermEntry();
		newGlossaryEntry.path = path;  
		newGlossaryEntry.properties.putAll(properties);
		return newGlossaryEntry;
	}

	/**
	 * Throws ClassCastException for an argument that is not a TermEntry. Entries without a name
	 * sort before named ones, and two unnamed entries compare equal.
	 */
	public int compareTo(Object o) {
		TermEntry other = (TermEntry) o;

		// New terms sort first; two new terms are compared by name.
		if (isNewTerm(this) != isNewTerm(other))
			return isNewTerm(this) ? -1 : 1;

		if (getTermName() == null)
			return other.getTermName() == null ? 0 : -1;
		if (other.getTermName() == null)
			return 1;
		
		return getTermName().compareToIgnoreCase(other.getTermName());
	}

	/**
	 * A term counts as new only while its name contains NewTerm and it has no definition: a term
	 * named NewTerm 3 with a null definition is new, but once a definition is parsed it sorts by
	 * name like any other.
	 */
	boolean isNewTerm(TermEntry entry) {
		if (entry.getTermName() != null && entry.getTermName().contains("NewTerm")) {
			if (entry.getTermDefinition() != null) { // check for definition
				return false;
			}
			return true;
		}
		return false;
	}
}
