/*
 * Base for the Review and Approval diff services, leaving the diff and creation descriptors to
 * subclasses. It gives them shared lookups: the rdf:type of a resource, and the resource of a
 * given type within a model.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;

import org.eclipse.osgi.util.NLS;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;

public abstract class ReviewApprovalDiffServiceBase implements IResourceDiffService {
	
	public static final String NO_TITLE = "No Title"; //$NON-NLS-1$

	@Override
	public  abstract IResourceDiffDescriptor getDiffDescriptor(Model fromModel, Model toModel);
	
	@Override
	public abstract IResourceDiffDescriptor getCreationDescriptor(Model toModel);
	
	/**
	 * Returns null when the resource has no rdf:type; with several types, the one Jena returns
	 * first is used.
	 */
	protected String getRdfTypeForResource(Resource resource) {
		String type = null;
		Statement rdfTypeStmt = resource.getProperty(RDF.type);
		if (rdfTypeStmt != null) {
			type = rdfTypeStmt.getObject().toString();
		}
		return type;
	}
	
	/**
	 * When several subjects carry the type, the last one the iterator yields wins. When none do,
	 * it throws IllegalArgumentException with a localized message naming the type URI.
	 */
	protected Resource getResourceFromModel(Model model, Resource rdfType){
		ResIterator resIter = model.listSubjectsWithProperty(RDF.type, rdfType);
		Resource resouce = null;
		while (resIter.hasNext()) {
			resouce = resIter.nextResource();
		}
		if (resouce == null) {
			String msg = 
				NLS.bind(
						CommonMessages.Error_No_Review_Resource_in_Model, 
						new String[] { rdfType.getURI()});
			throw new IllegalArgumentException(msg);
		}
		return resouce;
	}
}
