package com.ibm.rdm.fronting.server.common.types;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;

/**
 * Base of the type system resources (object types, attribute definitions, attribute types, list
 * items) built in code and written as RDF: the audit values they share.
 */
public abstract class BaseType {

	/**
	 * Audit values held as strings. There are no setters here, so subclasses assign these fields
	 * directly.
	 */
	protected String creator;
	protected String created;
	protected String contributor;
	protected String modified;

	/**
	 * Writes the audit values that are set; the server fills in the ones left out.
	 */
	protected void addAuditProperties(Resource resource) {
		// A null value and an empty string are both left out.
		if (creator != null && creator.length() > 0)
			resource.addProperty(DC.creator, creator);
		if (created != null && created.length() > 0)
			resource.addProperty(DCTerms.created, created);
		if (contributor != null && contributor.length() > 0)
			resource.addProperty(DC.contributor, contributor);
		if (modified != null && modified.length() > 0)
			resource.addProperty(DCTerms.modified, modified);
	}
}
