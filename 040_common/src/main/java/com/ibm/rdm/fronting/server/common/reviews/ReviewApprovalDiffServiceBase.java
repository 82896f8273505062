/*
 * Shared base for the review and approval diff services: subclasses build the diff and creation
 * descriptors, and these helpers locate the resource of a given rdf:type in a model and read its
 * type as a string.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;

import org.eclipse.osgi.util.NLS;

public abstract class ReviewApprovalDiffServiceBase implements IResourceDiffService {

	public static final String NO_TITLE = "No Title";

	public abstract IResourceDiffDescriptor getDiffDescriptor(Model originalDataStoreResourceModel, Model updatedResourceModel);
	public abstract IResourceDiffDescriptor getCreationDescriptor(Model createdResourceModel);

	/**
	 * Returns the rdf:type of the supplied resource as a java string
	 * @param resource 
	 * @return the rdf:type, or null if the resource has none
	 */
	protected String getRdfTypeForResource(Resource resource) {       

		String type = null;
		Statement rdfTypeStmt = resource.getProperty(RDF.type);

		if(rdfTypeStmt != null)
		{
			// Only one rdf:type statement is read; if the resource has several, Jena does not
			// define which is returned.
			type = rdfTypeStmt.getObject().toString();
		}

		return type;
	}

	protected Resource getResourceFromModel(Model model, Resource rdfType) {
		ResIterator resIter = model.listSubjectsWithProperty(RDF.type, rdfType);
		Resource resouce = null;
		// The loop keeps the last subject the iterator yields, so with several resources of this
		// type only one comes back, in no defined order; with none, an IllegalArgumentException
		// carries a localized message naming the type URI.
		while(resIter.hasNext()) {
			resouce = resIter.nextResource();
		}
		if (resouce == null)
		{
			String msg =NLS.bind(CommonMessages.Error_No_Review_Resource_in_Model, new String[] {rdfType.getURI()});
			throw new IllegalArgumentException(msg);
		}

		return resouce;
	}

}
