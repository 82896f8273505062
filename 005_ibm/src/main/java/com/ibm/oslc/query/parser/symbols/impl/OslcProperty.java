/*
 * Holds one oslc.select property, an identifier or wildcard with an optional list of nested
 * properties, and turns it back into text. toString recurses through the nested list, so it writes
 * braces at every level.
 */
package com.ibm.oslc.query.parser.symbols.impl;

import com.ibm.oslc.query.parser.symbols.IOslcProperty;

import java.util.Iterator;
import java.util.List;

public class OslcProperty implements IOslcProperty{

	private String identifierWildcard = null;
	private List<IOslcProperty> nestedProperties = null;

	
	public String getIdentifierWildcard() {
		return identifierWildcard;
	}

	public void setIdentifierWildcard(String identifierWildcard) {
		this.identifierWildcard = identifierWildcard;
	}


	public List<IOslcProperty> getNestedProperties() {
		return nestedProperties;
	}

	public void setNestedProperties(List<IOslcProperty> nestedProperties) {
		this.nestedProperties = nestedProperties;
	}

	@Override	
	public String toString(){
		StringBuffer print = new StringBuffer();
		if (identifierWildcard != null){
			print.append(identifierWildcard);
		}
		// Nested properties are joined with commas, so identifier "a" with nested "b" and "c"
		// prints as a{b,c}.
		if (nestedProperties != null){
			// Compound terms
			print.append('{');
			Iterator<IOslcProperty> it = nestedProperties.iterator();
			while(it.hasNext()){
				IOslcProperty property = it.next();
				print.append(property);
				if (it.hasNext()){
					print.append(',');
				}
			}
			print.append('}');
		}
		return print.toString();
	}

}
