/*
 * Builds Jena RDF models for a binding of an artifact URL into a module, together with a tree of
 * child bindings. addToModel writes a binding and all of its descendants into a module's model,
 * numbering their resources depth first. The other three builders each produce a fresh model for
 * one binding, using its subject module's URL and its children's stored URLs. A child gets its
 * subject copied from the parent when it is added, so the parent must already be attached to a
 * module.
 */
package com.ibm.rdm.fronting.server.common.modules;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;

import java.util.ArrayList;
import java.util.List;

public class Binding {

	private int absoluteNumber;  // the absolute number is based on the position the binding occurrs in the module as a whole
	private String resourceUrl;  // url for the artifact that is bound
	private List<Binding>children; // one binding can have sub bindings
	private Module subject;
	private String url;  // the url for this binding
	
	
	public Binding(int absoluteNumer, String resourceUrl) {
		this.absoluteNumber = absoluteNumer;
		this.resourceUrl = resourceUrl;
		this.children = new ArrayList<Binding>();
	}
	
	/**
	 * The subject is copied at the time of adding, so children added before the parent was
	 * attached to a module keep a null subject.
	 */
	public void addBinding(Binding binding) {
		this.children.add(binding);
		binding.setSubject(this.subject);
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getResource() {
		return this.resourceUrl;
	}

	public List<Binding> getChildren() {
		return this.children;
	}
	
	protected void setSubject(Module subject) {
		this.subject = subject;
	}
	
	/**
	 * Returns the next unused binding number. For example, with i = 5 and two childless children,
	 * the first child becomes #B5 and the second #B6, both go into a Seq, and 7 is returned.
	 */
	public int addToModel(Resource binding, int i) {
		
		int bindingNumber = i;
		Model m = binding.getModel();		
		// The statement links the empty-URI resource to the bound artifact and is both reified
		// under this binding's URI and asserted in the model.
		Statement stmt = m.createStatement(m.createResource(""), RRMModules.hasBinding, m.getResource(resourceUrl));
		m.createReifiedStatement(binding.getURI(), stmt);
		m.add(stmt);
		binding.addProperty(RRMModules.absNumber, new Integer(absoluteNumber).toString());
		
		int seqNumber = 1;
		Seq childBindings = null;
		Resource lastBinding = null;
		for (Binding child : children) {
			// a sequence is only needed once there is more than one child
			if (lastBinding != null && childBindings == null) {
				childBindings = m.createSeq();
				childBindings.add(seqNumber++, lastBinding);
			}
			lastBinding = m.createResource("#B" + bindingNumber++);
			if (childBindings != null) {
				childBindings.add(seqNumber++, lastBinding);
			}
			bindingNumber = child.addToModel(lastBinding, bindingNumber);
		}
		
		// A single child is linked directly, two or more are linked through the Seq, and with no
		// children no hasChild property is added.
		if (childBindings != null) {
			binding.addProperty(RRMModules.hasChild, childBindings);
		} else if (lastBinding != null) {
			binding.addProperty(RRMModules.hasChild, lastBinding);
		}
		
		return bindingNumber;
	}
	
	public Model getExternalBindingModel() {
		
		Model m = RRMModules.initialiseRRMModel();
		// Requires a subject module, whose URL becomes the subject of the hasBinding statement.
		Resource module = m.createResource(subject.getUrl());
		Statement stmt = m.createStatement(module, RRMModules.hasBinding, m.getResource(resourceUrl));
		m.add(stmt);
		
		Resource binding = m.createResource("", RRMModules.bindingType);
		binding.addProperty(RRMModules.absNumber, new Integer(absoluteNumber).toString());
		binding.addProperty(RDF.subject, m.createResource(subject.getUrl()));
		binding.addProperty(RDF.object, m.createResource(resourceUrl));

		return m;
		
	}
	
	/**
	 * Returns null for a leaf; otherwise each child's URL must have been set through setUrl.
	 */
	public Model getStructureModel() {
		if (this.children.isEmpty())
			return null;
		
		Model m = RRMModules.initialiseRRMModel();

		Seq bindings = m.createSeq();
		int n = 1;
		for (Binding binding : this.children) {
			bindings.add(n++, m.createResource(binding.getUrl()));
		}
		Resource binding = m.createResource(url);
		Statement stmt = m.createStatement(binding, RRMModules.hasChild, bindings);
		m.add(stmt);

		Resource cont = m.createResource("", RRMModules.containingModule);
		cont.addProperty(RDF.subject, m.createResource(subject.getUrl()));
		cont.addProperty(RDF.object, m.createResource(resourceUrl));
		
		return m;
		
	}
	
	public Model getBindingStructureModel() {
		
		Model m = getExternalBindingModel();
		
		// Makes the same choice between a direct link and a Seq as addToModel, but uses the
		// children's stored URLs rather than generated #B names.
		if (this.children.size() == 1) {
			Resource binding = m.createResource("");
			Statement stmt = m.createStatement(binding, RRMModules.hasChild, m.createResource(this.children.get(0).getUrl()));
			m.add(stmt);
		} else if (this.children.size() > 1) {
			Seq bindings = m.createSeq();
			int n = 1;
			for (Binding binding : this.children) {
				bindings.add(n++, m.createResource(binding.getUrl()));
			}
			Resource binding = m.createResource("");
			Statement stmt = m.createStatement(binding, RRMModules.hasChild, bindings);
			m.add(stmt);
			
		}
		return m;
	
	}
	

}
