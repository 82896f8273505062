/*
 * Builds the artifact migration handler and assembles, for each concept URI, the history a
 * migration needs. The constructor takes platform services from the Activator and ServiceManager
 * and wires them into converters, a storage DAO and an ArtifactMigrator.
 * getConceptMigrationHandler passes these shared objects, plus a VersionFinder and a
 * ConceptInfoFetcher bound to this instance, to a new per-concept handler. The fetcher runs the
 * steps in a fixed order: version rows, then resource rows, then item states per resource, then
 * original item states, then a sort by modified timestamp, and last the archived-state
 * augmentation.
 */
package com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.storage06.ArtifactConverter;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.storage06.BindingConverter;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.requirements.ArtifactFormatFinder;
import com.ibm.rdm.fronting.server.services.types.ITypeInformationProvider;
import com.ibm.rdm.fronting.server.services.uid.ICorrelator;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.users.IContributorFinder;
import com.ibm.rdm.fronting.server.services.vvc.JAFConfigurationManagementUtil;
import com.ibm.rdm.repotools.internal.migration.m06.IConceptInfoProcessor;
import com.ibm.rdm.repotools.internal.migration.m06.Migration06DAO;
import com.ibm.rdm.repotools.internal.migration.m06.Migration06DAO_QueryItemStatesForItem;
import com.ibm.rdm.repotools.internal.migration.m06.exceptions.Migration06Exception;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.BaseMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.types.EnumerationIdHelper;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.types.FolderUuidHelper;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.types.IFolderUuidHelper;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConceptInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConfigInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.IConceptMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.model.IStateInfoHandler;
import com.ibm.rdm.repotools.internal.migration.m06.model.StateInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformInput;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformedItem;
import com.ibm.rdm.repotools.internal.migration.m06.model.VersionInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.VersionMappingPredecessorInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.VersionPredecessorBuilder;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06PerfMetrics;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.artifacts.model.IArtifactHandle;
import com.ibm.rdm.service.artifacts.model.IBindingContainerHandle;
import com.ibm.rdm.service.content.IContentConverter;
import com.ibm.rdm.service.core.provider.IArtifactFactory;
import com.ibm.rdm.service.core.provider.IFolderFactory;
import com.ibm.rdm.service.core.provider.IModelItemTypeFinder;
import com.ibm.rdm.service.core.provider.ITypeFactory;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.team.jfs.resource.internal.query.BaseResourceQueryModel;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.IConfigurationManagementImportService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("restriction")
public class ArtifactMigrationHandler extends BaseMigrationHandler {

    /**
     * Logger used by the instance methods and by ConceptInfoFetcher; VersionFinder writes to the
     * separate static logger declared further down.
     */
    private static final Log log = LogFactory.getLog(ArtifactMigrationHandler.class);

    /**
     * Storage area of the Resources service, returned unchanged by getIdentifiableStorageAreaName.
     */
    private final String STORAGE_AREA_NAME = RRCConstants.Service.Resources.getStorageName();
    /**
     * Built once in the constructor and shared by every ArtifactConceptMigrationHandler this
     * instance creates.
     */
    private final IArtifactMigrator<IArtifact> migrator;
    private final IArtifactFactory artifactFactory;
    private final IFolderFactory folderFactory;
    private final Migration06DAO dao;
    private final ILocalConfigurationManagementService configService;
    /**
     * Wraps the artifact and binding converters; the same instance is given to the migrator and to
     * every concept handler, so they all convert through one object.
     */
    private final ArtifactMigrationHandlerDAO artifactMigrationHandlerDAO;
    private final IServiceInfoRegistry serviceInfo;
    private final IFolderUuidHelper folderUuidHelper;
    private final Migration06PerfMetrics migrationMetrics;
    private final IModelItemHandleToUriConverter uriConverter;
    private final SystemPropertiesParser systemPropsParser;
    /**
     * Applied last to each fetched ConceptInfo; if it fails, the fetcher keeps the sorted but
     * unaugmented info.
     */
    private final IConceptInfoProcessor archivedStateAugmentor;
    private final IUriToModelItemHandleConverter uriToHandle;
    private final ArtifactFormatFinder  formatFinder;
    private final IModelItemTypeFinder typeFinder;

    /**
     * The construction order matters: contributorFinder and the enumeration helper must exist
     * before UpgradeArtifactConverter, the converters before ArtifactMigrationHandlerDAO, and that
     * DAO, folderUuidHelper and systemPropsParser before ArtifactMigrator, because each is a
     * constructor argument of the next.
     */
    public ArtifactMigrationHandler(ICorrelator<String, String> uriCorrelator, 
                                    IUriToModelItemHandleConverter uriToHandle,
                                    IModelItemTypeFinder typeFinder,
                                    ITypeInformationProvider typeInfo, 
                                    Migration06DAO dao,
                                    IMigrationUtilitiesDAO migrationUtilitiesDAO,
                                    Migration06PerfMetrics migrationMetrics,
                                    IConceptInfoProcessor archivedStateAugmentor,
                                    ArtifactFormatFinder  formatFinder) {
        this.dao = dao;
        this.migrationMetrics = migrationMetrics;
        this.archivedStateAugmentor = archivedStateAugmentor;
        // typeFactory and contentConverter are only needed to build the artifact converter, so
        // they stay local and are not kept as fields.
        ITypeFactory typeFactory = ((ITypeFactory) Activator.getInstance().getService(ITypeFactory.class));
        this.artifactFactory = (IArtifactFactory) Activator.getInstance().getService(IArtifactFactory.class);
        this.folderFactory = ((IFolderFactory) Activator.getInstance().getService(IFolderFactory.class));
        this.serviceInfo = ((IServiceInfoRegistry) ServiceManager.getService(this, IServiceInfoRegistry.class));
        this.configService = (ILocalConfigurationManagementService) Activator.getInstance().getService(ILocalConfigurationManagementService.class);
        this.uriConverter = (IModelItemHandleToUriConverter) Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
        IContentConverter contentConverter = (IContentConverter) Activator.getInstance().getService(IContentConverter.class);
        IContributorFinder contributorFinder = getContributorFinder();
        EnumerationIdHelper enumIdHelper = new EnumerationIdHelper(migrationUtilitiesDAO);
        // The converter gets the Resources fronting URL with a trailing "/" appended, so relative
        // resource names can be joined to it directly.
        ArtifactConverter artifactConverter = new UpgradeArtifactConverter(uriCorrelator, uriConverter, uriToHandle,
                        contributorFinder, typeInfo, this.artifactFactory, typeFactory, this.folderFactory,
                        enumIdHelper.getUuidFromEnumerationUriFn(), contentConverter, getFrontingUri() + "/", migrationMetrics);
        BindingConverter bindingConverter = new BindingConverter(uriToHandle, this.artifactFactory);
        // uriToHandle feeds both this DAO and the migrator, and it is also kept as a field for the
        // concept handlers.
        this.artifactMigrationHandlerDAO = new ArtifactMigrationHandlerDAO(uriToHandle, artifactConverter, bindingConverter);
        this.folderUuidHelper = new FolderUuidHelper(migrationUtilitiesDAO);
        this.formatFinder = formatFinder;
        this.systemPropsParser = new SystemPropertiesParser(contributorFinder, migrationMetrics);
        this.migrator = new ArtifactMigrator(uriToHandle, artifactMigrationHandlerDAO, folderUuidHelper, systemPropsParser, formatFinder);
        this.uriToHandle = uriToHandle;
        this.typeFinder = typeFinder;
    }

    @Override
    public String getIdentifiableStorageAreaName() {
        return STORAGE_AREA_NAME;
    }

    @Override
    public IConceptMigrationHandler<TransformInput, List<TransformedItem>> getConceptMigrationHandler(ConceptInfo concept) {
        return new ArtifactConceptMigrationHandler(this.migrationMetrics, 
                                                   this.uriToHandle,
                                                   this.uriConverter,
                                                   this.typeFinder,
                                                   this.folderFactory,
                                                   new VersionFinder(),
                                                   concept, 
                                                   new ConceptInfoFetcher(), 
                                                   this.migrator, 
                                                   this.artifactMigrationHandlerDAO, 
                                                   getContentConverter(), 
                                                   getContributorFinder(), 
                                                   this.folderUuidHelper, 
                                                   this.systemPropsParser, 
                                                   this.formatFinder);

    }

    /**
     * Finds the version URI that a concept has in the parent of a given configuration, for use by
     * PartnerFinder.
     */
    private final class VersionFinder
                    implements PartnerFinder.IVersionFinder {
        @Override
        public Optional<String> getVersionInParentConfiguration(String configurationUuid, String conceptUri) throws Migration06Exception {
            // A null argument fails here with IllegalArgumentException before any repository
            // access.
            Preconditions.checkArgument(configurationUuid != null);
            Preconditions.checkArgument(conceptUri != null);

            try {
                IConfiguration config = ArtifactMigrationHandler.this.dao.getConfiguration(configurationUuid);

                // A configuration that cannot be found is not an error: it is logged and reported
                // as "no version".
                if (config == null) {
                    ArtifactMigrationHandler.logger.warn(String.format("Could not find the configuration for configurationId: %s and conceptUri: %s",
                                    configurationUuid, conceptUri));
                    return Optional.absent();
                }

                // The configuration's id is its URI, and the config service below works with URIs
                // rather than item UUIDs.
                String configurationUri = ((Configuration) config).getId();

                ILocalConfigurationManagementService configService = ArtifactMigrationHandler.this.configService;
                String parentConfig = configService.getParent(configurationUri);

                // A configuration without a parent drops through to the final absent return.
                if (parentConfig != null) {
                    String versionUri = configService.getVersionInConfiguration(parentConfig, conceptUri);
                    // fromNullable turns "concept not present in the parent" into absent instead
                    // of an Optional holding null.
                    return Optional.fromNullable(versionUri);
                }
            } catch (TeamRepositoryException e) {
                // Repository failures are rethrown as Migration06Exception so callers only deal
                // with the migration exception type.
                throw new Migration06Exception(e);
            }

            return Optional.absent();
        }
    }

    /**
     * Static logger used by VersionFinder for the missing-configuration warning.
     */
    private static final Log logger = LogFactory.getLog(ArtifactMigrationHandler.class);

    /**
     * Produces the ConceptInfo for one concept: raw query result, original states attached,
     * versions ordered by modified timestamp, then archived states added.
     */
    private final class ConceptInfoFetcher
                    implements ArtifactConceptMigrationHandler.IConceptInfoFetcher {
        @Override
        public Optional<ConceptInfo> fetch(String conceptUri) throws Migration06Exception {
            try {
                // Absent here means the resource query found no rows, and absent is returned to
                // the caller unchanged.
                Optional<ConceptInfo> conceptInfo = ArtifactMigrationHandler.this.getConceptInfo(conceptUri);
                if (conceptInfo.isPresent()) {
                    log.debug("ConceptInfoFetcher fetched an (unorderd) concept info for " + conceptUri + " isVersioned=" + ((ConceptInfo)conceptInfo.get()).isVersioned());
                    
                    ConceptInfo conceptToOrder = conceptInfo.get();
                    // Original states are attached to the unsorted instance before sorting, so the
                    // sort works on states that already carry their fetched items.
                    populateOriginalStates(conceptToOrder);
                    conceptInfo = Optional.of(ConceptInfo.sortByVersionUsingModifiedTimestamp(conceptToOrder));
                    log.debug("ConceptInfoFetcher fetched states and ordered concept info for " + conceptUri + " isVersioned=" + conceptInfo.get().isVersioned());
                    try {
                        conceptToOrder = conceptInfo.get();
                        // Augmentation is best effort: a Migration06Exception or RuntimeException
                        // from it is logged and conceptInfo still holds the sorted result from the
                        // previous step.
                        conceptInfo = Optional.of(archivedStateAugmentor.process(conceptToOrder));
                        log.debug("Augmented conceptInfo isVersioned="+conceptInfo.get().isVersioned());
                    } catch (Migration06Exception | RuntimeException e) {
                        log.error("Failed to augment conceptInfo ", e);
                    }
                }
                
                return conceptInfo;
            } catch (TeamRepositoryException e) {
                // Only TeamRepositoryException from the query and state fetch is wrapped here;
                // Migration06Exception passes through unchanged.
                throw new Migration06Exception(e);
            }
        }
    }

    /**
     * Batch size handed to each per-resource item-state query in addStateInfo.
     */
    private static final int DB_FETCH_SIZE = 1000;

    /**
     * Queries every storage resource of the concept and adds the item states of each one to a new
     * ConceptInfo, together with version and configuration data when the resource has version
     * rows. Returns absent when the resource query yields no rows.
     */
    private Optional<ConceptInfo> getConceptInfo(String conceptUri) throws TeamRepositoryException, Migration06Exception {
        log.debug("Getting concept info for " + conceptUri);
        try {
            ConceptInfo conceptInfo = new ConceptInfo(conceptUri);

            // query the version info...
            Multimap<String, VersionRow> versionRows = getVersionRows(conceptUri);

            // query to get the state info...
            BaseResourceQueryModel.ResourceQueryModel model = BaseResourceQueryModel.ResourceQueryModel.ROOT;
            IDataQuery resourceQuery = IDataQuery.FACTORY.newInstance(model);
            // The inline indices are the column positions read later with row.getString(0),
            // getUUID(1) and getBoolean(2); reordering this array requires changing those reads.
            ISelectionElement[] select = { model.uri(), // 0
                            model.itemId(), // 1
                            model.archived(), // 2
            };
            resourceQuery.select(select);

            // The check below determines if a storage URI contains the string
            // "**" which means to include this resource and all children.
            Set<String> storageUris = Sets.newHashSet(versionRows.keySet());
            // Keys of versionRows are storage ids derived from version URIs, so this tests whether
            // any of them uses the "**" pattern.
            boolean containsStarStar = storageUris.stream().anyMatch(storageUri -> storageUri.contains("**"));

            // If there were no version rows, then we will use the storageId
            // instead of the configuration ID.
            // This would be the case for unversioned resources,
            if (versionRows.isEmpty() || containsStarStar) {
                log.debug("versionRows: " + versionRows.size() + ", containsStarStar: " + containsStarStar + ".  Adding storage URI for concept " + conceptUri);
                storageUris.add(getStorageId(conceptUri));
            }

            // The helper returns both the IN predicate and the values for its parameters; those
            // values must be passed to queryData below, in this order, to bind the arguments.
            JAFConfigurationManagementUtil.InClauseObject inStringList = JAFConfigurationManagementUtil.inStringList(model.uri(), resourceQuery, storageUris);
            resourceQuery.filter(inStringList.predicate);

            // Duplicate resource rows are removed so that one resource's states are not queried
            // and added more than once.
            resourceQuery.distinct();

            // execute the query...
            IServerQueryService serverQueryService = (IServerQueryService) Activator.getInstance().getService(IServerQueryService.class);
            // try-with-resources closes the query result even when a state query throws partway
            // through the rows.
            try (IDataQueryResult resourceQueryResult = serverQueryService.queryData(resourceQuery, inStringList.values.toArray());) {
                if (resourceQueryResult.hasNext()) {
                    VersionPredecessorBuilder predecessorBuilder = new VersionPredecessorBuilder();
                    while (resourceQueryResult.hasNext()) {
                        IDataRow row = resourceQueryResult.nextDataRow();
                        String uri = row.getString(0);
                        UUID itemId = row.getUUID(1);
                        boolean archivedBoolean = row.getBoolean(2);

                        // if there is no version row for this resource uri...
                        if (!versionRows.containsKey(uri)) {
                            addStateInfo(conceptInfo, itemId, archivedBoolean, uri, Optional.absent());
                        } else {
                            // There may be more than one version row underneath
                            // the folder resource uri.
                            // In this case we must read each version row and
                            // create a list of version infos.
                            for (VersionRow versionRow : versionRows.get(uri)) {
                                // This is the fronting uri, as in
                                // resources/项目/folders/a/x
                                String storageURI = RRCConstants.Service.getRDMFrontSideURL() + "/" + uri;

                                // The row's current flag chooses MapType current or notCurrent;
                                // creation time and modifier come from the version row, not from
                                // the resource row.
                                ConfigInfo configInfo = new ConfigInfo(versionRow.configurationItemId.getUuidValue(),
                                                versionRow.changesetItemId.getUuidValue(), versionRow.isCurrent ? IConfigurationManagementImportService.MapType.current : IConfigurationManagementImportService.MapType.notCurrent,
                                                versionRow.created, versionRow.modifiedBy.getUuidValue());
                                Optional<VersionInfo> versionInfo;
                                // A row without a version URI adds states with no VersionInfo and
                                // adds nothing to the predecessor chain.
                                if (versionRow.versionUri != null) {
                                    VersionInfo v = new VersionInfo(conceptUri, versionRow.versionUri, versionRow.isInternal);
                                    v.addConfigInfo(configInfo);
                                    versionInfo = Optional.of(v);

                                    // Build the predecessor info for this
                                    // version
                                    VersionMappingPredecessorInfo predInfo = new VersionMappingPredecessorInfo(versionRow.itemId,
                                                    Optional.fromNullable(versionRow.previousVersionItemId), versionRow.versionUri);
                                    predecessorBuilder.process(predInfo);

                                } else {
                                    versionInfo = Optional.absent();
                                }
                                addStateInfo(conceptInfo, itemId, archivedBoolean, storageURI, versionInfo);
                            }
                        }
                    }

                    // Predecessors are built only after every row has been processed, so links
                    // between versions read in any order can be resolved.
                    conceptInfo.setVersionPredecessors(predecessorBuilder.build());

                    return Optional.of(conceptInfo);
                } else {
                    return Optional.absent();
                }
            }
        } finally {
            log.debug("Finished getting concept info for " + conceptUri);
        }
    }

    /**
     * Runs a state query for one storage resource and adds every StateInfo it returns to
     * conceptInfo. The predecessor argument of the callback is not used; predecessors come from
     * the version rows instead.
     */
    private void addStateInfo(ConceptInfo conceptInfo, UUID itemId, boolean archivedBoolean, String storageURI, Optional<VersionInfo> versionInfo)
                    throws TeamRepositoryException, Migration06Exception {
        Migration06DAO_QueryItemStatesForItem daoQueryItemStates = new Migration06DAO_QueryItemStatesForItem(storageURI, itemId
                        .getUuidValue(), archivedBoolean, versionInfo, this.migrationMetrics);
        try {
            daoQueryItemStates.queryAndQueueConcepts(new IStateInfoHandler() {
                @Override
                public void handle(StateInfo state, Optional<VersionMappingPredecessorInfo> vmp) {
                    conceptInfo.addState(state);
                }
            }, DB_FETCH_SIZE);
        } catch (Exception e) {
            throw new Migration06Exception(e);
        }
    }

    /**
     * One row of the version query; the fields hold columns 0 to 8 in the order of the select
     * array in getVersionRows.
     */
    private class VersionRow {
        String versionUri;
        UUID configurationItemId;
        UUID changesetItemId;
        Boolean isCurrent;
        Timestamp created;
        UUID modifiedBy;
        Boolean isInternal;
        UUID itemId;
        UUID previousVersionItemId;

    }

    /**
     * Returns the live versions of a concept grouped by the storage id of each version URI. Only
     * rows whose concept matches, that are not deleted, and that have a configuration and a
     * non-null change set are read. Several versions of one storage resource end up under one key.
     */
    private Multimap<String, VersionRow> getVersionRows(String conceptUri) throws TeamRepositoryException {
        log.debug("Getting version rows for " + conceptUri);
        try {
            BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
            IDataQuery versionQuery = IDataQuery.FACTORY.newInstance(model);
            ISelectionElement[] select = { model.version(),  // 0
                            model.configuration().itemId(), // 1
                            model.changeSet().itemId(),     // 2
                            model.current(),                // 3
                            model.creationTime(),           // 4
                            model.modifiedBy().itemId(),    // 5
                            model.internal(),               // 6
                            model.itemId(),                 // 7
                            model.previousVersion().itemId() // 8
            };
            versionQuery.select(select);

            // The single parameter binds to the newStringArg placeholder in the concept filter.
            Object[] queryParams = { conceptUri };

            IPredicate conceptFilter = model.concept()._eq(versionQuery.newStringArg());
            IPredicate notDeleted = model.deleted()._isFalse();
            IPredicate confNotMissing = model.configuration()._isMissing()._not();
            // The change set must be both present and non-null; a missing or a null change set
            // excludes the row.
            IPredicate csNotMissing = model.changeSet()._isMissing()._not()._and(model.changeSet()._isNull()._not());
            versionQuery.filter(conceptFilter._and(notDeleted)._and(confNotMissing)._and(csNotMissing));
            // distinct stops repeated joins from giving the same version row twice.
            versionQuery.distinct();

            // execute the query...
            IServerQueryService serverQueryService = (IServerQueryService) Activator.getInstance().getService(IServerQueryService.class);
            try (IDataQueryResult versionQueryResult = serverQueryService.queryData(versionQuery, queryParams)) {
                // Hash keys with array-list values keep every row, including equal ones, in the
                // order they were read for each key.
                Multimap<String, VersionRow> multimap = MultimapBuilder.hashKeys().arrayListValues().build();
                while (versionQueryResult.hasNext()) {
                    IDataRow row = versionQueryResult.nextDataRow();
                    VersionRow versionRow = new VersionRow();
                    versionRow.versionUri = row.getString(0);
                    versionRow.configurationItemId = row.getUUID(1);
                    versionRow.changesetItemId = row.getUUID(2);
                    versionRow.isCurrent = row.getBoolean(3);
                    versionRow.created = row.getTimestamp(4);
                    versionRow.modifiedBy = row.getUUID(5);
                    versionRow.isInternal = row.getBoolean(6);
                    versionRow.itemId = row.getUUID(7);
                    versionRow.previousVersionItemId = row.getUUID(8);
                    // This key is what getConceptInfo later compares with the resource URIs
                    // returned by its own query.
                    String storageId = getStorageId(versionRow.versionUri);
                    // The guard skips building the long message when debug logging is off.
                    if (log.isDebugEnabled()) {
                    	log.debug("Adding version row for " + conceptUri + " -> "
                    			+ "versionUri:" + versionRow.versionUri
                    			+ " configurationItemId:" + versionRow.configurationItemId
                    			+ " changesetItemId:" + versionRow.changesetItemId
                    			+ " isCurrent:" + versionRow.isCurrent
                    			+ " created:" + versionRow.created
                    			+ " modifiedBy:" + versionRow.modifiedBy
                    			+ " isInternal:" + versionRow.isInternal);
                    }
                    multimap.put(storageId, versionRow);
                }

                return multimap;
            }
        } finally {
            log.debug("Finished getting version rows for " + conceptUri);
        }
    }

    /**
     * Maps a fronting URI to a storage id of the form "storage/<storage name>/<JFS resource
     * name>". For example, a service with storage name "rs" and resource name "abc" gives
     * "storage/rs/abc".
     */
    private String getStorageId(String frontingUri) {
        IRRSResourceMapping mapping = this.serviceInfo.getResourceMapping(frontingUri);
        // Find the storage ID for this URI
        RRCConstants.Service service = mapping.getAssociatedServiceInfo();
        String name = mapping.getJFSResourceName();
        return "storage/" + service.getStorageName() + "/" + name;
    };

    /**
     * Fetches the full repository item for every state of the concept and stores it on the
     * matching StateInfo. Handles are fetched in batches of 2048 and indexed by item id and state
     * id.
     */
    @SuppressWarnings("unchecked")
    private void populateOriginalStates(ConceptInfo conceptInfo) throws TeamRepositoryException {
        List<IAuditableHandle> stateHandles = new ArrayList<IAuditableHandle>();
        for (StateInfo state : conceptInfo.getStates().values()) {
            stateHandles.add((IAuditableHandle) this.dao.createJfsItemHandle(state.getItemId(), state.getStateId()));
        }
        
        Table<String, String, IItem> table = HashBasedTable.create();
		// Example: 5000 state handles become batches of 2048, 2048 and 904, each fetched with a
		// single fetchStates call.
		List<List<IAuditableHandle>> partition = Lists.partition(stateHandles, 2048);

		for (List<IAuditableHandle> part : partition) {
			IAuditableHandle[] stateHandlesAr = part.toArray(new IAuditableHandle[part.size()]);
			IAuditable[] auditables = this.dao.fetchStates(stateHandlesAr, IRepositoryItemService.COMPLETE);
			for (IAuditable auditable : auditables) {
				IItem state = (IItem) auditable;
				// The table key is the pair of UUID strings, so a state is found again only when
				// both its item id and its state id match.
				table.put(state.getItemId().getUuidValue(), state.getStateId().getUuidValue(), state);
			}
		}
        
        for (StateInfo state : conceptInfo.getStates().values()) {
        	// A state with no fetched item gets null from the table and that null is set as its
        	// original state.
        	IItem stateItem = (IItem) table.get(state.getItemId(), state.getStateId());
            state.setOriginalState(stateItem);
        }
    }

    @Override
    public String getFrontingUri() {
        return RRCConstants.Service.Resources.getFrontingUrl();
    }

    @Override
    public boolean onlyMigratesVersionedResources() {
        return true;
    }

    @Override
    public boolean isConfigurationSensitive() {
        return true;
    }

    /**
     * Records mappings only for artifact or binding container items whose resource id starts with
     * "resources/" but not "resources/S_". Example: "resources/x1" with an IArtifactHandle gives
     * true, while "resources/S_x1" or a folder item gives false.
     */
    @Override
    public boolean getShouldRecordConceptMappingFor(String resourceId, IModelItem migratedItem) {
        if (resourceId.startsWith("resources/") && !resourceId.startsWith("resources/S_")) {
            // we record mappings for all physical artifacts
            if ((migratedItem instanceof IArtifactHandle) || (migratedItem instanceof IBindingContainerHandle)) {
                return true;
            }
        }
        return false;
    }
}
