/*
 * Builds change descriptors for a link resource by reading the first resource typed as
 * RRS30.linkClass in each RDF model. For a new link, every subject, object, predicate and
 * hasAttrVal statement becomes an Added change. For an update, the first value of subject, object
 * and predicate on each side is compared as a string. Each comparison yields a value change, a
 * deletion, an addition or nothing. When the updated model holds no link resource, a placeholder
 * descriptor is returned with no changes and a not-a-link message in place of its URI, title and
 * type.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal.change;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.diff.BasicDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.diff.RDFPropertyChange;
import com.ibm.rdm.fronting.server.common.diff.RDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.rrs.links.LinkService20Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class LinkDiffService implements IResourceDiffService {

	public IResourceDiffDescriptor getCreationDescriptor(Model toModel) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();

		ResIterator linksResources = toModel.listResourcesWithProperty(RDF.type, RRS30.linkClass);
		// With no link-typed resource there is nothing to describe, so the placeholder descriptor
		// wraps the model instead of returning null.
		if (!linksResources.hasNext()){
			return new InvalidResourceDiffDescriptor(toModel);
		}
		// Only the first link resource from the iterator is used and any others are ignored; its
		// URI fills both the resource URI and title slots of the descriptor.
		Resource linkResource = linksResources.nextResource();
		String resourceUrl = linkResource.getURI();
		this.collectAddedPropertiesOfType(RDF.subject, linkResource, changes);
		this.collectAddedPropertiesOfType(RDF.object, linkResource, changes);
		this.collectAddedPropertiesOfType(RDF.predicate, linkResource, changes);
		this.collectAddedPropertiesOfType(RRS30.hasAttrVal, linkResource, changes);
		// The original model is null because a creation has no prior state.
		return new BasicDiffDescriptor(null, toModel, resourceUrl, resourceUrl, RRS30.linkClass.getURI(), changes);

	}

	public IResourceDiffDescriptor getDiffDescriptor(Model fromModel, Model toModel) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();

		ResIterator originalLinksResources = fromModel.listResourcesWithProperty(RDF.type, RRS30.linkClass);
		ResIterator updatedLinksResources = toModel.listResourcesWithProperty(RDF.type, RRS30.linkClass);
		if (!updatedLinksResources.hasNext()){
			return new InvalidResourceDiffDescriptor(toModel);
		}

		Resource fromLinkResource = originalLinksResources.nextResource();
		Resource toLinkResource = updatedLinksResources.nextResource();

		// Only subject, object and predicate are compared here; hasAttrVal statements are reported
		// on creation but not diffed on update.
		this.collectChangesToPropertiesOfType(RDF.subject, fromLinkResource, toLinkResource, changes);
		this.collectChangesToPropertiesOfType(RDF.object, fromLinkResource, toLinkResource, changes);
		this.collectChangesToPropertiesOfType(RDF.predicate, fromLinkResource, toLinkResource, changes);

		return new BasicDiffDescriptor(fromModel, toModel, toLinkResource.getURI(), toLinkResource.getURI(), RRS30.linkClass.getURI(), changes);
	}

	/**
	 * Reduces each side to the string form of its first value for prop. Both present and different
	 * gives a value change, for example subject "a" to "b" gives RDFPropertyChange(url, subject,
	 * "a", "b"). Present only before gives Deleted, present only after gives Added, and equal or
	 * both absent adds nothing.
	 */
	private void collectChangesToPropertiesOfType(Property prop, Resource fromLinkResource, Resource toLinkResource, List<IRDFChange> changes) {
		String resourceUrl = toLinkResource.getURI();
		Statement fromPropertyStmt = null, toPropertyStmt = null;

		// For a multi-valued property only the first statement the iterator yields is compared, so
		// the result depends on iteration order.
		if (fromLinkResource.hasProperty(prop)){
			StmtIterator fromPropertyStmts = fromLinkResource.listProperties(prop);
			if (fromPropertyStmts.hasNext()){
				fromPropertyStmt = fromPropertyStmts.nextStatement();
			}
		}
		if (toLinkResource.hasProperty(prop)){
			StmtIterator toPropertyStmts = toLinkResource.listProperties(prop);
			if (toPropertyStmts.hasNext()){
				toPropertyStmt = toPropertyStmts.nextStatement();
			}
		}
		String fromValue = fromPropertyStmt != null ? fromPropertyStmt.getObject().toString() : null;
		String toValue = toPropertyStmt != null ? toPropertyStmt.getObject().toString() : null;

		// Values are compared by toString, so two nodes with the same string form count as
		// unchanged.
		if (fromValue != null && toValue != null && !fromValue.equals(toValue)){
			changes.add(new RDFPropertyChange(resourceUrl, prop.getURI(), fromValue, toValue));
		}
		if (fromValue != null && toValue == null){
			// The structural change carries the updated link resource even for a deletion, since
			// the removed value no longer exists there.
			changes.add(new RDFStructuralChange(resourceUrl, prop.getURI(), RDFStructureChangeType.Deleted, toLinkResource));
		}
		if (fromValue == null && toValue != null){
			changes.add(new RDFStructuralChange(resourceUrl, prop.getURI(), RDFStructureChangeType.Added, toLinkResource));
		}
	}

	/**
	 * Unlike the update path, every statement is turned into a change, so a property with three
	 * values yields three Added entries.
	 */
	private void collectAddedPropertiesOfType(Property prop, Resource linkResource, List<IRDFChange> changes) {

		StmtIterator propertyStmts = linkResource.listProperties(prop);
		IRDFStructuralChange change;
		while(propertyStmts.hasNext()){
			change = buildChangeForAddedProperty(propertyStmts.nextStatement());
			changes.add(change);
		}
	}

	private IRDFStructuralChange buildChangeForAddedProperty(Statement propertyStmt) {
		// Built from the statement's subject URI, predicate URI and object node.
		return new RDFStructuralChange(propertyStmt.getSubject().getURI(), propertyStmt.getPredicate().getURI(), RDFStructureChangeType.Added, propertyStmt.getObject());
	}

	private class InvalidResourceDiffDescriptor implements IResourceDiffDescriptor {
		/**
		 * The localized message is bound with no arguments and is shared by the title, type URI
		 * and resource URI getters.
		 */
		private final String invalidString =  NLS.bind(LinkService20Messages.Resource_Not_A_Link, null);
		private Model invalidResourceModel;

		InvalidResourceDiffDescriptor(Model model){
			invalidResourceModel = model;
		}

		/**
		 * Returns a new empty list for any requested change type.
		 */
		public <T extends IRDFChange> List<T> getChanges(Class<T> changeType) {
			return new ArrayList<T>();
		}

		/**
		 * No original model exists for a model that is not a link.
		 */
		public Model getOriginalResource() {
			return null;
		}

		public String getResourceTitle() {
			return invalidString;
		}

		public String getResourceTypeUri() {
			return invalidString;
		}

		public String getResourceUri() {
			return invalidString;
		}

		/**
		 * Returns the model passed to the constructor unchanged.
		 */
		public Model getUpdatedResource() {
			return invalidResourceModel;
		}

	}
}
