/*
 * Extends Artifact so that extra RDF statements can be queued before the model is built. Callers
 * add Literal and ResourceProperty pairs through the instance add methods, and each call to
 * getModel writes every queued pair as a statement on one fixed subject of the model the
 * superclass returns. The static helpers do the actual writing and work on any model and resource
 * passed in.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;

import java.util.ArrayList;
import java.util.List;

public class MigrationArtifact extends Artifact {
	
	public static class Literal {
		
		private String propertyUri;
		private String literalContent;

		public Literal(String propertyUri, String literalContent) {
			this.propertyUri = propertyUri;
			this.literalContent = literalContent;
		} 
	}
	
	public static class ResourceProperty {
		
		private String propertyUri;
		private String resourceUri;

		public ResourceProperty(String propertyUri, String resourceUri) {
			this.propertyUri = propertyUri;
			this.resourceUri = resourceUri;
		}
	}

	
	private List<Literal> literals = new ArrayList<Literal>();
	private List<ResourceProperty> resourceProperties = new ArrayList<ResourceProperty>();

	/**
	 * Passing false to createLiteral makes a plain literal, so the content is stored as text and
	 * not parsed as well-formed XML.
	 */
	public static void addLiteral(Model reqModel, Resource reqResource, Literal literal) {
		reqResource.addLiteral(
				reqModel.getProperty(literal.propertyUri), 
				reqModel.createLiteral(literal.literalContent, false));
	}
	/**
	 * The value is created as a resource from its URI, so the statement links to it rather than
	 * holding text.
	 */
	public static void addResourceProperty(Model reqModel, Resource reqResource, ResourceProperty resourceProperty) {
		reqResource.addProperty(
					reqModel.getProperty(resourceProperty.propertyUri),
					reqModel.createResource(resourceProperty.resourceUri));
	}
	
	public void addLiteral(Literal literal) {
		literals.add(literal);
	}
	
	public void addResourceProperty(ResourceProperty resourceProperty) {
		resourceProperties.add(resourceProperty);
	}

	/**
	 * Statements are added on every call, not once. A Jena model holds a set of statements, so
	 * calling again on the same model adds no duplicate triples.
	 */
	@Override
	public Model getModel() {
		Model reqModel = super.getModel();
		Resource reqResource = reqModel.getResource(""); //$NON-NLS-1$
		
		for (Literal literal : literals) {
			addLiteral(reqModel, reqResource, literal);
		}
		
		for (ResourceProperty resourceProperty : resourceProperties) {
			addResourceProperty(reqModel, reqResource, resourceProperty);
		}
		
		return reqModel;
	}
}
