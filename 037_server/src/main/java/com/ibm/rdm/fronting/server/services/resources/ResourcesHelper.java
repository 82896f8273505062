/*
 * Prunes Jena RDF models so they keep only attributes that the project type system can resolve.
 * For an artifact, it first gathers the attribute URIs offered by the object types its resources
 * name through ofType. It then drops the hasAttrDef and RDF.value statements of each attribute
 * node that fails the checks. Object type models get the same lookup checks on their hasAttribute
 * links. Both methods queue statements and remove them in one call after iterating.
 */
package com.ibm.rdm.fronting.server.services.resources;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import java.util.ArrayList;
import java.util.List;

public class ResourcesHelper implements IResourcesHelper{

	public void removeAttributeDefinitionsNotDefinedByObjectType(IInternalHttpServiceExecutionContext httpContext,
			IProjectTypeSystem projectTypeSystem, Model artifactModel) throws Exception {		
		final ResIterator resIterator = artifactModel.listResourcesWithProperty(RRMType.ofType);
		// An artifact model with no ofType statement is rejected with an IllegalStateException
		// instead of having every attribute stripped.
		if (!resIterator.hasNext()) {
			throw new IllegalStateException();
		}
		// Collect the set of all hasAttribute definitions of all objectTypes the Artifact is instance of
		final List<String> hasAtrributeUrls = new ArrayList<String>();
		while (resIterator.hasNext()) {
			final Resource resource = resIterator.nextResource();
			final Statement ofTypeStatement = resource.getProperty(RRMType.ofType);
			final String objectTypeUrl = ofTypeStatement.getObject().asResource().getURI();
			final Resource objectTypeResource = projectTypeSystem.getTypeResource(objectTypeUrl, httpContext);
			// An object type the type system cannot find adds no URIs, so attributes that only it
			// would have allowed are removed below.
			if (objectTypeResource == null) {
				continue;
			}
			// Add all hasAtrribute Urls the objectTye resource defines
			for (Property hasAttributeProperty : RRMType.HAS_ATTRIBUTE_PROPERTIES) {
				final StmtIterator stmtIterator = objectTypeResource.listProperties(hasAttributeProperty);
				while (stmtIterator.hasNext()) {
					final Statement hasAttributeStatement = stmtIterator.next();
					// Literal objects have no URI and are skipped, since only a resource object
					// can name an attribute definition.
					if (!hasAttributeStatement.getObject().isResource()) {
						continue;
					}
					// The same URI can be added more than once when several object types share an
					// attribute; contains below needs only one match.
					hasAtrributeUrls.add(hasAttributeStatement.getObject().asResource().getURI());
				}
			}
		}
		// remove all attributeDefinitions whose attributeDefinitions is not included in the set of all hasAttribute definitions
		final ResIterator hasAttrDefIterator = artifactModel.listResourcesWithProperty(RRMType.hasAttrDef);
		List<Statement> statementsToRemove = new ArrayList<Statement>();
		while (hasAttrDefIterator.hasNext()) {
			final Resource resource = hasAttrDefIterator.nextResource();
			final Statement hasAttrDefStatement = resource.getProperty(RRMType.hasAttrDef);
			final String attributeDefinitionUrl = hasAttrDefStatement.getObject().asResource().getURI();	
			// Example: if the object types offer URIs A and B and a node's hasAttrDef points to C,
			// that node's hasAttrDef and RDF.value statements are queued for removal.
			if (!hasAtrributeUrls.contains(attributeDefinitionUrl)) {
				statementsToRemove.add(hasAttrDefStatement);
				statementsToRemove.add(resource.getProperty(RDF.value));
			}
			// Even an offered definition must still resolve in the type system, and so must its
			// range type; failing either check queues the same two statements.
			Resource attributeDefinitionResource = projectTypeSystem.getTypeResource(attributeDefinitionUrl, httpContext);
			if (attributeDefinitionResource == null) {
				statementsToRemove.add(hasAttrDefStatement);
				statementsToRemove.add(resource.getProperty(RDF.value));
				continue;
			} else {
				// Jena's getProperty returns null when no range statement exists, so every
				// resolvable definition is expected to carry a range whose object is a resource.
				final Statement rangeStatement = attributeDefinitionResource.getProperty(RRMType.range);
				final String rangeResourceUrl = rangeStatement.getObject().asResource().getURI();
				final Resource rangeResource = projectTypeSystem.getTypeResource(rangeResourceUrl, httpContext);
				if (rangeResource == null) {
					statementsToRemove.add(hasAttrDefStatement);
					statementsToRemove.add(resource.getProperty(RDF.value));
				}
			}
		}
		// Removal waits until iteration ends because changing a Jena model while its iterators are
		// open raises a ConcurrentModificationException.
		artifactModel.remove(statementsToRemove);
	}

	public void removeNonExistentAttributeDefinitions(
			IInternalHttpServiceExecutionContext httpContext,
			IProjectTypeSystem projectTypeSystem, Model objectTypeModel) throws Exception {
		// Remove all hasAttribute properties where the hasAttribute object has no real existent attributeDefinition
		final ResIterator resIterator = objectTypeModel.listResourcesWithProperty(RRMType.hasAttribute);
		// A model with no hasAttribute statement is left unchanged.
		if (!resIterator.hasNext()) {
			return;
		}
		List<Statement> statementsToRemove = new ArrayList<Statement>();
		// Only the first subject returned that carries hasAttribute has its hasAttribute
		// statements checked.
		final StmtIterator stmtIterator = resIterator.nextResource().listProperties(RRMType.hasAttribute);
		while(stmtIterator.hasNext()) {
			final Statement statement = stmtIterator.nextStatement();
			final String attributeDefinitionUrl = statement.getObject().asResource().getURI();
			final Resource attributeDefinitionResource = projectTypeSystem.getTypeResource(attributeDefinitionUrl, httpContext);
			// A link is queued if its definition or that definition's range type cannot be looked
			// up; every other link stays.
			if (attributeDefinitionResource == null) {
				statementsToRemove.add(statement);
			} else {
				final Statement rangeStatement = attributeDefinitionResource.getProperty(RRMType.range);
				final String rangeResourceUrl = rangeStatement.getObject().asResource().getURI();
				final Resource rangeResource = projectTypeSystem.getTypeResource(rangeResourceUrl, httpContext);
				if (rangeResource == null) {
					statementsToRemove.add(statement);
				}
			}
		}
		// The removal is batched for the same reason as in the artifact case: the statement
		// iterator must finish before the model changes.
		objectTypeModel.remove(statementsToRemove);
	}
}
