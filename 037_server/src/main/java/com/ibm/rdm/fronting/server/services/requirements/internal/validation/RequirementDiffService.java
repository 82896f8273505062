package com.ibm.rdm.fronting.server.services.requirements.internal.validation;

import com.hp.hpl.jena.datatypes.DatatypeFormatException;
import com.hp.hpl.jena.datatypes.RDFDatatype;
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
import com.ibm.rdm.fronting.server.common.diff.RDFDataPropertyChange;
import com.ibm.rdm.fronting.server.common.diff.RDFPropertyChange;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Some utilities used to diff the properties between two requirement
 * statements.
 */
public class RequirementDiffService implements IResourceDiffService {

	/**
	 * Constructor
	 */
	public RequirementDiffService() {
	}

	/**
	 * The resource URI comes from the 'to' model and may be null if no subject has rdf:type. A
	 * null fromModel means creation, and then every attribute is reported. getTypeFromModel throws
	 * when the 'to' model lacks the artifact type, so a model without it cannot be diffed.
	 */
	public IResourceDiffDescriptor getDiffDescriptor(Model fromModel, Model toModel) {

		String uri = getResourceURI(toModel);

		Resource toResource = toModel.getResource(uri);

		String title = getTitle(toResource);

		Resource typeResource = getTypeFromModel(toModel);
		String resourceTypeUri = null;

		if (typeResource != null) {
			resourceTypeUri = typeResource.getURI();
		}

		Resource fromResource = null;

		if (fromModel != null) {
			// The source and destination resources URI may not be the same, so
			// get the
			// source resource URI from the source resource
			String fromUri = getResourceURI(fromModel);
			// If the source has no typed subject, fall back to the destination URI so there is
			// still a source resource to compare against.
			if (fromUri == null)
				fromUri = uri;
			fromResource = fromModel.getResource(fromUri);
		}

		List<IRDFChange> changes = new ArrayList<IRDFChange>();

		// The attributes appear in both models form a removed/added pair,
		// whereas the rrm properties appear in only the destination.
		// If there IS a source model and the destination resource has not added
		// an attribute then it should not appear in the list of changed
		// attributes
		// (as its value will be null).
		// If there IS NO source model and the destination resource has not
		// added an attribute then it should appear in the list of changed
		// attributes
		// because its value is implicitly "null" in an initial creation.
		boolean getChangesOnly = (fromModel != null);

		changes.addAll(getBaseProperties(typeResource, fromResource, toResource, getChangesOnly));

		return new RequirementDiffDescriptor(fromModel, toModel, title, uri,resourceTypeUri, changes);
	}

	/**
	 * Takes the first subject that has rdf:type. If several subjects are typed, which one comes
	 * first depends on the model's iteration order. Returns null when none is typed.
	 */
	public static String getResourceURI(Model model) {
		ResIterator resources = model.listSubjectsWithProperty(RDF.type);

		if(resources.hasNext()){
			Resource resource = resources.nextResource();
			return resource.getURI();
		}
		else{
			return null;
		}
	}

	public IResourceDiffDescriptor getCreationDescriptor(Model toModel) {
		return getDiffDescriptor(null, toModel);
	}

	private static final String NO_ATTR_DEF = "NO_ATTR_DEF";

	/**
	 * Always returns the same constant resource when it is present in the model; the model's own
	 * type statements are not read.
	 */
	private Resource getTypeFromModel(Model model) {

		if (model.containsResource(RRMRequirements.artifactType)) {
			return RRMRequirements.artifactType;
		}
		String msg = NLS.bind(ServerMessages.RequirementDiffService_0, RRMRequirements.artifactType.toString());
		throw new IllegalArgumentException(msg);

	}

	/**
	 * 
	 * @param typeResource
	 *            The resource with the requirement type properties.
	 * @param sourceResource
	 *            The source resource.
	 * @param destinationResource
	 *            The destination resource.
	 * @param getChangesOnly
	 *            Is this for an update or is it creating a new resource. This
	 *            boolean indicates that only attributes with actual changes
	 *            should be returned.
	 * @return A list of changes to the base Model.
	 */
	private List<IRDFChange> getBaseProperties(Resource typeResource, Resource sourceResource, Resource destinationResource, boolean getChangesOnly) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();

		// The order here fixes the order of changes in the descriptor: type, content type,
		// attributes, then wrapped-resource revision URI and MIME type.
		changes.addAll(getPropertyChanges(RRMRequirements.ofType, sourceResource, destinationResource));
		changes.addAll(getPropertyChanges(RRMRequirements.rrcContentType, sourceResource, destinationResource));
		changes.addAll(getAttributeChanges(RRMRequirements.hasAttrVal,sourceResource, destinationResource, getChangesOnly));
		changes.addAll(getWrappedResourceChanges(RRMWrapperResource.wrappedResourceRevisionURI, sourceResource, destinationResource));
		changes.addAll(getWrappedResourceChanges(RRMWrapperResource.wrappedResourceMimeType, sourceResource, destinationResource));
		return changes;
	}
	
	/**
	 * Reads RDF.value and ignores its property argument. The datatype is taken before the value is
	 * parsed, so a malformed literal still keeps its declared type while its raw lexical string is
	 * used as the value. It fails if any RDF.value object is not a literal.
	 */
	private Collection<? extends IRDFChange> getPropertyChangesWithDataType(Property value, Resource destinationResource) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();			
		StmtIterator toStmts = destinationResource.listProperties(RDF.value);
		while(toStmts.hasNext()) {
			Statement toStmt = toStmts.nextStatement(); 
			RDFDatatype datatype = toStmt.getLiteral().getDatatype();
			Object to = toStmt.getObject();
			try {
				to = toStmt.getLiteral().getValue();
			} catch (DatatypeFormatException e) {
				to =  toStmt.getLiteral().getString();
			}
			changes.add(new RDFDataPropertyChange( destinationResource.getURI(), RDF.value.getURI(), datatype, null, to));					
		} 
		
		return changes;
	}

	/**
	 * 
	 * @param property
	 * @param sourceResource
	 * @param destinationResource
	 * @return The changes of the property between the source resource and
	 *         destination resource, as RDFPropertyChange instances.
	 */
	private List<IRDFChange> getPropertyChanges(Property property, Resource sourceResource, Resource destinationResource) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		String to = null;
		String from = null;
		StmtIterator toStmts = destinationResource.listProperties(property);
		if (toStmts.hasNext()) {

			// loop over all statements in the destination 
			while (toStmts.hasNext()) {
				Statement toStmt = toStmts.nextStatement();
				// Objects are compared through toString, so a literal and a resource with the same
				// text count as equal.
				to = toStmt.getObject().toString();
				from = null;

				if (sourceResource != null) {
					// An old value is used only when the source has exactly one statement for the
					// predicate. With zero or several, 'from' stays null and the destination value
					// is always reported as a change.
					List<Statement> fromStmts = sourceResource.listProperties(toStmt.getPredicate()).toList();
					if (fromStmts.size() == 1) {
						Statement fromStmt = fromStmts.get(0);
						from = fromStmt.getObject().toString();
					}
				}
				// toString never returns null here, so this branch is always taken and the 'else'
				// below is never reached.
				if (to != null) {
					if (from == null || !from.equals(to)) {
						changes.add(new RDFPropertyChange(destinationResource.getURI(), property.getURI(), from, to));
					}
				} else if (from != null) {
					changes.add(new RDFPropertyChange(destinationResource.getURI(), property.getURI(), from, to));
				}
			}
		} else if (sourceResource != null) {
			//no destination statements but we have a source
			StmtIterator fromStmts = sourceResource.listProperties(property);
			if (fromStmts.hasNext()) {
				Statement fromStmt = fromStmts.nextStatement();
				from = fromStmt.getObject().toString();
				changes.add(new RDFPropertyChange(destinationResource.getURI(), property.getURI(), from, null));
			}
		}
		return changes;
	}
	
	/**
	 * This mirrors getPropertyChanges, but produces wrapper-resource changes so that validators
	 * can select them by type.
	 */
	private List<IRDFChange> getWrappedResourceChanges(Property property, Resource sourceResource, Resource destinationResource) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		String to = null;
		String from = null;
		StmtIterator toStmts = destinationResource.listProperties(property);
		if (toStmts.hasNext()) {

			// loop over all statements in the destination 
			while (toStmts.hasNext()) {
				Statement toStmt = toStmts.nextStatement();
				to = toStmt.getObject().toString();
				from = null;

				if (sourceResource != null) {
					List<Statement> fromStmts = sourceResource.listProperties(toStmt.getPredicate()).toList();
					if (fromStmts.size() == 1) {
						Statement fromStmt = fromStmts.get(0);
						from = fromStmt.getObject().toString();
					}
				}
				if (to != null) {
					if (from == null || !from.equals(to)) {
						changes.add(new WrapperResourcePropertyChange(destinationResource.getURI(), property.getURI(), from, to));
					}
				} else if (from != null) {
					changes.add(new WrapperResourcePropertyChange(destinationResource.getURI(), property.getURI(), from, to));
				}
			}
		} else if (sourceResource != null) {
			//no destination statements but we have a source
			StmtIterator fromStmts = sourceResource.listProperties(property);
			if (fromStmts.hasNext()) {
				Statement fromStmt = fromStmts.nextStatement();
				from = fromStmt.getObject().toString();
				changes.add(new WrapperResourcePropertyChange(destinationResource.getURI(), property.getURI(), from, null));
			}
		}
		return changes;
	}
	
	
	
	private boolean isEmpty( List<?> fromValues){
		if(fromValues == null || fromValues.isEmpty()){
			return true;
		}
		return false;
	}
	
	/**
	 * A null list counts as size 0, so a null list and an empty list never differ.
	 */
	private boolean sizeDiffers( List<?> fromValues, List<?>toValues){
		int fromLength = 0;
		if(fromValues != null){
			fromLength = fromValues.size();
		}
		int toLength = 0;
		if(toValues != null){
			toLength = toValues.size();
		}
		if(fromLength != toLength){
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param property
	 * @param sourceResource
	 * @param destinationResource
	 * @param getChangesOnly
	 *            Whether only attributes with actual changes should be returned.
	 * @return A list of attribute related changes.
	 */
	private List<IRDFChange> getAttributeChanges(Property property, Resource sourceResource, Resource destinationResource, boolean getChangesOnly) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();

		// Pick up attributes using the API
		StmtIterator attributeStatements = destinationResource.listProperties(property);
		// The map is keyed by attribute definition URL. Attributes without a definition are
		// grouped under a placeholder key.
		HashMap<String, List<Statement>> toStatements = getUniqueAttributes(attributeStatements);

		HashMap<String, List<Statement>> fromStatements = null;

		if (sourceResource != null) {
			// make the source

			StmtIterator fromRequirementAttributeStatements = sourceResource.listProperties(RRMRequirements.hasAttrVal);
			fromStatements = getUniqueAttributes(fromRequirementAttributeStatements);

		}
		// go through and make changes
		String attrDefURL;
		for (Iterator<String> iterator = toStatements.keySet().iterator(); iterator.hasNext();) {
			attrDefURL = iterator.next();

			List<Statement> toValues = toStatements.get(attrDefURL);
			// Definition-less attributes are reported with a null property URI and are never
			// matched against the source, so when diffing they count as new whenever they have
			// values.
			if (attrDefURL.equals(NO_ATTR_DEF)) {
				attrDefURL = null;
			}

			List<Statement> fromValues = null;

			// The source statements are always read from hasAttrVal rather than from the property
			// parameter; that only agrees with the destination side while callers pass hasAttrVal.
			if (sourceResource != null && attrDefURL != null) {
				fromValues = fromStatements.get(attrDefURL);
			}
			if (getChangesOnly) {
				boolean changed = false;
				if (sizeDiffers(fromValues,toValues)) {
					// The length of the from values and the to values are
					// different
					changed = true;
				} else if (!isEmpty(fromValues) && !isEmpty(toValues)) {
					// we have to have values on both to and from
					if (fromValues.size() == 1 && toValues.size() == 1) {
						//there is only one attribute value for each, check equality properly
						//handling that either or both objects might be null
						Statement fromValue = fromValues.get(0);
						Statement toValue = toValues.get(0);
						if(fromValue.getObject() == null && toValue.getObject() != null){
							changed = true;
						}
						if(fromValue.getObject() != null && toValue.getObject() == null){
							changed = true;
						}
						if(fromValue.getObject() != null && toValue.getObject() != null && !fromValue.getObject().equals(toValue.getObject())){
							changed = true;
						}
					} else {
						//Attribute value is multi-valued, compare the statement objects
						for (Statement fromVal : fromValues) {
							if(fromVal.getObject() != null){
								//from has a non null value, check it against 'to'
								boolean foundMatch = false;
								for (Statement toVal : toValues) {
									if (fromVal.getObject().equals(toVal.getObject())) {
										foundMatch = true;
									} 
								}
								if (!foundMatch) {
									changed = true;
									break;
								}
							}
						}
					}
				}

				if (changed) {
					changes.add(new RequirementAttributePropertyChange(destinationResource.getURI(), attrDefURL, fromValues, toValues));
				}
			}// ends if (getChangesOnly)
			else {
				changes.add(new RequirementAttributePropertyChange(destinationResource.getURI(), attrDefURL, fromValues, toValues));
			}
		} // ends for

		// This second pass reports definitions that existed in the source but are absent from
		// the destination. Definitions present in both maps were already judged by the first loop.
		if (getChangesOnly && sourceResource != null) {
			// here, all matching attribute defs will already have a change
			// recorded
			// but we may have empty values but still with attribute defs that
			// match in the 'from' list. We want to return these
			for (Iterator<String> iterator = fromStatements.keySet().iterator(); iterator.hasNext();) {
				attrDefURL = iterator.next();
				List<Statement> fromValues = fromStatements.get(attrDefURL);
				if (attrDefURL.equals(NO_ATTR_DEF)) {
					attrDefURL = null;
				}
				if (destinationResource != null && attrDefURL != null) {
					if (!toStatements.containsKey(attrDefURL)) {
						// absent from the destination, so there are no to values
						changes.add(new RequirementAttributePropertyChange(destinationResource.getURI(), attrDefURL, fromValues, null));
					}
				}
			}
		}

		return changes;
	}

	/**
	 * 
	 * @param attributeStatements
	 *            A list of RRMRequirement attribute statements.
	 * @return A hashmap with a attribute definition key and a list of
	 *         statements. Each key is unique in the return map.
	 */
	private HashMap<String, List<Statement>> getUniqueAttributes(StmtIterator attributeStatements) {
		HashMap<String, List<Statement>> statements = new HashMap<String, List<Statement>>();

		Statement stmt;
		while (attributeStatements.hasNext()) {

			stmt = attributeStatements.nextStatement();

			String attrDefURL = null;
			// Get the attribute definition for the statement, if it exists
			if (stmt.getResource().hasProperty(RRMRequirements.hasAttrDef)) {
				// If there are several definitions, only the one Jena returns first is used.
				Statement attrDefProperty = stmt.getProperty(RRMRequirements.hasAttrDef);
				attrDefURL = attrDefProperty.getObject().toString();
			}

			// Get the attribute value for the statement, if it exists
			Statement attrDefValue = null;
			if (stmt.getResource().hasProperty(RDF.value)) {
				attrDefValue = stmt.getProperty(RDF.value);
			}

			if (attrDefURL == null) {
				// attribute with no definition
				attrDefURL = NO_ATTR_DEF;
			}

			List<Statement> values = statements.get(attrDefURL);
			if (values == null) {
				values = new ArrayList<Statement>();
			}

			// There may not be a value, in which case it is a new attribute,
			// but with no value so it is still added to the list,
			// its just that no value will be added to the list
			if (attrDefValue != null) {
				values.add(attrDefValue);
			}

			statements.put(attrDefURL, values);

		}

		return statements;
	}

	private String getTitle(Resource resource) {
		Statement titleTriple = resource.getProperty(RRMType.title);
		// The title is the first title statement's object as a string, or null if there is none.
		return titleTriple != null ? titleTriple.getObject().toString() : null;
	}
	
}
