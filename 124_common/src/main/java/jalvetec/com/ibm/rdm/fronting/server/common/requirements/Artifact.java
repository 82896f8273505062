/*
 * Converts a requirement artifact between a Jena RDF model and plain lists of type URIs, attribute
 * values and contained-artifact URIs. fromModel reads those three properties from the resource at
 * a given URI and turns each attribute-value node into an Attribute. getModel does the reverse,
 * writing one resource with an empty URI and a fresh node per attribute. resourceToAttribute and
 * addAttribute are the matching halves of that attribute mapping.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.requirements;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.ArrayList;
import java.util.List;

import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;

public class Artifact {
	
	private List<String> ofTypeList;
	private List<Attribute> attrValList;
	
	private List<String> containedArtifactList;
	
	public Artifact() {
		ofTypeList = new ArrayList<String>();
		attrValList = new ArrayList<Attribute>();
		containedArtifactList = new ArrayList<String>();
	}
	
	/**
	 * Copies both lists, so later changes to the caller's lists do not reach this artifact;
	 * contained artifacts always start empty.
	 */
	public Artifact(List<String> ofTypeList, List<Attribute> attrValList) {
		this.ofTypeList = new ArrayList<String>(ofTypeList);
		this.attrValList = new ArrayList<Attribute>(attrValList);
		this.containedArtifactList = new ArrayList<String>();
	}
	
	public void addOfType(String ofType) {
		ofTypeList.add(ofType);
	}
	
	public void addAttrVal(Attribute attrVal) {
		attrValList.add(attrVal);
	}
	
	public void addContainedArtifact(String artifact) {
		containedArtifactList.add(artifact);
	}
	
	public List<String> getOfTypeList() {
		return ofTypeList;
	}
	
	public List<Attribute> getAttrValList()	{
		return attrValList;
	}
	
	public static Artifact fromModel(Model model, String uri) {
		Artifact artifact = new Artifact();
		
		// Jena returns a resource even when the URI has no statements; all three loops then run
		// zero times and the result is an empty artifact.
		Resource reqResource = model.getResource(uri);
		StmtIterator ofTypeIt = reqResource.listProperties(RRMRequirements.ofType);
		while(ofTypeIt.hasNext()) {
			String ofType = ofTypeIt.next().getResource().getURI();
			artifact.addOfType(ofType);
		}
		
		StmtIterator attrValIt = reqResource.listProperties(RRMRequirements.hasAttrVal);
		while(attrValIt.hasNext()) {
			Attribute attr = resourceToAttribute(attrValIt.next().getResource());
			artifact.addAttrVal(attr);
		}
		
		StmtIterator containedIt = reqResource.listProperties(RRMCollection.artifact);
		while (containedIt.hasNext()) {
			String contained = containedIt.next().getResource().getURI();
			artifact.addContainedArtifact(contained);
		}
		
		return artifact;
	}
	
	/**
	 * Expects the node to carry both hasAttrDef and rdf:value; if either is missing, getProperty
	 * returns null and the next call throws a NullPointerException.
	 */
	private static Attribute resourceToAttribute(Resource attrVal) {		
		String attrDef = attrVal.getProperty(RRMRequirements.hasAttrDef).getResource().getURI();
		
		Statement rdfValue = attrVal.getProperty(RDF.value);
		RDFDatatype datatype = null;
		String attrValue;
		Attribute.Type type;
		
		RDFNode valueObject = rdfValue.getObject();
		// For a literal, the lexical form and datatype are kept, so "42"^^xsd:int gives value
		// "42", datatype xsd:int and type LITERAL; for a resource only the URI is kept and the
		// datatype stays null.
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
		
		Resource reqResource = reqModel.createResource("", RRMRequirements.artifactType);
		
		for (String ofType : ofTypeList) {
			createOfType(reqModel, reqResource, ofType);
		}
		
		for (Attribute attrVal : attrValList) {
			addAttribute(reqModel, reqResource, attrVal);
		}
		
		for (String artifact : containedArtifactList) {
			reqResource.addProperty(RRMCollection.artifact, reqModel.getResource(artifact));
		}
		
		return reqModel;
	}
	
	public static void createOfType(Model reqModel, Resource reqResource, String ofType) {
		reqResource.addProperty(RRMRequirements.ofType, reqModel.createResource(ofType));
	}
	
	public static void addAttribute(Model reqModel, Resource reqResource, Attribute attrVal) {
		// A fresh blank node per attribute keeps two values of the same definition as separate
		// nodes.
		Resource hasAttrDefResource = reqModel.createResource();
		reqResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
		
		hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, reqModel.createResource(attrVal.attrDef));
		
		// Add value property with correct type
		if (attrVal.type == Attribute.Type.LITERAL && attrVal.datatype == null) {
			// Tested first because a LITERAL with a datatype must fall through to the
			// typed-literal branch; the true flag marks the value as well-formed XML.
			hasAttrDefResource.addProperty(RDF.value, reqModel.createLiteral(attrVal.attrValue, true));
		} else if (attrVal.type == Attribute.Type.RESOURCE) {
			hasAttrDefResource.addProperty(RDF.value, reqModel.createResource(attrVal.attrValue));
		} else if (attrVal.datatype != null) {
			// Reached by a LITERAL or a NONE that has a datatype, so "5" with xsd:int is written
			// as "5"^^xsd:int.
			hasAttrDefResource.addProperty(RDF.value, attrVal.attrValue, attrVal.datatype);
		} else {
			// Only a NONE without a datatype gets here, and it is written as a plain literal.
			hasAttrDefResource.addProperty(RDF.value, attrVal.attrValue);
		}
	}
	
}
