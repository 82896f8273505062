/*
 * Link option made of its type alone, with no value; it renders as the fixed word "directional".
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

public class DirectionalLinkOption extends LinkOption {
	
	public static final String TYPE = "directionalLinkOption";

	public DirectionalLinkOption(Model model, Resource resource) {
		super(model, resource);
	}

	public DirectionalLinkOption(Model model) {
		super(model, TYPE);
	}

	@Override
	public String getOptionValueString() {
		return "directional";
	}
}
