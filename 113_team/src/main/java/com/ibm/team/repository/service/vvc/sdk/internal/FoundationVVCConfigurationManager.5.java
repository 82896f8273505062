package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.ThreePartRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService;
import com.ibm.team.repository.service.internal.vvc.ConfigurationUpdateLockManager;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Service(requiredServices = { ICounterService.class,
        IInternalVVCConfigurationCacheService.class,
        IVVCConfigurationCacheService.class, IRepositoryItemService.class,
        IServerQueryService.class, ITransactionService.class,
        IInternalTransactionService.class, IContributorService.class,
        IServerDescriptionService.class, IItemCleanupService.class,
        IJPIMappingService.class, IConfigurationManagementService.class,
        IComponentMetadataProviderManagerService.class,
        IInternalRepositoryItemService.class }, configProperties = @ConfigProperty(name = "repairHistoricVersionMode423843", type = "BOOLEAN", defaultValue = "false", required = false, accessPolicy = AccessPolicy.RESTRICTED, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED, displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"))
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService
        implements IInternalConfigurationManagementService,
        ILocalConfigurationManagementService {

    private static final Messages MESSAGES = Messages
            .getMessages(ConfigurationManagementService.class);

    private LocalConfigMgmtCacheManager cacheManager;
    private ConfigurationUpdateLockManager lockManager;

    // Throws when the configuration's component is archived. A configuration with no component
    // passes without a fetch.
    private void ensureComponentIsNotArchived(Configuration configuration)
            throws TeamRepositoryException, ThreePartRepositoryException {
        IComponentHandle componentHandle = configuration.getComponent();
        if (componentHandle == null)
            return;
        // This is a full fetch of the component, needed for the archived flag and for the name in
        // the user action text.
        IComponent component = (IComponent) getRepositoryItemService()
                .fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
        if (component.isArchived()) {
            throw new ThreePartRepositoryException(
                    ThreePartRepositoryException.Type.ERROR,
                    MESSAGES.getClientString(
                            "FoundationVVCConfigurationManager_ComponentOfConfigIsArchived")) //$NON-NLS-1$
                    .setExplanation(MESSAGES.getClientString(
                            "FoundationVVCConfigurationManager_ComponentOfConfigIsArchived$explanation")) //$NON-NLS-1$
                    .setUserAction(MESSAGES.getClientString(
                            "FoundationVVCConfigurationManager_ComponentOfConfigIsArchived$useraction", //$NON-NLS-1$,
                            component.getName()));
        }
    }

    // Passing null for the creation time and the creator leaves those to the defaults of the
    // fuller method.
    @Override
    public void updateConfigurationHistorical(String configurationId,
            String updateTitle,
            Map<String, MigrationVersionInfo> versionAdditions,
            ConceptFilters conceptFilter) throws TeamRepositoryException {
        long start = startCounter();
        try {
            updateConfigurationHistorical2(configurationId, updateTitle,
                    versionAdditions, conceptFilter, null, null);
        } finally {
            // Both this method and the one it calls record under the same counter name, so one
            // call counts twice.
            updateExternalCounter("updateConfigurationHistorical", start); //$NON-NLS-1$
        }
    }

    // Historic additions are applied only while migration is in progress. The inputs are checked
    // before the mode is checked.
    @Override
    public void updateConfigurationHistorical2(String configurationId,
            String updateTitle,
            Map<String, MigrationVersionInfo> versionAdditions,
            ConceptFilters conceptFilter, Timestamp changeSetCreationTime,
            IContributorHandle changesetCreator) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null) {
                throw new TeamRepositoryException(
                        "configurationId must not be null"); //$NON-NLS-1$
            }

            if (versionAdditions == null) {
                throw new TeamRepositoryException(
                        "either addedVersions or removedVersions must not be null"); //$NON-NLS-1$
            }

            debug("Update historical configuration data: %s, updateTitle: %s, versionAdditions: %d", //$NON-NLS-1$
                    new Object[] { configurationId, updateTitle,
                            Integer.valueOf(versionAdditions.size()) });

            if (!FoundationVVCConfigurationManager.isMigrationInProgress()) {
                throw new TeamRepositoryException(
                        "This API should be invoked during migration only. Server is not in migration mode"); //$NON-NLS-1$
            }

            Configuration configuration = this.cacheManager
                    .getConfigurationFromCache(configurationId);

            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found: " //$NON-NLS-1$
                        + configurationId);

            // The migration map is copied into a map of the general IVersionInfo type, because the
            // shared update method takes that type. Removals are always null here.
            Map<String, IVersionInfo> versions = new HashMap<String, IVersionInfo>();
            versions.putAll(versionAdditions);

            internalUpdateConfiguration(configurationId, versions, null,
                    conceptFilter, updateTitle, changeSetCreationTime,
                    changesetCreator);
        } finally {
            updateExternalCounter("updateConfigurationHistorical", start); //$NON-NLS-1$
        }
    }

    // Rewrites the version and storage of one existing historic version item. This is allowed only
    // when the restricted repair mode property is on.
    @Override
    public void updateHistoricalVersion(String configurationUri,
            String concept, Timestamp historicalCreated, String newVersion,
            String newStorage) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationUri == null) {
                throw new TeamRepositoryException(
                        "configurationId must not be null"); //$NON-NLS-1$
            }

            if (concept == null) {
                throw new TeamRepositoryException("concept must not be null"); //$NON-NLS-1$
            }

            if (historicalCreated == null) {
                throw new TeamRepositoryException(
                        "historical version created timestamp must not be null"); //$NON-NLS-1$
            }

            debug("Updating historical version... created: %s, configId: %s, concept: %s. New version: %s, new storage: %s", //$NON-NLS-1$
                    new Object[] { historicalCreated.toString(),
                            configurationUri, concept, newVersion, newStorage });

            if (!inRepairHistoricVersionMode()) {
                throw new TeamRepositoryException(
                        "This API should be invoked only during repair historic version mode."); //$NON-NLS-1$
            }

            Configuration configuration = this.cacheManager
                    .getConfigurationFromCache(configurationUri);

            if (configuration == null) {
                throw new ItemNotFoundException("Configuration not found: " //$NON-NLS-1$
                        + configurationUri);
            }

            Version historicalVersionItem = getVersionItem(configurationUri,
                    concept, historicalCreated);
            // The old storage is read before the working copy is changed, because the cache
            // entries to drop are keyed by the old storage, not the new one.
            String historicalStorage = historicalVersionItem.getStorage();
            Version updatedHistoricalVersionItem = (Version) historicalVersionItem
                    .getWorkingCopy();

            updatedHistoricalVersionItem.setVersion(newVersion);
            updatedHistoricalVersionItem.setStorage(newStorage);

            // The lock is per concept and configuration. It is released in finally, even when the
            // update or the cache invalidation throws.
            ConfigurationUpdateLockManager.ConceptConfigTuple key = this.lockManager.acquireLock(concept,
                    configuration.getId());
            try {
                getInternalRepositoryItemService().updateState(
                        historicalVersionItem, updatedHistoricalVersionItem);
                // The cache is invalidated only after the state update succeeds. A failed update
                // leaves the cache untouched.
                this.cacheManager.invalidateCachesForConceptAndStorage(concept,
                        historicalStorage);
            } finally {
                this.lockManager.releaseLock(key);
            }
        } finally {
            updateExternalCounter("updateHistoricalVersion", start); //$NON-NLS-1$
        }
    }

    @Override
    public String updateConfiguration(String configurationId,
            String updateTitle, Map<String, IVersionInfo> addedVersions,
            Collection<String> removedConcepts, ConceptFilters conceptFilter)
            throws TeamRepositoryException {
        long start = startCounter();
        try {
            debug("Update configuration: %s, updateTitle: %s", //$NON-NLS-1$
                    configurationId, updateTitle);
            if (configurationId == null) {
                throw new TeamRepositoryException(
                        "configurationId must not be null"); //$NON-NLS-1$
            }
            // One of the two may be null, but not both. An empty map or an empty collection passes
            // this check.
            if (addedVersions == null && removedConcepts == null) {
                throw new TeamRepositoryException(
                        "either addedVersions or removedVersions must not be null"); //$NON-NLS-1$
            }

            Configuration configuration = this.cacheManager
                    .getConfigurationFromCache(configurationId);

            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found: " //$NON-NLS-1$
                        + configurationId);

            return internalUpdateConfiguration(configurationId, addedVersions,
                    removedConcepts, conceptFilter, updateTitle);
        } finally {
            updateExternalCounter("updateConfiguration", start); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isStreamNameUnique(String streamName,
            String parentComponentId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (streamName == null) {
                throw new TeamRepositoryException("streamName is null"); //$NON-NLS-1$
            }

            if (parentComponentId == null) {
                throw new TeamRepositoryException(
                        "parentComponentId is null"); //$NON-NLS-1$
            }

            boolean result = false;
            Component component = this.cacheManager
                    .getComponentFromCache(parentComponentId);

            if (component == null) {
                throw new ItemNotFoundException("Component does not exist:" //$NON-NLS-1$
                        + parentComponentId);
            }

            // The type value 0 is used for the stream check, matching the 0 used for streams in
            // the creation checks.
            result = isConfigurationUnique(streamName, 0, component);

            return result;
        } finally {
            updateExternalCounter("isStreamNameUnique", start); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isComponentNameUnique(String title)
            throws TeamRepositoryException {
        long start = startCounter();
        try {
            // ANY drops the project area filter, so the name must be unique across all components.
            return internalIsComponentNameUnique(title, ANY);
        } finally {
            updateExternalCounter("isComponentNameUnique", start); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isComponentNameUniqueInProjectArea(String title,
            UUID projectArea) throws TeamRepositoryException {
        long start = startCounter();
        try {
            return internalIsComponentNameUnique(title, projectArea);
        } finally {
            updateExternalCounter("isComponentNameUnique", start); //$NON-NLS-1$
        }
    }

    // A null project area means only components with no project area are searched. ANY means all
    // components. Any other value narrows the search to that project area.
    private boolean internalIsComponentNameUnique(String title,
            UUID projectArea) throws TeamRepositoryException {
        if (title == null) {
            throw new TeamRepositoryException("title must not be null"); //$NON-NLS-1$
        }

        // 1. construct the query
        BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        IPredicate filter = null;
        Object[] parameters = null;
        if (projectArea == null) {
            filter = model.projectAreaId()._isNull()._and(
                    model.name()._eq(query.newStringArg()));
            parameters = new Object[] { title };
        } else if (projectArea.equals(ANY)) {
            filter = model.name()._eq(query.newStringArg());
            parameters = new Object[] { title };
        } else {
            filter = model.projectAreaId()._eq(query.newUUIDArg())._and(
                    model.name()._eq(query.newStringArg()));
            // Parameters must follow the order in which the arguments were created in the filter:
            // the UUID first, then the name.
            parameters = new Object[] { projectArea, title };
        }
        query.filter(filter);
        query.select(new ISelectionElement[] { model.id() });
        // One row is enough to prove the name is taken, so the query stops at the first match.
        query.setResultLimit(1);
        IDataQueryResult queryResult = getServerQueryService().queryData(query,
                parameters);
        try {
            // 2. return result
            return !queryResult.hasNext();
        } finally {
            queryResult.close();
        }
    }

    @Override
    public boolean isBaselineNameUnique(String baselineName,
            String parentComponentId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (baselineName == null) {
                throw new TeamRepositoryException("streamName is null"); //$NON-NLS-1$
            }

            if (parentComponentId == null) {
                throw new TeamRepositoryException(
                        "parentComponentId is null"); //$NON-NLS-1$
            }

            Component component = this.cacheManager
                    .getComponentFromCache(parentComponentId);

            if (component == null) {
                throw new ItemNotFoundException("Component does not exist:" //$NON-NLS-1$
                        + parentComponentId);
            }

            // The type value 1 is used for the baseline check, matching the 1 used for baselines
            // in the creation checks.
            return isConfigurationUnique(baselineName, 1, component);
        } finally {
            updateExternalCounter("isBaselineNameUnique", start); //$NON-NLS-1$
        }
    }

    // The name, type and component must all match for a clash. The same name under another type or
    // another component counts as unique.
    private boolean isConfigurationUnique(String name, int configType,
            IComponentHandle component) throws TeamRepositoryException {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        IPredicate filter = model.name()._eq(query.newStringArg())._and(
                model.type()._eq(query.newEnumArg()))._and(
                model.component()._eq(query.newItemHandleArg()));

        query.filter(filter);
        query.select(new ISelectionElement[] { model.id() });
        query.setResultLimit(1);

        IDataQueryResult result = getServerQueryService().queryData(query,
                new Object[] { name, Integer.valueOf(configType), component });
        try {
            return !result.hasNext();
        } finally {
            result.close();
        }
    }

    private void internalCreateConfiguration(Configuration newConfiguration,
            String parentConfigurationId, String componentId,
            String configurationTypeString, String title, String description)
                    throws TeamRepositoryException {
        // With no component id, the parent decides the component later. An unknown id is reported
        // here rather than as a null component.
        IComponentHandle componentHandle = null;
        if (componentId != null) {
            componentHandle = this.cacheManager.getComponentFromCache(componentId);
            if (componentHandle == null) {
                throw new ItemNotFoundException("component does not exist: " //$NON-NLS-1$
                        + componentId);
            }
        }
        internalCreateConfigurationForParentOrComponent(newConfiguration,
                parentConfigurationId, componentHandle, configurationTypeString, title, description);
    }

    // The new configuration takes its component from the parent when there is one. Otherwise it
    // uses the given component.
    private Configuration internalCreateConfigurationForParentOrComponent(
            Configuration newConfiguration, String parentId,
            IComponentHandle component, String configurationTypeString,
            String title, String description) throws TeamRepositoryException {
        if (newConfiguration == null)
            throw new TeamRepositoryException("newConfiguration is null"); //$NON-NLS-1$

        if (configurationTypeString == null) {
            throw new TeamRepositoryException(
                    "configurationTypeString may not be null"); //$NON-NLS-1$
        }
        ConfigurationType configurationType = ConfigurationType
                .get(configurationTypeString);
        if (configurationType == null) {
            throw new TeamRepositoryException(
                    "Illegal value for configurationTypeString:  " //$NON-NLS-1$
                            + configurationTypeString);
        }

        // Type value 3 can never be created through this path, and the literal is put in the
        // message so the caller sees which type was refused.
        if (configurationType.getValue() == 3) {
            throw new TeamRepositoryException(
                    "May not create a configuration of type " //$NON-NLS-1$
                            + configurationType.getLiteral());
        }

        if (parentId == null && component == null) {
            throw new TeamRepositoryException(
                    "parentConfigurationId may be null only if component id is not null."); //$NON-NLS-1$
        }

        // Only type value 0 may be created without a parent. Any other type needs a parent
        // configuration to hang from.
        if (parentId == null
                && configurationType.getValue() != 0) {
            throw new TeamRepositoryException(
                    "parentConfigurationId may be null only if configurationType is CONFIG_TYPE_WORKSPACE"); //$NON-NLS-1$
        }

        /*
         * Config already exists
         */
        if (this.cacheManager.getConfigurationFromCache(newConfiguration
                .getId()) != null) {
            throw new TeamRepositoryException(
                    "configurationId already exists: " //$NON-NLS-1$
                            + newConfiguration.getId());
        }

        /*
         * Title is valid
         */
        if (title == null)
            throw new TeamRepositoryException("title is null"); //$NON-NLS-1$

        // The timestamp is taken before the parent checks, so the creation time is fixed even if
        // validation later throws.
        Timestamp creationTimestamp = getNextTimestamp();

        Configuration parent = null;

        // Inheritance rules: type 0 needs a baseline parent, types 1 and 2 need a stream parent,
        // and an archived parent may only get a child that is itself archived.
        if (parentId != null) {
            parent = this.cacheManager.getConfigurationFromCache(parentId);
            if (configurationType.getValue() == 0
                    && !parent.isBaseline()) {
                throw new TeamRepositoryException(
                        "Streams can only inherit from baselines"); //$NON-NLS-1$
            }
            if (configurationType.getValue() == 1
                    && !parent.isStream()) {
                throw new TeamRepositoryException(
                        "Baselines can only inherit from streams"); //$NON-NLS-1$
            }
            if (configurationType.getValue() == 2
                    && !parent.isStream()) {
                throw new TeamRepositoryException(
                        "Change sets can only inherit from streams"); //$NON-NLS-1$
            }
            if (parent.isArchived() && !newConfiguration.isArchived()) {
                throw new TeamRepositoryException(
                        "Cannot create a new configuration with an archived parent"); //$NON-NLS-1$
            }
        }

        if (parent != null) {
            newConfiguration.setParent(parent);
            newConfiguration.setComponent(parent.getComponent());

            // A new baseline copies its dependents from its parent. If the parent has none, it
            // tries the configuration named by the parent's getFullParent instead. It looks only
            // one level up, so dependents higher in the chain are not picked up.
            if (configurationType.getValue() == 1) {
                List<Configuration> parentDependents = parent.getDependents();
                if (parentDependents != null && !parentDependents.isEmpty()) {
                    newConfiguration.getDependents().addAll(parentDependents);
                } else {
                    // This reassigns parent, so later code sees the full parent, or null if it is
                    // not cached. That includes the delivered-change step after the save.
                    parent = this.cacheManager.getConfigurationFromCache(parent
                            .getFullParent());
                    if (parent != null) {
                        parentDependents = parent.getDependents();
                        if (parentDependents != null
                                && !parentDependents.isEmpty()) {
                            newConfiguration.getDependents().addAll(
                                    parentDependents);
                        }
                    }
                }
            } else if (configurationType.getValue() == 0) {
                // A new type 0 configuration takes its context from its parent's own parent, so
                // that configuration must be in the cache.
                Configuration parentStream = this.cacheManager
                        .getConfigurationFromCache(parent.getParent());
                newConfiguration.setContext(parentStream.getContext());
            }
        } else {
            newConfiguration.setComponent(component);
        }

        /*
         * Set defaults
         */
        newConfiguration.setContextId(IContext.PUBLIC); // installation wide context
        // Creation time and creator given by the caller are kept, which lets migration keep
        // historic values. Only missing ones are filled in.
        if (newConfiguration.getCreationTime() == null)
            newConfiguration.setCreationTime(creationTimestamp);

        if (newConfiguration.getCreator() == null)
            newConfiguration.setCreator(getAuthenticatedContributor());
        newConfiguration.setType(configurationType);

        /*
         * Set unique name
         */

        if (newConfiguration.isStream() || newConfiguration.isBaseline()) {
            title = getUniqueTitle(title, newConfiguration.getType(),
                    newConfiguration.getComponent());
        }
        newConfiguration.setName(title);

        if (description != null)
            newConfiguration.setDescription(description);
        /*
         * Baselines are created immutable
         */
        if (configurationType.getValue() == 1) {
            newConfiguration.setImmutable(true);
        }

        // The saved item goes into the cache before delivered changes are started, so that step
        // can look the new stream up. The method returns the object passed in, not the saved copy.
        Configuration updatedConfig = getRepositoryItemService().saveItem(
                newConfiguration);
        this.cacheManager.handleReplaceConfiguration(updatedConfig);

        // On creation of a stream from a baseline with dependents
        // declare all of the dependents as "delivered" in the new stream
        if (updatedConfig.isStream() && parent != null) {
            initiateDeliveredChangeUpdates(updatedConfig, parent);
        }

        return newConfiguration;
    }

    // Escapes the LIKE wildcards '%' and '_' and the escape character itself by putting a
    // backslash in front of each, so the value matches literally. For example, "a_b%" becomes
    // "a\_b\%" and "x\y" becomes "x\\y". Every other character is copied unchanged, and an empty
    // string yields an empty string.
    private static String escapeLike(String value) {
        StringBuilder buf = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each case falls through to the single append on purpose, so all three characters get
            // the same backslash prefix.
            switch (c) {
            case '\\':
            case '_':
            case '%':
                buf.append('\\');
            }
            buf.append(c);
        }
        return buf.toString();
    }

}
