/*
 * Declares the service contract for quality-management configurations: creating, updating,
 * archiving and listing components, streams and baselines, scoped to the whole repository, a
 * project area or a component. It extends IPagedSearchService and ITrashService typed to
 * IConfiguration, so implementations also carry those inherited operations. A group of generic
 * execute methods takes a Callable together with a configuration, a set of configurations or a set
 * of project areas, and returns either one result or a map of results keyed by
 * IConfigurationHandle. An active configuration is exposed through a getter and setter pair, and
 * asynchronous stream creation sits beside a UUID-keyed map of StreamCreationMonitor objects with
 * calls to cancel and clean them up.
 */
package com.ibm.rqm.configmanagement.service;

import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.ITrashService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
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

public interface IQualityManagerConfigurationService extends IPagedSearchService,
        ITrashService<IConfiguration> {

    /**
     * Most methods here declare TeamRepositoryException, so every caller must handle repository
     * failures, while the active-configuration accessors, monitor accessors and the URI getter
     * declare none.
     */
    IComponent createComponent(IProjectArea projArea, String componentName,
            String description) throws TeamRepositoryException;

    IComponent updateComponent(IComponent component)
            throws TeamRepositoryException;

    /**
     * Components for the new root stream are passed as raw UUIDs, unlike createSubRootStream,
     * which takes a single IComponent together with the parent configuration.
     */
    IConfiguration createRootStream(IConfiguration ticket,
            IProjectArea projectArea, UUID[] componentUuids)
            throws TeamRepositoryException;

    IConfiguration createSubRootStream(IComponent component,
            IConfiguration configuration, IProjectArea projectArea)
            throws TeamRepositoryException;

    IConfiguration createRootStreamWithOverride(IProjectArea projectArea)
            throws TeamRepositoryException;

    /**
     * Returns void, so no stream comes back from this call; the only other stream-creation calls
     * declared here are cancelStreamCreation, keyed by UUID, and the monitor map from
     * getStreamMonitors.
     */
    void createStreamAsync(IConfiguration configuration,
            IConfigurationHandle existingStreamHandle, boolean isRootStream)
            throws TeamRepositoryException;

    /**
     * Declares no checked exception, unlike the creation calls.
     */
    void cancelStreamCreation(UUID streamId);

    /**
     * Takes both a full configuration and a separate handle, plus two independent tag flags, so
     * all four combinations of isTagIt and isNewTag can be passed.
     */
    IConfiguration createBaseline(IConfiguration configuration,
            IConfigurationHandle configurationHandle, boolean isTagIt,
            boolean isNewTag) throws TeamRepositoryException;

    IConfiguration updateConfiguration(IConfiguration configuration)
            throws TeamRepositoryException;

    /*
     * Archive/Redact
     */
    boolean archiveConfiguration(IConfigurationHandle handle)
            throws TeamRepositoryException;

    /**
     * The archive and redact calls return a boolean outcome instead of the changed item.
     */
    boolean archiveComponent(IComponentHandle handle)
            throws TeamRepositoryException;

    boolean redactComponent(IComponentHandle handle)
            throws TeamRepositoryException;

    /**
     * The active configuration is state held by the implementation; executeWithActiveConfiguration
     * takes its own temporary configuration for a single Callable.
     */
    IConfiguration getActiveConfiguration();

    void setActiveConfiguration(IConfiguration configuration);

    /*
     * Streams
     */
    IConfiguration[] getStreams() throws TeamRepositoryException;

    /**
     * Each stream and configuration lookup returns an array, not a collection.
     */
    IConfiguration[] getStreamsForProjectArea(IProjectAreaHandle paHandle)
            throws TeamRepositoryException;

    IConfiguration[] getStreamsForComponent(IComponent component)
            throws TeamRepositoryException;

    IConfiguration getRootStreamForComponent(IComponent component)
            throws TeamRepositoryException;

    /*
     * Configurations
     */
    IConfiguration[] getConfigurations() throws TeamRepositoryException;

    IConfiguration[] getConfigurationsForProjectArea(
            IProjectAreaHandle projectAreaHandle)
            throws TeamRepositoryException;

    /**
     * A separate variant with "IncludeArchived" in its name, taking the same project area handle
     * as getConfigurationsForProjectArea.
     */
    IConfiguration[] getConfigurationsForProjectAreaIncludeArchived(
            IProjectAreaHandle projectAreaHandle)
            throws TeamRepositoryException;

    IConfiguration[] getConfigurationsForComponent(IComponent component)
            throws TeamRepositoryException;

    /**
     * Despite the method name, the parameter is an IConfiguration named stream, not an IComponent.
     */
    IConfiguration[] getBaselinesForComponent(IConfiguration stream)
            throws TeamRepositoryException;

    IConfiguration[] getBaselinesForConfiguration(IConfiguration configuration)
            throws TeamRepositoryException;

    /*
     * Misc
     */
    IComponent[] getComponents() throws TeamRepositoryException;

    IComponent[] getComponentsForProjectArea(IProjectAreaHandle projectAreaHandle)
            throws TeamRepositoryException;

    /**
     * Resolves the same handle as getProjectAreaHandle, but returns the full project area item
     * instead of a handle.
     */
    IProjectArea getProjectArea(IConfigurationHandle configHandle)
            throws TeamRepositoryException;

    IProjectAreaHandle getProjectAreaHandle(IConfigurationHandle configHandle)
            throws TeamRepositoryException;

    /**
     * The default stream is looked up per project area and contributor pair.
     */
    IConfiguration getDefaultStream(IProjectAreaHandle projectAreaHandle,
            IContributorHandle contributor) throws TeamRepositoryException;

    IConfiguration getPrimordialStream(IProjectAreaHandle projArea)
            throws TeamRepositoryException;

    /**
     * The second parameter is a contributor handle named project; saveDefaultStreamWithBucketLock
     * takes the same three kinds of argument.
     */
    void saveDefaultStream(IConfigurationHandle handle,
            IContributorHandle project, URL scope) throws TeamRepositoryException;

    /**
     * The get, set and unset calls are all keyed by a configuration handle and a contributor
     * handle; only set takes a scope URL.
     */
    String getGlobalConfigurationDefaultUrl(IConfigurationHandle handle,
            IContributorHandle project) throws TeamRepositoryException;

    void setGlobalConfigurationDefaultUrl(IConfigurationHandle handle,
            IContributorHandle project, URL scope) throws TeamRepositoryException;

    void unsetGlobalConfigurationDefaultUrl(IConfigurationHandle handle,
            IContributorHandle project) throws TeamRepositoryException;

    <E> E executeWithActiveConfiguration(Callable<E> callable,
            IConfiguration tmpConfig) throws TeamRepositoryException;

    <E> E executeWithDefaultConfigurationConfigurationIfNecessary(
            Callable<E> callable, IProjectAreaHandle projectArea)
            throws TeamRepositoryException;

    <E> Map<IConfigurationHandle, E> executeForEachConfiguration(
            Callable<E> callable, IConfiguration... configurations)
            throws TeamRepositoryException;

    <E> Map<IConfigurationHandle, E> executeForEachConfigurationInCollection(
            Callable<E> callable, Collection<IConfiguration> configurations)
            throws TeamRepositoryException;

    <E> Map<IConfigurationHandle, E> executeForEachStreamInProjectAreas(
            Callable<E> callable, IProjectAreaHandle... projectAreas)
            throws TeamRepositoryException;

    <E> Map<IConfigurationHandle, E> executeForEachStreamInProjectAreaCollection(
            Callable<E> callable, Collection<IProjectAreaHandle> projectAreas)
            throws TeamRepositoryException;

    <E> Map<IConfigurationHandle, E> executeForAllStreams(Callable<E> callable)
            throws TeamRepositoryException;

    /* 
     * Repository Configuration Methods
     */
    IPredicate getConfigurationFilterPredicate(IQuery query,
            ArrayList<Object> params, IProjectAreaHandle projectArea,
            boolean includeNonSandboxes, boolean includeStreams,
            boolean includeSandboxes, String ownerName,
            String streamNameOrAlias, UUID[] categoryIds,
            String userRegisteredId, UUID tsTrxInitTimeUUID, UUID searchId,
            boolean includeChoices, boolean isIgnorableCategory,
            boolean includePLMWContributedCategories,
            boolean includeExcludedCategories,
            boolean includeStreamsAndSnapshots, String baseline,
            UUID universalSandboxCategoryId, Long startRange, Long endRange);

    /**
     * Takes and returns raw UUIDs, with no handles involved.
     */
    UUID[] getAllChildrenOfConfiguration(UUID configId)
            throws TeamRepositoryException;

    /**
     * Children come back as a List of item handles, with a Timestamp as the second argument.
     */
    List<IItemHandle> getChildrenDescendingOrderedByCreationTime(
            IConfigurationHandle parent, Timestamp timestamp)
            throws TeamRepositoryException;

    /**
     * Declared to return the concrete HashMap type, keyed by the same UUID type that
     * cancelStreamCreation takes.
     */
    HashMap<UUID,StreamCreationMonitor> getStreamMonitors();

    /**
     * Declares no checked exception and returns nothing.
     */
    void cleanupStreamMonitors();

    /**
     * Exposes the underlying IConfigurationManagementService to callers.
     */
    IConfigurationManagementService getConfigMgmtService();

    /**
     * Returns the URI as a plain String.
     */
    String getGobalConfigurationUri();

    void saveDefaultStreamWithBucketLock(IConfigurationHandle argConfigId,
            IContributorHandle defaultContributor, URL providerURL)
            throws TeamRepositoryException;

    /**
     * The most general of the three previous-version lookups: it takes both the current
     * configuration and the current project area handle, and the caller supplies the repository
     * item service.
     */
    IAuditableHandle getPreviousVersionOfItem(IItemHandle itemHandle,
            UUID configUUID, IConfiguration currentConfiguration,
            IProjectAreaHandle currentProjectAreaHandle,
            IRepositoryItemService repoItemService)
            throws TeamRepositoryException;

    /**
     * Same inputs as getPreviousVersionOfItem but without the project area handle.
     */
    IAuditableHandle getPreviousVersionOfItemInPleEnabledProjectArea(
            IItemHandle itemHandle, UUID configUUID,
            IConfiguration currentConfiguration,
            IRepositoryItemService repoItemService)
            throws TeamRepositoryException;

    /**
     * Takes only the item, the configuration UUID and the item service, with no configuration
     * object.
     */
    IAuditableHandle getPreviousVersionOfItemInNonPleEnabledProjectArea(
            IItemHandle itemHandle, UUID configUUID,
            IRepositoryItemService repoItemService)
            throws TeamRepositoryException;
}
