package com.ibm.rqm.print.render.fop.xml.xslt.extension.style;

import java.util.ArrayList;
import java.util.List;

public class StyleParser {
	private final String styleCSS;

	public StyleParser(String styleText) {
		this.styleCSS = styleText;
	}
	
	/**
	 * An empty style gives a Style with no attributes set; a null text throws
	 * NullPointerException.
	 */
	public Style parse() {
		Style style = new Style();
		
		if (!styleCSS.isEmpty()) {
			style.attributes = toAttributes(styleCSS.trim().split(";"));
		}
		
		return style;
	}

	/**
	 * Converts CSS string array into list of Style.Attribute
	 * @param attributesCSS array of CSS in the form [key]:[value]
	 * @return list of Style.Attribute
	 */
	private List<Style.Attribute> toAttributes(String[] attributesCSS) {
		List<Style.Attribute> attributes = new ArrayList<Style.Attribute>();
		
		for (String attrCSS : attributesCSS) {
			// A value that itself holds a colon splits into more than two parts and is dropped by
			// the next check.
			String[] attributeValues = attrCSS.split(":");
			
			if (attributeValues.length != 2) {
				// skip if invalid pair
				continue;
			}
			
			String name = attributeValues[0].trim();
			String value = attributeValues[1].trim();
			
		    if (name.equalsIgnoreCase("background")) {
		        // background: rgb(255, 165, 0);
		    	// background: #d0e4fe;
		    	if (value.contains("rgb")) {
		    		// Keeps just the rgb(...) call, e.g. "rgb(255, 165, 0) repeat" becomes
		    		// "rgb(255, 165, 0)"; a value with "rgb" but no ')' throws
		    		// StringIndexOutOfBoundsException.
		    		value = value.substring(value.indexOf("rgb"), value.indexOf(')') + 1); // NOSONAR
		    	} else if (value.contains(" ")) {
		    		// Keeps the first word, e.g. "#d0e4fe no-repeat" becomes "#d0e4fe".
		    		value = value.substring(0, value.indexOf(' '));
		    	}
		    }
			
			attributes.add(new Style.Attribute(name, value));
		}
		
		return attributes;
	}
}
