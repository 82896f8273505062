package com.ibm.rqm.configmanagement.service;

import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.ITrashService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Service for components, streams and baselines in a project area. Searches are paged through
 * IPagedSearchService, and configurations are deleted or restored through ITrashService.
 */
public interface IQualityManagerConfigurationService extends IPagedSearchService , ITrashService<IConfiguration>
{
	public IComponent createComponent(IProjectArea projectArea, String name, String description)
			throws TeamRepositoryException;
	public IComponent updateComponent(IComponent component) throws TeamRepositoryException;
	/**
	 * The sub-stream UUIDs are added under the new root stream when it is created.
	 */
	public IConfiguration createRootStream(IConfiguration sourceStream, IProjectArea projectArea,
			UUID[] subStreamUUIDsToAdd) throws TeamRepositoryException;
    public IConfiguration createSubRootStream(IComponent component, IConfiguration sourceState, IProjectArea projectArea)
            throws TeamRepositoryException;
    public IConfiguration createRootStreamWithOverride(IProjectArea projectArea)
			throws TeamRepositoryException;

    /**
     * Stream creation runs in the background. Track its progress through getStreamMonitors and
     * stop it with cancelStreamCreation.
     */
    public void createStreamAsync(IConfiguration stream, IConfigurationHandle parent, boolean actionPermission) throws TeamRepositoryException;

    /**
     * The bucket UUID identifies the creation started by createStreamAsync.
     */
    public void cancelStreamCreation(UUID bucketUUID);

	/**
	 * actionPermission is a flag that controls the permission check. isAutoCreate marks a baseline
	 * created by the system rather than by a user.
	 */
	public IConfiguration createBaseline(IConfiguration baseline, IConfigurationHandle component,
			boolean actionPermission, boolean isAutoCreate) throws TeamRepositoryException;
	public IConfiguration updateConfiguration(IConfiguration configUpdates) throws TeamRepositoryException;
	/**
	 * The boolean result reports whether archiving took place.
	 */
	public boolean archiveConfiguration(IConfigurationHandle baseline) throws TeamRepositoryException;
	public boolean archiveComponent(IComponentHandle component) throws TeamRepositoryException;
	/**
	 * Redacting is separate from archiving. Compare the redact flag in the REST ParamsArchive.
	 */
	public boolean redactComponent(IComponentHandle component) throws TeamRepositoryException;

	/**
	 * Reads the configuration context used by the execute methods.
	 */
	public IConfiguration getActiveConfiguration();
	public void setActiveConfiguration(IConfiguration config);

	public IConfiguration[] getStreams() throws TeamRepositoryException;
	public IConfiguration[] getStreamsForProjectArea(IProjectAreaHandle projectArea) throws TeamRepositoryException;
	public IConfiguration[] getStreamsForComponent(IComponent component) throws TeamRepositoryException;
    public IConfiguration getRootStreamForComponent(IComponent component) throws TeamRepositoryException;

	public IConfiguration[] getConfigurations() throws TeamRepositoryException;
	public IConfiguration[] getConfigurationsForProjectArea(IProjectAreaHandle projectArea) throws TeamRepositoryException;
	public IConfiguration[] getConfigurationsForComponent(IComponent component) throws TeamRepositoryException;

	public IConfiguration[] getBaselinesForComponent(IConfiguration configuration) throws TeamRepositoryException;
	public IConfiguration[] getBaselinesForConfiguration(IConfiguration configuration) throws TeamRepositoryException;

	public IComponent[] getComponents() throws TeamRepositoryException;
	public IComponent[] getComponentsForProjectArea(IProjectAreaHandle projectArea) throws TeamRepositoryException;

	public IProjectArea getProjectArea(IConfigurationHandle configuration) throws TeamRepositoryException;
	public IProjectAreaHandle getProjectAreaHandle(IConfigurationHandle configuration) throws TeamRepositoryException;

	public IConfiguration getDefaultStream(IProjectAreaHandle projectAreaHandle, IContributorHandle contributor)
			throws TeamRepositoryException;

	/**
	 * Returns the {@link IConfiguration} that is the root stream for the given project area.
	 * 
	 * @param projectArea
	 * @return The primordial {@link IConfiguration} for this {@link IProjectArea}.
	 * @throws TeamRepositoryException
	 */
    public IConfiguration getPrimordialStream(IProjectAreaHandle projectArea) throws TeamRepositoryException;

    /**
	 * Saves the contributor's default {@link IConfiguration}.
	 * 
	 * @param stream
	 *            The {@link IConfiguration} to use as the default.
	 * @param contributor
	 *            The user who is going to be using this default.
	 * @param clientErrorReportUrl
	 *            The client URL.
	 */
	public void saveDefaultStream(IConfigurationHandle stream, IContributorHandle contributor, URL clientErrorReportUrl)
			throws TeamRepositoryException;

	/**
	 * Returns the URL of the default Global Configuration.
	 * 
	 * @param iupdateProjectArea
	 *            {@link IConfigurationHandle} for which you want to get the Configuration Data from.
	 * @param iContributor
	 *            The user who has the default.
	 * @return {@link String} URL to call the reference.
	 * @throws TeamRepositoryException
	 */
	public String getGlobalConfigurationDefaultUrl(IConfigurationHandle iupdateProjectArea, IContributorHandle iContributor)
			throws TeamRepositoryException;


	/**
	 * Sets the default Global Configuration URL.
	 * 
	 * @param configUUID
	 *            {@link IConfigurationHandle} used to store the default value.
	 * @param iContributor
	 *            {@link IContributorHandle} who will be using this default.
	 * @param url
	 *            {@link URL} which is used to access the Global Reference
	 *            source.
	 * @throws TeamRepositoryException
	 */
	public void setGlobalConfigurationDefaultUrl(IConfigurationHandle configUUID, IContributorHandle iContributor, URL url)
			throws TeamRepositoryException;


	/**
	 * Removes the default Global Configuration URL.
	 * 
	 * @param configUUID
	 *            {@link IConfigurationHandle} the default is stored with.
	 * @param iContributor
	 *            {@link IContributorHandle} who uses this default.
	 * @throws TeamRepositoryException
	 */
	public void unsetGlobalConfigurationDefaultUrl(IConfigurationHandle configUUID, IContributorHandle iContributor)
			throws TeamRepositoryException;

	/**
	 * Executes the provided callable with the given configuration as the
	 * current context.
	 * 
	 * @param <E>
	 *            the return type of the callable
	 * @param callable
	 *            the Callable to execute. Cannot be null.
	 * @param config
	 *            the configuration to execute the callable with.
	 * @return the result of the callable. May be null.
	 * @throws TeamRepositoryException
	 */
	public <E> E executeWithActiveConfiguration(Callable<E> callable, IConfiguration config)
			throws TeamRepositoryException;


	/**
	 * Runs the callable under the project area's default configuration. Compare
	 * executeWithActiveConfiguration, which always takes an explicit configuration.
	 */
	public <E> E executeWithDefaultConfigurationConfigurationIfNecessary(Callable<E> callable, IProjectAreaHandle projectArea)
			throws TeamRepositoryException;

	/**
	 * Executes the provided callable with each of the supplied configurations
	 * as their current ones.
	 * 
	 * @throws TeamRepositoryException
	 * @see #executeWithActiveConfiguration(Callable, IConfiguration)
	 */
	public <E> Map<IConfigurationHandle, E> executeForEachConfiguration(Callable<E> callable,
			IConfiguration... configurations) throws TeamRepositoryException;

	/**
	 * Same as executeForEachConfiguration but takes a collection, so callers with a list don't
	 * need to build an array. Results are keyed by configuration handle, so each configuration
	 * gives one entry.
	 */
	public <E> Map<IConfigurationHandle, E> executeForEachConfigurationInCollection(Callable<E> callable,
			Collection<IConfiguration> streams) throws TeamRepositoryException;

	/**
	 * Runs the callable once for each stream of each given project area, and keys the results by
	 * stream handle.
	 */
	public <E> Map<IConfigurationHandle, E> executeForEachStreamInProjectAreas(Callable<E> callable,
			IProjectAreaHandle... projectAreas) throws TeamRepositoryException;

	/**
	 * Collection form of executeForEachStreamInProjectAreas.
	 */
	public <E> Map<IConfigurationHandle, E> executeForEachStreamInProjectAreaCollection(Callable<E> callable,
			Collection<IProjectAreaHandle> projectAreas) throws TeamRepositoryException;

	/**
	 * Runs the callable for every stream that getStreams returns. The cost grows with the number
	 * of streams in the repository.
	 */
	public <E> Map<IConfigurationHandle, E> executeForAllStreams(Callable<E> callable) throws TeamRepositoryException;

	/**
	 * Builds one query predicate from every filter at once. dirtyBuckets is an output-style list
	 * passed by the caller, so pass a mutable list. The boolean flags interact: includeArchived
	 * widens the result set, while returnArchivedItems and onlyTrashed narrow it.
	 */
	public IPredicate getConfigurationFilterPredicate(IQuery iQuery, ArrayList<Object> dirtyBuckets,
			IProjectAreaHandle projectAreaHandle, boolean isBaseline, boolean includeArchived,
			boolean returnArchivedItems, String category, String filterType, UUID[] contributorIds, String onOrAfterDate,
			UUID parentStreamId, UUID configurationId, boolean queryForSubStream, boolean recursive, boolean getOnlyDirtyConfigurations, boolean includeTrashed, boolean onlyTrashed);

	/**
	 * Returns the UUIDs of the configurations below the given parent.
	 */
	public UUID[] getAllChildrenOfConfiguration(UUID parent) throws TeamRepositoryException;

	/**
	 * Children come back newest first, limited by the given timestamp.
	 */
	public List<IItemHandle> getChildrenDescendingOrderedByCreationTime(IConfigurationHandle effectiveConfig, Timestamp dateRange) throws TeamRepositoryException;

	/**
	 * Monitors are keyed by UUID, the same kind of key cancelStreamCreation takes. The returned
	 * map is a HashMap and is not synchronized by its type.
	 */
	public HashMap<UUID, StreamCreationMonitor> getStreamMonitors();

    /**
     * Removes entries from the map returned by getStreamMonitors.
     */
    public void cleanupStreamMonitors();

    public IConfigurationManagementService getConfigMgmtService();

	/**
	 * The name is spelled "Gobal" and must be kept as it is so that existing callers still
	 * resolve.
	 */
	public String getGobalConfigurationUri();

	/**
	 * Variant of saveDefaultStream with the same parameters, differing only in the bucket lock
	 * named here.
	 */
	public void saveDefaultStreamWithBucketLock(IConfigurationHandle stream, IContributorHandle contributor,
			URL clientErrorReportUrl) throws TeamRepositoryException;

}
