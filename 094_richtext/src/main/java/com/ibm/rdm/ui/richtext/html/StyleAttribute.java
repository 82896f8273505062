/*
 * Parses an inline style string into a map from declaration name to value, built once in the
 * constructor and read through getStyleValue, which returns null for names not present.
 */
package com.ibm.rdm.ui.richtext.html;

import com.ibm.icu.util.StringTokenizer;

import java.util.HashMap;
import java.util.Map;

public class StyleAttribute extends HTMLAttribute {
	
	private Map<String, String> styles;
	
	private static final String STYLE_DELIM = ";";
	
	private static final String STYLE_VALUE_DELIM = ":";

	public StyleAttribute(String name, Object value) {
		super(name, value);
		buildStyles((String)value);
	}

	private void buildStyles(String value) {

		styles = new HashMap<String, String>();
		
		StringTokenizer st = new StringTokenizer(value, STYLE_DELIM);
		
		while (st.hasMoreTokens()) {
			
			String currToken = st.nextToken().trim();
			
			// we have something like 'font-family: Arial'
			int colon = currToken.indexOf(STYLE_VALUE_DELIM);
			if (colon < 0) {
				// blank or malformed declaration
				continue;
			}
			// For 'font-family: Arial' the name is 'font-family' and the value 'Arial'; only the
			// value is trimmed after the split, and a repeated name keeps its last value.
			String styleName = currToken.substring(0, colon);
			String styleValue = currToken.substring(colon + 1, currToken
					.length()).trim();
			styles.put(styleName, styleValue);
		}
	}
	
	public String getStyleValue(String styleName){
		return styles.get(styleName);
	}

}
