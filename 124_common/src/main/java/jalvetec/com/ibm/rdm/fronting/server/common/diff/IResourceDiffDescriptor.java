/*
 * Read-only view of one resource diff: both models, the resource's identity, and its changes
 * filtered by change interface type.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.diff;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.List;

public interface IResourceDiffDescriptor {

	Model getOriginalResource();
	
	Model getUpdatedResource();
	
	String getResourceUri();
	
	String getResourceTitle();
	
	String getResourceTypeUri();
	
	<T extends IRDFChange> List<T> getChanges(Class<T> changeType);
}
