package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.service.internal.dto.PropertyStatusDTO;
import com.ibm.team.repository.service.internal.dto.ServiceConfigurationDTO;
import com.ibm.team.repository.service.internal.dto.StatusDTO;

/**
 * Interface to retrieve configuration information and factory settings for Jazz server components.
 * 
 */
public interface IServerConfigurationRestService extends ITeamModelledRestService {

    /**
     * Parameters for {@link IServerConfigurationRestService#getServiceConfiguration(ParamsGetServiceConfiguration)}
     */
    public static final class ParamsGetServiceConfiguration implements IParameterWrapper {
        /**
         * The full class name of the service to get configuration for.
         */
        public String implementationClassName;
    }

    /**
     * Parameters for {@link IServerConfigurationRestService#postConfigurationUpdates(ParamsConfigurationUpdates)}.
     */
    public static final class ParamsConfigurationUpdates implements IParameterWrapper {
        /**
         * Configuration updates to be persisted, as a JSON string.
         */
        public String updates;
    }
    
    /**
     * Parameters for {@link #postConfigurationValidation(ParamsConfigurationValidation)}
     */
    public static final class ParamsConfigurationValidation implements IParameterWrapper {
        /**
         * Configuration updates to be validated, as a JSON string.
         */
        public String updates;
        /**
         * Do less validation for certain properties
         */
        public boolean fast;
    }


    
    /**
     * Returns the configuration of the single service whose implementation class is named in full
     * by parms.implementationClassName. The update and validation calls below take their changes
     * as JSON text in a String field rather than as a DTO, so the shape they accept is not checked
     * by these signatures.
     */
    public ServiceConfigurationDTO getServiceConfiguration(ParamsGetServiceConfiguration parms) throws TeamRepositoryException;

    /**
     * Update the configuration settings.
     */
    public void postConfigurationUpdates(ParamsConfigurationUpdates parms) throws TeamRepositoryException;


    
    /**
     * Update the configuration.  Works like postConfigurationUpdates(), but returns a StatusDTO.
     * 
     * @return StatusDTO instance describing the outcome of the update.
     *                                  
     * @throws TeamRepositoryException if there was an unexpected error.
     *                                  
     */
    public StatusDTO postConfigurationUpdatesWithStatus(ParamsConfigurationUpdates parms) throws TeamRepositoryException;    

    
    /**
     * Validate input from the UI. 
     * @param parms the pending updates
     * @return a list of errors
     * @throws TeamRepositoryException
     */
    public PropertyStatusDTO[] postConfigurationValidation(ParamsConfigurationValidation parms) throws TeamRepositoryException;
}
