/*
 * Holds an artifact as three lists (type URIs, attribute values and contained artifact URIs) and
 * converts between that form and a Jena model. fromModel reads one resource's ofType, hasAttrVal
 * and collection artifact properties into a new instance, turning each attribute-value node into
 * an Attribute through resourceToAttribute. getModel does the reverse: it builds a fresh model
 * with a new artifact-typed resource and writes each list back. addAttribute picks how each value
 * is written from the Attribute's type and datatype.
 */
package com.ibm.rdm.fronting.server.common.requirements;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;

import java.util.ArrayList;
import java.util.List;

public class Artifact {

	private List<String> ofTypeList;
	private List<Attribute> attrValList; 
	private List<String> containedArtifactList;
	
	public Artifact() {
		ofTypeList = new ArrayList<String>();
		attrValList = new ArrayList<Attribute>();
		containedArtifactList = new ArrayList<String>();
	}

	public Artifact(List<String> ofTypeList, List<Attribute> attrValList) {
		// The caller's lists are copied, so later changes to them do not reach this artifact;
		// contained artifacts always start empty here.
		this.ofTypeList = new ArrayList<String>(ofTypeList);
		this.attrValList = new ArrayList<Attribute>(attrValList);
		this.containedArtifactList = new ArrayList<String>();
	}
	
	public void addOfType(String ofType) {
		this.ofTypeList.add(ofType);
	}
	
	public void addAttrVal(Attribute attrVal) {
		this.attrValList.add(attrVal);
	}
	
	public void addContainedArtifact(String artifact) {
		this.containedArtifactList.add(artifact);
	}
	
	/**
	 * Both getters return the live internal lists, so adding to a returned list changes what
	 * getModel writes.
	 */
	public List<String> getOfTypeList() {
		return this.ofTypeList;
	}
	
	public List<Attribute> getAttrValList() {
		return this.attrValList;
	}
	
	public static Artifact fromModel(Model model, String uri) {
		Artifact artifact = new Artifact();
		
		Resource reqResource = model.getResource(uri);
		
		StmtIterator ofTypeIt = reqResource.listProperties(RRMRequirements.ofType);
		while(ofTypeIt.hasNext()) {
			// Each ofType object is read as a resource and kept only by its URI, in the model's
			// iteration order.
			String ofType = ofTypeIt.next().getResource().getURI();
			artifact.addOfType(ofType);
		}

		StmtIterator attrValIt = reqResource.listProperties(RRMRequirements.hasAttrVal);
		while(attrValIt.hasNext()) {
			// Each hasAttrVal object is read as a resource node and expanded into one Attribute.
			Attribute attr = resourceToAttribute(attrValIt.next().getResource());
			artifact.addAttrVal(attr);
		}
		
		StmtIterator containedIt = reqResource.listProperties(RRMCollection.artifact);
		while(containedIt.hasNext()) {
			String contained = containedIt.next().getResource().getURI();
			artifact.addContainedArtifact(contained);
		}
		
		return artifact;
	}

	private static Attribute resourceToAttribute(Resource attrVal) {
		// The node must carry both hasAttrDef and rdf:value, because getProperty returns null when
		// a property is absent and both results are dereferenced at once.
		String attrDef = attrVal.getProperty(RRMRequirements.hasAttrDef).getResource().getURI();
		Statement rdfValue = attrVal.getProperty(RDF.value);
		String attrValue;
		RDFDatatype datatype = null;
		Attribute.Type type;
		
		RDFNode valueObject = rdfValue.getObject();
		
		// A literal keeps its lexical form and datatype as LITERAL; any other node is kept by URI
		// as RESOURCE, which addAttribute then writes back as a resource.
		if (valueObject.isLiteral()) {
			Literal rdfValueLiteral = valueObject.asLiteral();
			attrValue = rdfValueLiteral.getLexicalForm();
			datatype = rdfValueLiteral.getDatatype();
			type = Attribute.Type.LITERAL;
		} else {
			Resource rdfValueResource = valueObject.asResource();
			attrValue = rdfValueResource.getURI();
			type = Attribute.Type.RESOURCE;
		}
		
		return new Attribute(attrDef, attrValue, datatype, type);
	}
	
	public Model getModel() {
		
		Model reqModel = RRMRequirements.initialiseRRMModel();
		PrefixMapping prefixMapping = reqModel.setNsPrefix(XmlNamespaces.RRMCollection.getPrefix(),XmlNamespaces.RRMCollection.getURL());
		reqModel.setNsPrefixes(prefixMapping);

		Resource reqResource = reqModel.createResource("", RRMRequirements.artifactType);
		
		for (String ofType : ofTypeList) {
			createOfType(reqModel, reqResource, ofType);
		}
		
		for (Attribute attrVal : attrValList) {
			addAttribute(reqModel, reqResource, attrVal);
		}
		
		for ( String artifact : containedArtifactList) {
			// Contained artifacts are written back by URI only, as plain resources with no
			// properties of their own.
			reqResource.addProperty(RRMCollection.artifact, reqModel.getResource(artifact));
		}
		
		return reqModel;
	}
	
	public static void createOfType(Model reqModel, Resource reqResource, String ofType) {
		reqResource.addProperty(RRMRequirements.ofType, reqModel.createResource(ofType));
	}

	public static void addAttribute(Model reqModel, Resource reqResource, Attribute attrVal) {
		// Each attribute gets its own blank node, linked from the artifact by hasAttrVal and
		// carrying hasAttrDef and rdf:value.
		Resource hasAttrDefResource = reqModel.createResource();
		reqResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
		hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, reqModel.createResource(attrVal.attrDef));
		// The branch order matters: NONE, and a LITERAL that carries a datatype, fall through to
		// the datatype check.
		if (attrVal.type == Attribute.Type.STRING_LITERAL) {
			// createTypedLiteral infers the datatype from the Java String value.
			hasAttrDefResource.addProperty(RDF.value, reqModel.createTypedLiteral(attrVal.attrValue));
		} else if (attrVal.type == Attribute.Type.LITERAL && attrVal.datatype == null) {
			// Passing true to createLiteral marks the value as well-formed XML.
			hasAttrDefResource.addProperty(RDF.value, reqModel.createLiteral(attrVal.attrValue, true));
		} else if (attrVal.type == Attribute.Type.RESOURCE) {
			hasAttrDefResource.addProperty(RDF.value, reqModel.createResource(attrVal.attrValue));
		} else {
			// This branch is reached by NONE, and by a LITERAL that has a datatype. For example, a
			// LITERAL read from a typed literal keeps that datatype and is written back here as a
			// typed literal.
			if (attrVal.datatype != null) {	
				hasAttrDefResource.addProperty(RDF.value, attrVal.attrValue, attrVal.datatype);
			} else {
				hasAttrDefResource.addProperty(RDF.value, attrVal.attrValue);
			}
		}
	}
}
