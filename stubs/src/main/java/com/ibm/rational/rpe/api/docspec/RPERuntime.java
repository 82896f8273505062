/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): what a document specification runs: its templates, its outputs and its metadata.
 */
package com.ibm.rational.rpe.api.docspec;

import java.util.ArrayList;
import java.util.List;

public class RPERuntime {

	private final List<RPETemplate> templates = new ArrayList<RPETemplate>();
	private final List<RPEOutput> outputs = new ArrayList<RPEOutput>();
	private final RPEMetadata metadata = new RPEMetadata();

	public void addTemplate(RPETemplate template) {
		templates.add(template);
	}

	public List<RPETemplate> getTemplates() {
		return templates;
	}

	public List<RPEOutput> getOutputs() {
		return outputs;
	}

	public RPEMetadata getMetadata() {
		return metadata;
	}
}
