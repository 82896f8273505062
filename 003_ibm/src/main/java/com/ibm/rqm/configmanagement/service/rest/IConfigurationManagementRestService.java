package com.ibm.rqm.configmanagement.service.rest;

import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.configmanagement.common.web.rest.dto.ComponentDTO;
import com.ibm.rqm.configmanagement.common.web.rest.dto.ConfigurationDTO;
import com.ibm.rqm.configmanagement.common.web.rest.dto.GlobalConfigurationContentsDTO;
import com.ibm.rqm.configmanagement.common.web.rest.dto.GlobalConfigurationDTO;
import com.ibm.team.repository.common.CacheControl;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

/**
 * Configuration Management Service Rest resource.
 */
public interface IConfigurationManagementRestService extends ITeamModelledRestService, IPagedSearchRestService
{

	/**
	 * Query parameters for getConfigurations, getComponentDTO and getFGComponents. The wrapper is
	 * filled from request parameters by field name, so renaming a field changes the REST contract.
	 * Unset booleans default to false, which leaves archived and purged items out of the search.
	 */
	static final class ParamsGetConfigurations implements IParameterWrapper
    {
		// The project area uuid.
		public UUID projectArea;
		// The item uuid (used to filter out baselines which do not have this
		// item in their root config).
		public UUID itemId;
		// Whether to limit the return to the default configuration.
		public boolean defaultOnly;
		// Whether to include archived configurations.
		public boolean includeArchived = false;
		// Flags below are used to search Archived item's.
		// Flag to include Archive Items in the search.
		public boolean isArchived = false;
		// Purge mode.
		public boolean isPurged = false;
    }
    
    /**
     * Container for GetComponentsContaingItem
     *
     */
    static final class ParamsGetComponentsContainingItem implements IParameterWrapper
    {
        // the item type of the item to check
        public String itemTypeNamespace;
        // the item type of the item to check
        public String itemTypeName;
        // the itemId of the item to check
        public UUID itemId;
        // the optional stateId to check the item state
        public UUID stateId;
        // The GC to check the item against
        public String gcUri;
    }

    /**
     * Body for postGetConfigurations. It lists the item ids that must appear in a configuration's
     * default.
     */
    static final class ParamsPostGetConfigurations implements IParameterWrapper
    {
            /**
             * Item UUIDs to search for. An empty array gives no item to match on.
             */
            public UUID[] itemIds;
    }

	/**
	 * Body for postUserDefaultConfiguration. It names the configuration to make the caller's
	 * default.
	 */
	static final class ParamsPostUserDefaultConfiguration implements IParameterWrapper
	{
		// The selected configuration
		public UUID configurationId;
	}

    /**
     * Shared body for postStream, postSubStream, postBaseline and postSubBaseline. Not every field
     * applies to every call.
     */
    static final class ParamsPostConfiguration implements IParameterWrapper
    {
            public UUID itemId;
            public UUID projectArea;
            /**
             * UUID of the parent configuration the new stream or baseline is created from.
             */
            public UUID parent;
            /**
             * The added and removed sub-configuration lists are applied together. A UUID listed in
             * both is a conflict whose outcome this interface does not define.
             */
            public UUID[] subConfigIdsAdded;
            public UUID[] subConfigIdsRemoved;
            public UUID componentUUID;
            public String name;
            public String description;
            /**
             * Corresponds to the actionPermission argument of the service's create methods.
             */
            public boolean actionPermissionOverride;
    }

 // POST component request
    static final class ParamsPostComponent implements IParameterWrapper
    {
            /**
             * Field names here are the request keys, so renaming one breaks clients.
             */
            public UUID itemId;
            public UUID projectArea;
            public String name;
            public String description;
    }

    /**
     * Takes only the project area to search for streams still being created in the background.
     */
    static final class ParamsGetInFlightConfigurations implements IParameterWrapper
    {
        public UUID projectArea;
    }
    
    /**
     * Used by both postArchiveConfigurations and postArchiveComponents.
     */
    static final class ParamsArchive implements IParameterWrapper
    {
        // The item UUID's to archive
	    public String[] itemIds;
	    // Flag to determine if items should be archived or redacted
	    public boolean redact = false;
    }

	/**
	 * Gets the default <code>Global Configuration</code>.
	 * 
	 * @param globalConfigurationDetails The <code>Global Configuration</code> request object.
	 * @return The <code>Global Configuration</code>.
	 * @throws TeamRepositoryException Any exceptions thrown.
	 */
	public GlobalConfigurationDTO getGlobalConfigurationDefault(ParamsGlobalConfigurationDetails globalConfigurationDetails)
			throws TeamRepositoryException;
	
	/**
	 * Gets the <code>Local Configuration</code> from a <code>Global Configuration</code>.
	 * 
	 * @param 	globalConfigurationDetails The <code>Global Configuration</code> request object.
	 * @return 	The <code>Local Configuration</code>.
	 * @throws 	TeamRepositoryException Any exceptions thrown.
	 */
	public ConfigurationDTO[] getGlobalToLocalConfiguration(ParamsGlobalConfigurationDetails globalConfigurationDetails)
			throws TeamRepositoryException;

	/**
	 * Gets the <code>Local Configuration</code> from a <code>Global Configuration</code>.
	 * 
	 * @param 	globalConfigurationDetails the parameters needed to find the <code>Local Configuration</code>
	 * @return 	The <code>Local Configuration</code>.
	 * @throws 	TeamRepositoryException Any exceptions thrown.
	 */
	public ConfigurationDTO[] getGlobalToLocalConfiguration2(ParamsGlobalConfi2LocalConfig globalConfigurationDetails)
			throws TeamRepositoryException;
	
	/***
	 * Get the contents of the Global Configuration
	 * @param getGlobalConfigContents the details of the global configuration
	 * @return {@link GlobalConfigurationContentsDTO} the contents of the local configuration
	 * @throws TeamRepositoryException
	 */
	public GlobalConfigurationContentsDTO getGlobalConfigurationContents(ParamsGlobalConfigContents getGlobalConfigContents)
			throws TeamRepositoryException;

	
	/**
	 * Sets the default <code>Global Configuration</code>.
	 * 
	 * @param 	globalConfigurationDetails The <code>Global Configuration</code> set request object.
	 * @throws  TeamRepositoryException Any exceptions thrown.
	 */
	public void postGlobalConfigurationDefault(ParamsGlobalConfigurationDetails globalConfigurationDetails)
			throws TeamRepositoryException;

	/**
	 * Verifies a <code>Global Configuration</code>.
	 * 
	 * @param 	globalConfigurationDetails The <code>Global Configuration</code> verify request object.
	 * @return 	The verified <code>GlobalConfigurationDTO</code>.
	 * @throws 	TeamRepositoryException Any exceptions thrown.
	 */
	public GlobalConfigurationDTO postVerifyGlobalConfiguration(ParamsGlobalConfigurationDetails globalConfigurationDetails)
			throws TeamRepositoryException;

	/**
	 * Removes the default <code>Global Configuration</code>.
	 * 
	 * @param globalConfigurationDetails The <code>Global Configuration</code> to remove.
	 * @throws TeamRepositoryException Any exceptions thrown.
	 */
	public void postDeleteGlobalConfigurationDefault(ParamsGlobalConfigurationDetails globalConfigurationDetails)
			throws TeamRepositoryException;

	/**
	 * Persists the given configuration object to the repository.
	 * 
	 * @param params
	 * @return The newly persisted configuration.
	 * @throws TeamRepositoryException
	 */
	public ConfigurationDTO postStream(ParamsPostConfiguration params) throws TeamRepositoryException;

	/**
	 * Creates a stream under ParamsPostConfiguration.parent, using the same body as postStream.
	 */
	public ConfigurationDTO postSubStream(ParamsPostConfiguration params) throws TeamRepositoryException;

	/**
	 * Creates a baseline.
	 * 
	 * @param params
	 * @return The newly created baseline.
	 * @throws TeamRepositoryException
	 */
	public ConfigurationDTO postBaseline(ParamsPostConfiguration params) throws TeamRepositoryException;

	/**
	 * Creates a sub baseline.
	 * 
	 * @param params
	 * @return The newly created baseline.
	 * @throws TeamRepositoryException
	 */
	public ConfigurationDTO postSubBaseline(ParamsPostConfiguration params) throws TeamRepositoryException;

	/**
	 * Returns all {@link IConfiguration} for the given {@link IProjectArea}.
	 * 
	 * @param params
	 *            Uuids of the {@link IProjectArea} and the {@link IConfiguration} used to
	 *            restrict the result set.
	 * @return All {@link IConfiguration}s matching the parameters.
	 * @throws TeamRepositoryException
	 */
	public ConfigurationDTO[] getConfigurations(ParamsGetConfigurations params) throws TeamRepositoryException;

	/**
     * Gets a ComponentDTO object from the passed in ComponentUUID
     * @param iItemId {@link ParamsGetConfigurations}
     * @return The ComponentDTO with passed in UUID.
     * @throws TeamRepositoryException
     */
	public ComponentDTO getComponentDTO(ParamsGetConfigurations iItemId) throws TeamRepositoryException;
	
	/**
	 * Returns the non-Automation {@link IComponent} for a given {@link IProjectArea}.
	 * @param projectArea the {@link IProjectArea}
	 * @return the non-Automation {@link IComponent} for each {@link IComponent}.
	 * @throws TeamRepositoryException
	 */
	public ComponentDTO[] getFGComponents(final ParamsGetConfigurations projectArea) throws TeamRepositoryException;

	/**
	 * Returns the non-Automation {@link IComponent}s that contain item.
	 * @param getComponentsContainingItem {@link ParamsGetComponentsContainingItem}
	 * @return the non-Automation {@link IComponent} for each {@link IComponent}.
	 * @throws TeamRepositoryException
	 */
	public ComponentDTO[] getComponentsContainingItem(final ParamsGetComponentsContainingItem getComponentsContainingItem) throws TeamRepositoryException;

	/**
	 * Returns all {@link IConfiguration} for the given {@link IProjectArea} that are
	 * in-flight. (i.e. are in the process of being created in the background)
	 * 
	 * @param params
	 *            The {@link IProjectArea} to look in.
	 * 
	 * @return All in-flight {@link IConfiguration}s.
	 * @throws TeamRepositoryException
	 */
	@CacheControl("no-store")
	public ConfigurationDTO[] getInProgressConfigurations(ParamsGetInFlightConfigurations params) throws TeamRepositoryException;

	/**
	 * Returns a collection of configurations that have the selected item id in their default configurations.  
	 * @param iItemIds the item id to search for.
	 * @return A Collection of configurations that contain the UUID's provided in the default.
	 * @throws TeamRepositoryException
	 */
	public ConfigurationDTO[] postGetConfigurations(ParamsPostGetConfigurations iItemIds) throws TeamRepositoryException;

	/**
	 * Registers the given configuration as the new default configuration for the active user.
	 * @param params
	 * @return The resulting configurations.
	 * @throws TeamRepositoryException
	 */
        public ConfigurationDTO[] postUserDefaultConfiguration(ParamsPostUserDefaultConfiguration params) throws TeamRepositoryException;

    /**
     * Persists the given component to the repository.
     * 
     * @param iPostComponent
     *            {@link ParamsPostComponent}
     * @return The newly persisted component.
     * @throws TeamRepositoryException
     */
    public ComponentDTO postComponent(ParamsPostComponent iPostComponent) throws TeamRepositoryException;

	
	/**
	 * Archives one or more configurations.
	 * 
	 * @param asArchive 
	 *            the configuration UUIDs to archive.
	 * @return The number of configurations that had their state set to archived or redacted.				
	 */
    public int postArchiveConfigurations(  ParamsArchive asArchive)
            throws TeamRepositoryException;	
	
	/**
	 * Archives one or more components.
	 * 
	 * @param asArchive 
	 *            the component UUIDs to archive and decide whether they should be redacted.
	 * @return The number of VVC components archived or redacted.
	 */
    public int postArchiveComponents(ParamsArchive asArchive) throws TeamRepositoryException;  
    
    /**
     * Project area plus GC URL for getGlobalToLocalConfiguration2. It has the same fields as
     * ParamsGlobalConfigContents but is kept as a separate type so each endpoint's parameters can
     * change on their own.
     */
    final static class ParamsGlobalConfi2LocalConfig implements IParameterWrapper
    {
    	// The project area UUID
        public UUID projectAreaUUID;
        // The Global Configuration Url String
        public String gcUrl;
    }

    /**
     * Parameters for getGlobalConfigurationContents.
     */
    final static class ParamsGlobalConfigContents implements IParameterWrapper
    {
    	// The project area UUID
        public UUID projectAreaUUID;
        // The Global Configuration Url String
        public String gcUrl;
    }

    /**
     * Shared by the get, set, verify and delete global-configuration default calls. Each call
     * reads only the fields it needs.
     */
    final static class ParamsGlobalConfigurationDetails implements IParameterWrapper
    {
        // The configurationId
        public UUID configurationId;
        // The url String to set the global configuration to.
        public String gcUrl;
        // The title of the configuration.
        public String gcTitle;
    }
	
}
