package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.distributed.AllowProxyingToClusterNodes;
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
 * Interface to retrieve status information for Jazz components - not quite a JMX interface
 * but a consumeable status for a UI.
 */
public interface IServerStatusRestService extends ITeamModelledRestService {
    /**
     * Parameters for getServiceStatus()
     */
    public static final class ParamsSingleInterfaceName implements IParameterWrapper {
        /**
         * Name of the service interface whose status getServiceStatus() returns.
         */
        public String interfaceName;
    }
    
    /**
     * Parameters for postStatusForServices()
     */
    public static final class ParamsServiceNames implements IParameterWrapper {
        /**
         * JSON representation of a list of String
         */
        public String jsonString;
    }
    
    /**
     * @return a list of all components (no statuses are provided - use individual calls for those)
     */
    public ComponentDTO[] getComponents();
    
    /**
     * @return a list of all components same as getComponents() with the configuration for each.
     * @throws PermissionDeniedException if the user doesn't have administrative access to the configuration
     *                         information.
     */
    public ComponentConfigDTO[] getComponentsWithServiceConfig() throws PermissionDeniedException;

    /**
     * @return the status for a given interface.
     */
    public StatusDTO getServiceStatus(ParamsSingleInterfaceName parms);
    
    /**
     * @return database status
     */
    public StatusDTO getDatabaseStatus();
    
    /**
     * @return summary of active services
     */
    @AllowProxyingToClusterNodes
    public ActiveServiceInfoDTO getActiveServiceInfo() throws TeamRepositoryException;

    public StatusDTO[] postStatusForServices(ParamsServiceNames parms) throws TeamRepositoryException;
    
    /**
     * @return general server information
     */
    @AllowProxyingToClusterNodes
    public ServerInfoDTO getServerInfo();
    
    /**
     * @return list of components and their state. 
     */
    @AllowProxyingToClusterNodes
    public ComponentStatusDTO[] getComponentsAndStatus() throws TeamRepositoryException;
    
    /**
     * @return high level server status.
     */
    public ServerStatusDTO getServerStatus();

}
