/*
 * Produces diff descriptors, either by comparing two models or by describing a newly created one.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.diff;

import com.hp.hpl.jena.rdf.model.Model;

public interface IResourceDiffService {

	IResourceDiffDescriptor getDiffDescriptor(Model modelA, Model modelB);
	
	IResourceDiffDescriptor getCreationDescriptor(Model modelA);
}
