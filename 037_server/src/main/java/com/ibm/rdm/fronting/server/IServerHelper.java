package com.ibm.rdm.fronting.server;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;

public interface IServerHelper {

	/**
	 * Get the storage location from the context
	 * @param context Current execution context
	 * @param projectAreaUUID Project area id  
	 * @return Database location to be used by pures (if project area can be derived from the caller) 
	 */
	public String getStorageLocation(IInternalHttpServiceExecutionContext context, String projectAreaUUID);

	/**
	 * Overload that takes a file name and an id instead of an execution context.
	 */
	public String getStorageLocation(String fileName, String id);
	
	public String getFrontSideLocation(String id);

	public RRCConstants.Service getServiceInfo(String path);

	/**
	 * Called with a project area UUID and an int type. Implementations may throw any exception, so
	 * callers must handle Exception.
	 */
	public void updateModelWithUUID(IInternalHttpServiceExecutionContext context, Model model, String projectAreaUUID, int type) throws Exception;

	public String serializeModelToString(Model serverModel);
	
}
