/*
 * Holds a tag's attributes keyed by name, one entry per name. The name "style" is stored as a
 * StyleAttribute and every other name as a plain HTMLAttribute.
 */
package com.ibm.rdm.ui.richtext.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HTMLAttributes {

	private HashMap<String, HTMLAttribute> attributes;
	
	public HTMLAttributes() {
		this.attributes = new HashMap<String, HTMLAttribute>();
	}
	
	public void addAttribute(String name, Object value) {
		// Duplicate names are caught only when assertions are enabled; otherwise the later put
		// replaces the earlier value.
		assert attributes.get(name)==null;
		if (name.equals(HTMLConstants.CSS_STYLE)) {
			attributes.put(name, new StyleAttribute(name, value));
		} 
		else
		{		
			attributes.put(name, new HTMLAttribute(name, value));
		}
	}
	
	public HTMLAttribute getAttribute(String name) {
		return attributes.get(name);
	}
	
	public List<HTMLAttribute> getAttributes()
	{
		// Returns a new list in HashMap order, so the order is not fixed.
		return new ArrayList<HTMLAttribute>(attributes.values());
	}
}
