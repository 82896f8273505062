package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;

/** Contains methods to determine if a "broken linked/wrapped resource" 
 * should be recreated.
 *
 */
public class ReqifImportResourceRecreation implements
		IReqifImportResourceRecreation {

	private ReqIfImportCommonData importData;
	private ReqIfImportArtifactsCommand importCommand;
	
	/** Create a new ReqifImportResourceRecreation object with the specified data and command. 
	 * @param theCommand
	 * @param theData
	 */
	public ReqifImportResourceRecreation(ReqIfImportArtifactsCommand theCommand, ReqIfImportCommonData theData)
	{
		importCommand = theCommand;
		importData = theData;
	}
	
	/** Returns true if the type referenced by the reqifID should be recreated. 
	 * @param projectTypeSystem
	 * @param reqifID
	 * @return
	 */
	public boolean shouldRecreateReqifTypeResource(IProjectTypeSystem projectTypeSystem,
			String reqifID)
	{
		// The method answers false on every early exit, so a null ID, an unmapped ID or a type
		// already known to the project is never recreated.
		boolean noRecreate = false;
		if (reqifID == null)
		{
			return noRecreate;
		}
		String conceptUrl = importData.getUriForID(reqifID);
		if (conceptUrl == null)
		{
			return noRecreate;
		}
		// Don't recreate heading type. Special reserved type.
		if (conceptUrl.equalsIgnoreCase(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI))
		{
			return noRecreate;
		}
		// If the type system already contains the specified type, it is not recreated.
		if (projectTypeSystem.containsType(conceptUrl))
		{
			return noRecreate;
		}
		// Determine if the concept exists in the context configuration
		// If it doesn't exist, then it can be recreated.
		String configurationUrl = importCommand.getContext().getConfiguration();
		// The configuration lookup comes last because it is the costliest check, and only a
		// concept absent from the context configuration is recreated.
		IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		if (configurationCacheService.isConceptInConfiguration(new QueryScopeParameters().setConfigurationUri(configurationUrl).setConceptUri(conceptUrl)))
		{
			return noRecreate;
		}
		return true;
	}

	/** Returns true if the resource referenced by the reqifID should be recreated.
	 * @param reqifID
	 * @return
	 */
	public boolean shouldRecreateReqifResource(String reqifID)
	{
		boolean noRecreate = false;
		if (reqifID == null)
		{
			return noRecreate;
		}
		// Unlike the type check, there is no heading or type-system test here, so only the
		// configuration lookup decides.
		String conceptUrl = importData.getUriForID(reqifID);
		if (conceptUrl == null)
		{
			return noRecreate;
		}
		// Determine if the concept exists in the context configuration
		// If it doesn't exist, then it can be recreated.
		String configurationUrl = importCommand.getContext().getConfiguration();
		IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		if (configurationCacheService.isConceptInConfiguration(new QueryScopeParameters().setConfigurationUri(configurationUrl).setConceptUri(conceptUrl))
			)
		{
			return noRecreate;
		}
		return true;
	}
}
