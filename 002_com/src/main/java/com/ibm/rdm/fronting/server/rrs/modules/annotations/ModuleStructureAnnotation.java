/*
 * Holds one annotation in memory: its URI, the module structure version it describes, at most two
 * previous version URIs and any number of binding concept URIs, and turns it into a Jena RDF
 * model.
 */
package com.ibm.rdm.fronting.server.rrs.modules.annotations;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO representing an annotation
 * 
 */
public class ModuleStructureAnnotation {

	private String uri;
	private String moduleVersionUri;
	/**
	 * Two entries mark the annotation as the result of a merge; the setter refuses a third.
	 */
	private List<String> previousVersionUris = new ArrayList<String>();
	private List<String> bindingConceptUris = new ArrayList<String>();

	/**
	 * Returns false and stores nothing once two URIs are held; duplicates are not rejected, so
	 * adding the same URI twice fills both slots.
	 */
	public boolean setPreviousVersionUri(String uri) {
		if (previousVersionUris.size() == 2) {
			return false;
		}
		return previousVersionUris.add(uri);
	}

	/**
	 * Returns the backing list itself, so additions made through it are not limited to two.
	 */
	public List<String> getPreviousVersionUris() {
		return previousVersionUris;
	}

	public boolean isResultOfMerge() {
		if (previousVersionUris.size() == 2) {
			return true;
		}
		return false;
	}

	public boolean setBindingConceptUri(String uri) {
		return bindingConceptUris.add(uri);
	}

	public List<String> getBindingConceptUris() {
		return bindingConceptUris;
	}

	public boolean hasBindingConceptUris() {
		return !bindingConceptUris.isEmpty();
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setModuleVersionUri(String uri) {
		this.moduleVersionUri = uri;
	}

	public String getModuleVersionUri() {
		return this.moduleVersionUri;
	}

	/**
	 * Produces the same triples as ModuleStructureAnnotationModel.generateModel for an annotation
	 * object, using the placeholder URI as subject when no URI is set.
	 */
	public static Model serializeToModel(ModuleStructureAnnotation object) {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("rmAnnotation", ModuleStructureAnnotationModel.namespace);

		Resource annotationResource = null;
		if(object.getUri() != null){
			annotationResource = model.createResource(object.getUri());
		}
		else{
			annotationResource = model.createResource(ModuleStructureAnnotationModel.placeholderUri);
		}
		annotationResource.addProperty(RDF.type,
				ModuleStructureAnnotationModel.MSA_resource);
		
		annotationResource.addProperty(ModuleStructureAnnotationModel.moduleVersionStructure_Property, 
				model.createResource(object.getModuleVersionUri()));

		List<String> p = object.getPreviousVersionUris();
		for (String uri : p) {
			annotationResource
					.addProperty(
							ModuleStructureAnnotationModel.previousVersion_Property,
							model.createResource(uri));
		}
		List<String> b = object.getBindingConceptUris();
		for (String uri : b) {
			annotationResource
					.addProperty(
							ModuleStructureAnnotationModel.bindingConcept_Property,
							model.createResource(uri));
		}
		return model;

	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("{ Annotation:")
		 .append("\n    uri:              ")
		 .append(uri)
		 .append("\n    moduleVersionUri: ")
		 .append(moduleVersionUri)
		 .append("\n    previousVersionUris: ");
		// Each URI is followed by a comma and space, including the last one.
		for (String uri : previousVersionUris){
			s.append(uri).append(", ");
		}
		s.append("\n    bindingConceptUris: ");
		for (String uri : bindingConceptUris){
			s.append(uri).append(", ");
		}
		s.append("\n}");
		return s.toString();
	}
}
