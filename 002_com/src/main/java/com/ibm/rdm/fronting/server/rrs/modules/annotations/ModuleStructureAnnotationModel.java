/*
 * Defines the RDF vocabulary for module structure annotations and converts between that vocabulary
 * and its two carriers, ModuleStructureAnnotationParams and ModuleStructureAnnotation. The
 * properties and type resource are created once in the shared static metamodel and then used as
 * predicates and values in freshly created models. fromModel reads an annotation back by matching
 * statement predicates against those same properties, and mergeAnnotations combines two annotation
 * objects. The helpers rewrite URLs between the resources, annotations and modulestructure path
 * forms by plain substring replacement.
 */
package com.ibm.rdm.fronting.server.rrs.modules.annotations;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModuleStructureAnnotationModel {
	public static final String ModuleStructureAnnotation = "ModuleStructureAnnotation";
	public static final String rmAnnotation = "rmAnnotation";
	public static final String moduleStructureVersion = "moduleStructureVersion";
	public static final String previousVersion = "previousVersion";
	public static final String bindingConcept = "bindingConcept";
	public static final String namespace = "http://www.ibm.com/xmlns/modulestructureannotation#";
	public static final String placeholderUri = "https://fake.com/placeholder_uri";

	/**
	 * Only holds the vocabulary nodes below; models built by the generate methods are separate
	 * instances that reuse these properties.
	 */
	public static Model metamodel = ModelFactory.createDefaultModel();

	public static final Property moduleVersionStructure_Property = metamodel
			.createProperty(namespace + moduleStructureVersion);
	public static final Property previousVersion_Property = metamodel
			.createProperty(namespace + previousVersion);
	public static final Property bindingConcept_Property = metamodel
			.createProperty(namespace + bindingConcept);

	public static final Resource MSA_resource = metamodel
			.createResource(namespace + ModuleStructureAnnotation);

	public static final String RESOURCES_PATH = "resources";
	public static final String ANNOTATIONS_PATH = "annotations";
	public static final String MODULESTRUCTURE_PATH = "modulestructure";

	/**
	 * Expects the params to carry a URI and both URI lists; a null list stops the for-each, and
	 * unlike the object variant there is no placeholder subject.
	 */
	public static Model generateModel(ModuleStructureAnnotationParams params) {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("rmAnnotation", namespace);

		Resource annotationResource = model.createResource(params.getURI()
				.toString());
		annotationResource.addProperty(RDF.type, MSA_resource);
		annotationResource.addProperty(moduleVersionStructure_Property,
				model.createResource(params.getModuleStructureVersionUri()));

		List<String> p = params.getPreviousVersionUris();
		for (String uri : p) {
			annotationResource.addProperty(previousVersion_Property,
					model.createResource(uri));
		}
		List<String> b = params.getBindingConceptUris();
		for (String uri : b) {
			annotationResource.addProperty(bindingConcept_Property,
					model.createResource(uri));
		}
		return model;
	}

	public static Model generateModel(ModuleStructureAnnotation object) {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("rmAnnotation", namespace);
		Resource annotationResource = null;
		if(object.getUri() != null){
			annotationResource = model.createResource(object.getUri());
		}
		else{
			annotationResource = model.createResource(placeholderUri);
		}
		annotationResource.addProperty(RDF.type, MSA_resource);
		annotationResource.addProperty(moduleVersionStructure_Property,
				model.createResource(object.getModuleVersionUri()));

		List<String> p = object.getPreviousVersionUris();
		for (String uri : p) {
			annotationResource.addProperty(previousVersion_Property,
					model.createResource(uri));
		}
		List<String> b = object.getBindingConceptUris();
		for (String uri : b) {
			annotationResource.addProperty(bindingConcept_Property,
					model.createResource(uri));
		}
		return model;
	}

	/**
	 * Convert from base level model to ModuleStructureAnnotation object
	 * 
	 * @param annotationModel
	 * @return ModuleStructureAnnotation object read from the model
	 */
	public static ModuleStructureAnnotation fromModel(Model annotationModel) {

		ModuleStructureAnnotation annotation = new ModuleStructureAnnotation();

		// Statements are read in model order with no check on their subject, so every matching
		// statement in the model contributes. More than two previous versions are silently dropped
		// by the setter. The URI is taken from the subject of the module structure version
		// statement and stays null if there is none.
		StmtIterator it = annotationModel.listStatements();
		while (it.hasNext()) {
			Statement st = it.next();
			if (st.getPredicate().equals(previousVersion_Property))
				annotation.setPreviousVersionUri(st.getObject().toString());
			if (st.getPredicate().equals(bindingConcept_Property))
				annotation.setBindingConceptUri(st.getObject().toString());
			if (st.getPredicate().equals(moduleVersionStructure_Property)){
				annotation.setModuleVersionUri(st.getObject().toString());
				annotation.setUri(st.getSubject().toString());
			}
		}
		return annotation;
	}

	/**
	 * Merges two annotations and returns the result as a ModuleStructureAnnotationObject
	 * 
	 * @param annotation1 
	 * @param annotation2
	 * @return ModuleStructureAnnotation that holds information of the state after merge
	 */
	public static ModuleStructureAnnotation mergeAnnotations(ModuleStructureAnnotation annotation1, ModuleStructureAnnotation annotation2){
		// URI and module structure version come from annotation1 only; annotation2 adds just its
		// previous versions and binding concepts.
		ModuleStructureAnnotation result = new ModuleStructureAnnotation();
		result.setUri(annotation1.getUri());
		result.setModuleVersionUri(annotation1.getModuleVersionUri());
		// The set removes duplicates, but its iteration order is unspecified, so when the union
		// has three distinct URIs, for example A,B and B,C, which two survive the two-entry limit
		// depends on hash order.
		Set<String> previousVersionSet = new HashSet<String>();
		previousVersionSet.addAll(annotation1.getPreviousVersionUris());
		previousVersionSet.addAll(annotation2.getPreviousVersionUris());
		for(String uri : previousVersionSet){
			result.setPreviousVersionUri(uri);
		}
		Set<String> bindingConceptSet = new HashSet<String>();
		bindingConceptSet.addAll(annotation1.getBindingConceptUris());
		bindingConceptSet.addAll(annotation2.getBindingConceptUris());
		for(String uri : bindingConceptSet){
			result.setBindingConceptUri(uri);
		}
		return result;	
	}
	
	
	/*
	 * HELPERS
	 */

	/**
	 * Converts a module structure version uri (.../resources/...) to
	 * an annotation uri (.../annotations/...)
	 * @param structureVersionUrl
	 * @return the annotation's URL that corresponds to the passed in ModuleStructureVersion URL
	 */
	public static String getAnnotationUrlFromStructureVersion(
			String structureVersionUrl) {
		// Replaces every occurrence of the word, not just the path segment, so
		// .../rm/resources/MS1 becomes .../rm/annotations/MS1 and any other resources in the URL
		// is rewritten too.
		return structureVersionUrl.replace(RESOURCES_PATH, ANNOTATIONS_PATH);
	}
	
	/**
	 * Converts a module structure API uri (.../modulestructure/...) to
	 * a structureVersionUri (.../resources/...)
	 * @param moduleStructureAPIuri
	 * @return the module structure's URL that corresponds to the passed in ModuleStructureAPI URL
	 */
	public static String getStructureUriFromModuleStructureAPI(
			String moduleStructureAPIuri) {
		// Same substring replacement, turning .../modulestructure/MS1 into .../resources/MS1.
		return moduleStructureAPIuri.replace(MODULESTRUCTURE_PATH, RESOURCES_PATH);
	}

}
