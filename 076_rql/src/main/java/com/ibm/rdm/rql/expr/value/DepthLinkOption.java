/*
 * Link option storing a depth as a decimal string value.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

public class DepthLinkOption extends LinkOption {
	
	public static final String TYPE = "depthLinkOption";

	public DepthLinkOption(Model model, Resource resource) {
		super(model, resource);
	}

	public DepthLinkOption(Model model, int depth) {
		super(model, TYPE, String.valueOf(depth));
	}

	public int getDepth() {
		String valueStr = getValueAsString();
		// parseInt throws NumberFormatException if no value is stored or its string form is not a
		// plain integer.
		return Integer.parseInt(valueStr);
	}

	@Override
	public String getOptionValueString() {
		return "depth " + String.valueOf(getDepth());
	}
}
