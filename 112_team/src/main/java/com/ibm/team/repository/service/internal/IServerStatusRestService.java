package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.service.internal.dto.ActiveServiceInfoDTO;
import com.ibm.team.repository.service.internal.dto.ComponentConfigDTO;
import com.ibm.team.repository.service.internal.dto.ComponentDTO;
import com.ibm.team.repository.service.internal.dto.ComponentStatusDTO;
import com.ibm.team.repository.service.internal.dto.ServerInfoDTO;
import com.ibm.team.repository.service.internal.dto.ServerStatusDTO;
import com.ibm.team.repository.service.internal.dto.StatusDTO;

/**
 * <p>A set of REST services for supplying status information about the server
 */
public interface IServerStatusRestService extends ITeamModelledRestService {

	/**
	 * The basic status of the services
	 */
    public StatusDTO[] postStatusForServices(
    		ParamsServiceNames params
    		) throws TeamRepositoryException;

	/**
	 * The basic status of the service
	 */
	public StatusDTO getServiceStatus(
		ParamsSingleInterfaceName paramsServiceNames
		);
	
	/**
	 * The basic status of the database
	 */
    public StatusDTO getDatabaseStatus();
    
    /**
     * Basic information on this server
     */
    public ServerInfoDTO getServerInfo();
    
    /**
     * Status of this server
     */
    public ServerStatusDTO getServerStatus();


    /**
     * Info about the most-active services
     */
    public ActiveServiceInfoDTO getActiveServiceInfo();

    /**
     * The set of components on this server
     */
    public ComponentDTO[] getComponents();

    /**
     * The set of components on this server, including their version and registered config context kinds
     */
    public ComponentConfigDTO[] getComponentsWithServiceConfig();
    
    /**
     * The set of components on this server, including their status
     */
    public ComponentStatusDTO[] getComponentsAndStatus() throws TeamRepositoryException;

    /**
     * Request parameters for postStatusForServices. The service names arrive as one JSON string.
     */
    public  final class ParamsServiceNames implements IParameterWrapper {
        public String jsonString;
    }
    /**
     * Request parameter naming the single service interface whose status is wanted.
     */
    public  final class ParamsSingleInterfaceName implements IParameterWrapper {
    	public String interfaceName;
    }
}
