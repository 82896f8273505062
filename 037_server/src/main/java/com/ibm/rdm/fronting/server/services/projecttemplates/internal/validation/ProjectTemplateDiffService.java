package com.ibm.rdm.fronting.server.services.projecttemplates.internal.validation;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.diff.RDFPropertyChange;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Service for generating Diff Descriptors that indicate the changes to be applied
 * to a resource
 * 
 */
public class ProjectTemplateDiffService implements IResourceDiffService {

	public IResourceDiffDescriptor getCreationDescriptor(Model toModel) {
		return this.getDiffDescriptor(null, toModel);
	}

	/**
	 * A null fromModel means creation: every property of the new resource is then reported with a
	 * null old value.
	 */
	public IResourceDiffDescriptor getDiffDescriptor(Model fromModel, Model toModel) {

		// Get Type
		Resource projectTemplateResource = this.getProjectTemplateFromModel(toModel);

		// Throws IllegalArgumentException before this point when the model has no project template
		// type resource.
		String projectTemplateUri = projectTemplateResource.getURI();

		// Get the resource of that type
		String uri = this.getResourceURI(toModel, projectTemplateResource);
		Resource toResource = toModel.getResource(uri);

		Resource fromResource = null;
		if (fromModel != null) {
			fromResource = fromModel.getResource(uri);
		}

		List<IRDFChange> changes = new ArrayList<IRDFChange>();

		changes.addAll(this.getBaseProperties(projectTemplateResource, fromResource, toResource));

		return new ProjectTemplateDiffDescriptor(fromModel, toModel, uri, projectTemplateUri, changes);
	}

	private Resource getProjectTemplateFromModel(Model model) {
		if (model.containsResource(RRMProjectTemplates.projectTemplateType)) {
			return RRMProjectTemplates.projectTemplateType;
		}

		String msg = NLS.bind(ServerMessages.No_Type_Resource_In_Model, new String[] { RDF.type.getURI() });
		throw new IllegalArgumentException(msg);
	}

	/**
	 * Only the first subject found is used when several have the type.
	 */
	private String getResourceURI(Model model, Resource typeResource) {
		ResIterator resources = model.listSubjectsWithProperty(RDF.type, typeResource);
		if (resources.hasNext()) {
			Resource resource = resources.nextResource();
			return resource.getURI();
		}
		return null;
	}

	private String getTitle(Resource resource) {
		Statement titleTriple = resource.getProperty(RRMType.title);
		return titleTriple != null ? titleTriple.getObject().toString() : null;
	}

	/**
	 * The first pass reports new or changed values; the second reports properties present before
	 * but gone now, so removals are seen as changes with a null new value.
	 */
	private List<IRDFChange> getBaseProperties(Resource typeResource, Resource fromResource, Resource toResource) {

		List<IRDFChange> changes = new ArrayList<IRDFChange>();

		// A predicate with several values appears once per statement, so its changes may be added
		// more than once.
		List<Statement> allProperties = toResource.listProperties().toList();
		// We need to check for all properties of the to resource regardless of whether it is
		// the type of project resource or not.
		for (Statement stmt : allProperties) {
			Property property = stmt.getPredicate();
			changes.addAll(this.getPropertyChanges(property, fromResource, toResource));
		}

		// We cannot get this information if the from resource is not there
		if (fromResource != null) {
			allProperties = fromResource.listProperties().toList();
			// If there are from properties that have a value but there is a 
			// corresponding to resource that is missing the property altogether, we need to report
			// a valid change.
			for (Statement stmt : allProperties) {
				Property property = stmt.getPredicate();
				changes.addAll(this.getFromPropertyChanges(property, fromResource, toResource));
			}
		}

		return changes;
	}

	private List<IRDFChange> getPropertyChanges(Property property, Resource fromResource, Resource toResource) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();

		StmtIterator toStmts = toResource.listProperties(property);
		while (toStmts.hasNext()) {
			Statement toStmt = toStmts.nextStatement();
			String to = toStmt.getObject().toString();
			String from = null;
			if (fromResource != null) {
				List<Statement> fromStmts = fromResource.listProperties(toStmt.getPredicate()).toList();
				// An old value is taken when the property had exactly one value, or when the new value
				// was already among several; otherwise it stays null and the new value is reported as changed.
				if (fromStmts.size() == 1) {
					Statement fromStmt = fromStmts.get(0);
					from = fromStmt.getObject().toString();
				} else if (fromResource.hasProperty(property, toStmt.getObject())) {
					from = to;
				}
			}
			if (to != null && (from == null || !from.equals(to))) {
				changes.add(new RDFPropertyChange(toResource.getURI(), property.getURI(), from, to));
			}
		}

		return changes;
	}

	private List<IRDFChange> getFromPropertyChanges(Property property, Resource fromResource, Resource toResource) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();

		// Any remaining new value counts, so only a property missing altogether is reported
		// as removed. Every statement listed below has this property as its predicate.
		boolean removed = toResource == null || !toResource.hasProperty(property);
		StmtIterator fromStatements = fromResource.listProperties(property);
		while (fromStatements.hasNext()) {
			Statement fromStatement = fromStatements.nextStatement();
			String from = fromStatement.getObject().toString();
			if (from != null && removed) {
				changes.add(new RDFPropertyChange(toResource.getURI(), property.getURI(), from, null));
			}
		}

		return changes;
	}
}
