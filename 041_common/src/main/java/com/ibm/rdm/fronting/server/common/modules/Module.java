/*
 * Extends the artifact model with module data: an optional numbering policy and the top-level
 * bindings. getModel returns the artifact model with that policy, and unless external bindings are
 * requested it also inlines each binding tree under generated #B resources. getStructureModel
 * builds a separate model that lists the bindings by their own URLs.
 */
package com.ibm.rdm.fronting.server.common.modules;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;

import java.util.ArrayList;
import java.util.List;

public class Module extends Artifact {
	
	private List<Binding> bindings = new ArrayList<Binding>();
	private String numberingPolicy;  // url of the resource identifying the numbering policy
	private String url; // url for this module
	
	public Module() {
		super();
	}
	
	public Module(List<String> types, List<Attribute> vals) {
		super(types, vals);
	}
	
	public void addBinding(Binding binding) {
		this.bindings.add(binding);
		// Only the binding itself gets this module as subject; children it already holds are not
		// updated.
		binding.setSubject(this);
	}
	
	public void setNumbering(String numberingPolicy) {
		this.numberingPolicy = numberingPolicy;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Model getModel() {
		return getModel(false);
	}
	
	public Model getModel(boolean externalBindings) {
		
		Model m = super.getModel();

		Resource module = null;

		// If several resources have the artifact type, the last one the iterator returns is used
		// as the module.
		ResIterator resources = m.listResourcesWithProperty(RDF.type, RRMRequirements.artifactType);	
		while(resources.hasNext()) {
			module = resources.nextResource();
		}
		
		if (numberingPolicy != null) {
			module.addProperty(RRMModules.numberingPolicy, m.getResource(numberingPolicy));
		}
		
		// With external bindings the bindings are left out of this model.
		if (externalBindings) {
			return m;
		}
		
		// j indexes the Seq while n is the shared depth-first counter; with two bindings where the
		// first has one child, they become #B1, #B2 for the child and #B3, and the Seq holds #B1
		// and #B3.
		int j = 1;
		int n = 1;
		Seq bindings = null;
		Resource lastBinding = null;
		for (Binding binding : this.bindings) {
			// a sequence is only needed once there is more than one binding
			if (lastBinding != null && bindings == null) {
				bindings = m.createSeq();
				bindings.add(j++, lastBinding);
			}
			lastBinding = m.createResource("#B" + n++);
			if (bindings != null) {
				bindings.add(j++, lastBinding);
			}
			n = binding.addToModel(lastBinding, n);
		}
		
		if (bindings != null) {
			module.addProperty(RRMModules.hasChild, bindings);					
		} else if (lastBinding != null) {
			module.addProperty(RRMModules.hasChild, lastBinding);
		}	
		return m;
	}

	public Model getStructureModel() {
		// Returns null for a module without bindings; otherwise each binding's URL must have been
		// set.
		if (this.bindings.isEmpty()) 
			return null;
		
		Model m = RRMModules.initialiseRRMModel();

		Seq bindings = m.createSeq();
		int n = 1;
		for (Binding binding : this.bindings) {
			bindings.add(n++, m.createResource(binding.getUrl()));
		}
		Resource module = m.createResource(url);
		Statement stmt = m.createStatement(module, RRMModules.hasChild, bindings);
		m.add(stmt);
		
		return m;
		
	}
	
	
}
