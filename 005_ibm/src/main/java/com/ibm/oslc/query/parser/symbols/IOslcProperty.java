package com.ibm.oslc.query.parser.symbols;

import java.util.List;

/**
 * A property of oslc.select or oslc.properties: an identifier or wildcard, with the nested
 * properties of a p{...} selection (null when it has none).
 */
public interface IOslcProperty {

	/**
	 * "*" when the property is the wildcard.
	 */
	public String getIdentifierWildcard();

	public void setIdentifierWildcard(String identifierWildcard);

	public List<IOslcProperty> getNestedProperties();

	/**
	 * null means a plain property; the select parser never sets an empty list.
	 */
	public void setNestedProperties(List<IOslcProperty> nestedProperties);
}
