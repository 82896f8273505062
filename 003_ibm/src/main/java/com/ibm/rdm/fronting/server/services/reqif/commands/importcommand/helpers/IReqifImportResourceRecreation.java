package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;

import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

/**
 * Interface for determining if ReqIF resources and types need to be recreated.
 *
 */
public interface IReqifImportResourceRecreation {

	/**
	 * Should the ReqIF resource with the given name be recreated.
	 * 
	 * @param resourceName
	 *            The name of the resource
	 * @return A flag determining if the ReqIF should be recreated
	 */
	public abstract boolean shouldRecreateReqifResource(String resourceName);

	/**
	 * Should the ReqIF type with the given type name be recreated.
	 * 
	 * @param projectTypeSystem
	 *            type system
	 * @param typeName
	 *            The name of the type
	 * @return A flag determining if the ReqIF should be recreated
	 */
	public abstract boolean shouldRecreateReqifTypeResource(IProjectTypeSystem projectTypeSystem, String typeName);

}
