/*
 * Defines the RDF vocabulary, under the prefix delta, for recording what migration did to a
 * resource: moves, deletions, alterations, URI transformations, mappings or enum values that could
 * not be found, and similar outcomes. All state is static. A shared Jena model is built first, and
 * then each Property constant is created from it in declaration order. An identity-keyed table
 * lets getPropertyForRoot map one property to a related property.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.util.IdentityHashMap;
import java.util.Map;

public class ResourceDelta {
	
	public static final String PREFIX = "delta";
	/**
	 * Gives URIs such as the RRM base URL followed by resource-delta/movedFrom, which keeps these
	 * terms separate from the migration progress namespace.
	 */
	public static final String NAMESPACE = XmlNamespaces.RRMBase.getURL() + "resource-delta" + "/";//$NON-NLS-1$
	
	/**
	 * Declared ahead of the Property fields because static fields initialise from top to bottom,
	 * and each createProperty call below needs this model to be non-null already.
	 */
	protected static Model m_model = initialiseModel();
	
	/**
	 * Keys are matched by reference, not by URI: only the exact Property instance stored as a key
	 * finds its value, so a Property with the same URI built from another model gets null.
	 */
	private static Map<Property, Property> propertiesForRoot = new IdentityHashMap<Property, Property>();
	
	public static final Property unparseableDate = m_model.createProperty(NAMESPACE, "unparseableDate"); //$NON-NLS-1$
	public static final Property termDefinedInOtherProject = m_model.createProperty(NAMESPACE, "termDefinedInOtherProject"); //$NON-NLS-1$
	public static final Property noMatchingBinaryContent = m_model.createProperty(NAMESPACE, "noMatchingBinaryContent"); //$NON-NLS-1$
	public static final Property owningContext = m_model.createProperty(NAMESPACE, "owningContext"); //$NON-NLS-1$
	public static final Property isCurrent = m_model.createProperty(NAMESPACE, "isCurrent"); //$NON-NLS-1$
	public static final Property isArchived = m_model.createProperty(NAMESPACE, "isArchived"); //$NON-NLS-1$
	public static final Property removedFrom = m_model.createProperty(NAMESPACE, "removedFrom"); //$NON-NLS-1$
	public static final Property attributeGroupMappingNotFound = m_model.createProperty(NAMESPACE, "attributeGroupMappingNotFound"); //$NON-NLS-1$
	public static final Property attributeMappingNotFound = m_model.createProperty(NAMESPACE, "attributeMappingNotFound"); //$NON-NLS-1$
	public static final Property enumValueNotFound = m_model.createProperty(NAMESPACE, "enumValueNotFound"); //$NON-NLS-1$
	public static final Property addedTo = m_model.createProperty(NAMESPACE, "addedTo"); //$NON-NLS-1$
	public static final Property defaultAttributeMappingAdded = m_model.createProperty(NAMESPACE, "defaultAttributeMappingAdded"); //$NON-NLS-1$
	public static final Property resourceMoved = m_model.createProperty(NAMESPACE, "resourceMoved"); //$NON-NLS-1$
	public static final Property movedFrom = m_model.createProperty(NAMESPACE, "movedFrom"); //$NON-NLS-1$
	public static final Property movedTo = m_model.createProperty(NAMESPACE, "movedTo"); //$NON-NLS-1$
	public static final Property attributeValueIncorrectType = m_model.createProperty(NAMESPACE, "attributeValueIncorrectType"); //$NON-NLS-1$
	public static final Property resourceDeleted = m_model.createProperty(NAMESPACE, "resourceDeleted"); //$NON-NLS-1$
	public static final Property resourceAltered = m_model.createProperty(NAMESPACE, "resourceAltered"); //$NON-NLS-1$
	public static final Property uriTransformed = m_model.createProperty(NAMESPACE, "uriTransformed"); //$NON-NLS-1$
	public static final Property resourceArtifactLinkAdded = m_model.createProperty(NAMESPACE, "resourceArtifactLinkAdded"); //$NON-NLS-1$
	public static final Property resourceLastResortTransformerUsed = m_model.createProperty(NAMESPACE, "resourceLastResortTransformerUsed"); //$NON-NLS-1$
	public static final Property resourceXhtmlTransformationFailed = m_model.createProperty(NAMESPACE, "resourceXhtmlTransformationFailed"); //$NON-NLS-1$
	public static final Property resourceLatestBinaryVersionUsed = m_model.createProperty(NAMESPACE, "resourceLatestBinaryVersionUsed"); //$NON-NLS-1$

	/**
	 * Initialises a model for the Resource Delta vocabulary.
	 * 
	 */
	public static Model initialiseModel() {
		// Each call yields a new, empty model with the delta prefix registered, so serialised
		// output can show names such as delta:movedTo.
		Model model = ModelFactory.createDefaultModel();
		PrefixMapping migrationMapping = model.setNsPrefix(PREFIX, NAMESPACE);
		model.setNsPrefixes(migrationMapping);
		return model;
	}
	
	/**
	 * Returns null when the given property has no entry; null input is also allowed, since
	 * IdentityHashMap accepts null as a key.
	 */
	public static Property getPropertyForRoot(Property property) {
		return propertiesForRoot.get(property);
	}

}
