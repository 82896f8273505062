package com.ibm.rdm.repotools.commands.upgrade.migration.fgc;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLockGraphMetadata;
import com.ibm.rdm.fronting.server.common.jena.core.VVC;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.storage.URIList;
import com.ibm.rdm.fronting.server.services.locks.ILockGraph;
import com.ibm.rdm.fronting.server.services.locks.LockGraphRehasherBase;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.team.repotools.command.ILog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.osgi.util.NLS;

/**
 * Rehashes folder-based, {@code RequestScoped} lock graphs, moving them to an FGC-based, {@code VVC-scoped} LockService.
 */
public class LockServiceUpgrade2FgcRehasher extends LockGraphRehasherBase {
    private final Collection<URIUtil.ParsedURI> listLockGraphUris;
    private final MapOfProjectAreasWComponents mapProjectUuidToOrigComponent;
    private final ILog log;
    private final boolean bMigrate5xLocks;
    private final IConfigurationCacheService configurationCacheService;
    private final IDefaultConfigurationService defaultConfigurationService;

    private HashMap<String, String> mapProjectDefaultConfigs = null;
    private boolean bGraphMetadataContextUpdated = false;

    /**
     * Constructs an LockService Rehasher.
     *
     * @param listLockGraphUris A list of URIs to rehash.
     * @param mapProjectUuidToOrigComponent Map of all project areas known to the migration tool
     * @param bMigrate5xLocks Whether 5.x locks must be rehashed
     * @param configurationCacheService The service to be used to determine project contexts
     */
    protected LockServiceUpgrade2FgcRehasher(URIList listLockGraphUris,
            MapOfProjectAreasWComponents mapProjectUuidToOrigComponent, ILog log, boolean bMigrate5xLocks,
            IConfigurationCacheService configurationCacheService,
            IDefaultConfigurationService defaultConfigurationService) {
        this.listLockGraphUris = listLockGraphUris;
        this.mapProjectUuidToOrigComponent = mapProjectUuidToOrigComponent;
        this.log = log;
        this.bMigrate5xLocks = bMigrate5xLocks;
        this.configurationCacheService = configurationCacheService;
        this.defaultConfigurationService = defaultConfigurationService;
    }

    /**
     * Executes the process of rehashing.
     */
    protected void execute() {
        // Search for lock graph uris referencing an unknown project
        final Iterator<URIUtil.ParsedURI> iteratorLockGraphs = listLockGraphUris.iterator();
        while (iteratorLockGraphs.hasNext()) {
            final String sLockGraphUuid = iteratorLockGraphs.next().toLastSegment();
            final String sLockGraphContextUuid = lockGraphUuid2ContextUuid(sLockGraphUuid);

            if (sLockGraphContextUuid == null) {
                // Entries named version and graphData are removed like every other entry without a
                // context, but without a warning.
                iteratorLockGraphs.remove();

                // The version and graph metadata entries are expected here; don't warn about them
                if ("version".equals(sLockGraphUuid)
                        || "graphData".equals(sLockGraphUuid)) {
                    continue;
                }

                log.logWarning(
                        NLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).fgcMigration_Locks_UnknownGraphNameFormat, sLockGraphUuid));
                continue;
            }

            // A context that parses but is not in the project map has its graph skipped with a
            // warning and left where it is.
            if (!mapProjectUuidToOrigComponent.containsKey(sLockGraphContextUuid)) {
                iteratorLockGraphs.remove();
                log.logWarning(NLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).fgcMigration_Locks_SkippingResource, sLockGraphUuid));
            }
        }

        // initialize must run after pruning so that only the remaining URIs are rehashed.
        initialize(listLockGraphUris);
        rehash(true);
    }

    @Override
    protected Model loadGraphMetadataModel() {
        Model modelLockGraphMetadata = super.loadGraphMetadataModel();
        // Without a metadata model there are no graph sizes to move. The null is passed on to the
        // caller unchanged.
        if (modelLockGraphMetadata == null) {
            return null;
        }

        // Move the graph sizes of lock graphs in known project areas to their original component
        final ArrayList<Pair<String, Literal>> listNewGraphSizes = new ArrayList<Pair<String, Literal>>();
        StmtIterator iteratorGraphSize = modelLockGraphMetadata.listStatements(null, RRMLockGraphMetadata.lockGraphSize,
                null);
        while (iteratorGraphSize.hasNext()) {
            Statement stmtGraphSize = iteratorGraphSize.next();

            Resource resourceContext = stmtGraphSize.getSubject();
            URIUtil.ParsedURI uriContext = URIUtil.parse(resourceContext.getURI());
            MapOfProjectAreasWComponents.ProjectAreaInfo projectArea = mapProjectUuidToOrigComponent
                    .get(uriContext.toLastSegment());

            if (projectArea != null) {
                listNewGraphSizes.add(Pair.of(projectArea.getOriginalComponent().getUri(),
                        stmtGraphSize.getObject().asLiteral()));
                // The size is removed through the iterator itself, which is what allows it to be
                // deleted while iterating. Its copy under the original component's URI is added
                // after the loop.
                iteratorGraphSize.remove();
                // When this flag is set, saveGraphMetadataModel logs that the graph metadata was
                // upgraded.
                bGraphMetadataContextUpdated = true;
            }
        }

        for (Pair<String, Literal> pairNewGraphSize : listNewGraphSizes) {
            Resource resourceContextNew = modelLockGraphMetadata.createResource(pairNewGraphSize.getLeft());
            resourceContextNew.addLiteral(RRMLockGraphMetadata.lockGraphSize, pairNewGraphSize.getRight());
        }

        return modelLockGraphMetadata;
    }

    @Override
    protected IServiceResponse saveGraphMetadataModel() {
        IServiceResponse response = super.saveGraphMetadataModel();
        if (bGraphMetadataContextUpdated) {
            log.logInfo(((Messages) RRSNLS.getNLS(Messages.class)).fgcMigration_Locks_GraphMetadataUpgraded);
        }
        return response;
    }

    protected boolean applyContextAndConfirmMustBeRehashed(ILockGraph lockGraph, IServiceResponse serviceResponse,
            String sLockGraphOriginalContextUuid) {
        final MapOfProjectAreasWComponents.ProjectAreaInfo projectAreaGraphContext = mapProjectUuidToOrigComponent
                .get(sLockGraphOriginalContextUuid);
        // Returning false means the graph is not rehashed because its original context is not a
        // known project area.
        if (projectAreaGraphContext == null) {
            return false;
        }

        // The graph is re-scoped to the URI of the project area's original component.
        lockGraph.setComponent(projectAreaGraphContext.getOriginalComponent().getUri());
        return true;
    }

    protected boolean deletingOldLockGraph(String sUri) {
        log.logInfo(NLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).fgcMigration_Locks_MovingFrom, sUri));
        // This always returns true, so every old lock graph is deleted once it has been moved. The
        // return value only adds a log line.
        return true;
    }

    protected void handleBulkLockDeletionResults(Collection<IServiceExchange> listDeletions) {
        // There's nothing special to check for lock graph. Report all as standard bulk deletions

        ServiceUpgrade2FgcHelper.checkBulkDeletions(listDeletions, log);
    }

    protected boolean creatingNewLockGraph(ILockGraph lockGraph) {
        final String uri = lockGraph.getURI();

        // If a graph already exists at the target URI, it wins. The graph being migrated is not
        // written there, and it is not checked for missing configurations.
        if (ServiceUpgrade2FgcHelper.resourceExistsInStorage(uri)) {
            // A lock graph already exists at the new URI: keep it and skip creating the current one

            log.logInfo(NLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).fgcMigration_Locks_KeepingExisting, uri));
            return false;
        } else {
            log.logInfo(NLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).fgcMigration_Locks_MovingTo, uri));

            // The configuration backfill happens only for graphs that will actually be created,
            // and only when 5.x locks are being migrated.
            if (bMigrate5xLocks) {
                // Locks without a configuration get the default configuration of the component's project

                ensureLocksHaveConfiguration(lockGraph);
            }

            return true;
        }
    }

    @Override
    protected void handleBulkLockCreationResults(Collection<IServiceExchange> listCreations) {
        // Failures are reported first, then the base class does its own handling of the same
        // results.
        ServiceUpgrade2FgcHelper.checkBulkCreations(listCreations, log);
        super.handleBulkLockCreationResults(listCreations);
    }

    protected void updateVersionMappings(QueryScopeParameters queryScopeParams) {
        // A failure to map versions is logged as a warning for that configuration, and the
        // migration goes on.
        try {
            configurationCacheService.updateVersionMappings(queryScopeParams, false);
        } catch (Exception e) {
            log.logWarning(NLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).fgcMigration_Locks_FailedToMapLockGraphs,
                    queryScopeParams.getConfigurationUri(), e.getMessage()));
        }
    }

    protected String getProjectForComponent(String sComponentUri) {
        return configurationCacheService.getAssociatedContext(sComponentUri);
    }

    /**
     * graphData is the name of the metadata entry that execute excludes from rehashing.
     */
    protected void cannotRehashDueToMissingLockGraphMetadata(Exception exception) {
        log.logWarning(NLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).fgcMigration_Locks_GraphMetadataNotAvailable,
                "graphData", exception.getMessage()));
    }

    protected void exceptionWhenRetrievingLockGraph(IServiceExchange input, RuntimeException exception) {
        // The URI stays null, and is shown as null in the warning, when the request parameters are
        // not StorageParams.
        String sLockGraphUri = null;

        final ServiceParams params = input.getRequest().getParameters();
        if (params instanceof StorageParams) {
            final StorageParams storageParams = (StorageParams) params;
            sLockGraphUri = storageParams.getURI();
        }

        log.logWarning("WARNING: Cannot retrieve a lock graph at <" + sLockGraphUri + ">: " + exception.getMessage() + //$NON-NLS-1$//$NON-NLS-2$
                "\nThis lock graph will be skipped and the migration will continue. You may need to relock some artifacts after the migration."); //$NON-NLS-1$
    }

    protected void exceptionWhenCalculatingLockGraphUri(String sComponentUri, String sLockedResourceUri,
            Exception exception) {
        log.logWarning(NLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).fgcMigration_Locks_FailedToResolveGraphUrl, new Object[] {
                sLockedResourceUri, sComponentUri, exception.getMessage() }));
    }

    /**
     * Ensure all locks of the current graph have a configuration property set by setting missing ones to the default
     * configuration of the project associated with their component. This will not set any property if there is no
     * such default configuration.
     *
     * @param lockGraph Lock graph to audit. Cannot be {@code null}.
     */
    private void ensureLocksHaveConfiguration(ILockGraph lockGraph) {
        Resource resourceConfiguration = null;

        // Loop through all locks of this graph. If a configuration property is missing then add one with the
        // default configuration, which is looked up only once
        final ResIterator iteratorLocks = lockGraph.lockIterator();
        while (iteratorLocks.hasNext()) {
            Resource resourceLock = iteratorLocks.next();

            final Statement statementConfiguration = resourceLock.getProperty(VVC.configuration);
            if (statementConfiguration != null) {
                continue;
            }

            if (resourceConfiguration == null) {
                // Without a default configuration the locks are left untouched
                final String sConfigurationUri = getDefaultConfigurationInComponent(lockGraph.getComponent());
                if (sConfigurationUri != null) {
                    resourceConfiguration = resourceLock.getModel().createResource(sConfigurationUri);
                } else {
                    // Returning here, before any addProperty call, leaves the graph
                    // all-or-nothing: either every lock without a configuration gets one, or none
                    // does.
                    return;
                }
            }

            resourceLock.addProperty(VVC.configuration, resourceConfiguration);
        }
    }

    private String getDefaultConfigurationInComponent(String sLocksComponentUri) {
        String sConfigurationUri = null;

        // If no project is associated with the component, this returns null without querying or
        // caching. The caller then leaves the locks untouched.
        final String sProjectUri = getProjectForComponent(sLocksComponentUri);
        if (sProjectUri != null) {
            // containsKey is used rather than a null check on get, because a null default
            // configuration is cached too. A project without one is then queried and warned about
            // only once per run.
            if (mapProjectDefaultConfigs != null && mapProjectDefaultConfigs.containsKey(sProjectUri)) {
                // Either it's cached already
                sConfigurationUri = mapProjectDefaultConfigs.get(sProjectUri);
            } else {
                // Or retrieve it from the default configuration service and cache it, even when there is none
                final RestParams restParams = new RestParams();
                restParams.setProjectContext(sProjectUri);
                sConfigurationUri = defaultConfigurationService.getDefaultProjectConfiguration(restParams);

                if (mapProjectDefaultConfigs == null) {
                    mapProjectDefaultConfigs = new HashMap<String, String>();
                }
                // The value can be null on purpose. That entry records a project that has no
                // default configuration.
                mapProjectDefaultConfigs.put(sProjectUri, sConfigurationUri);

                if (sConfigurationUri == null) {
                    log.logWarning(NLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).fgcMigration_Locks_NoDefaultConfigToMap,
                            sProjectUri));
                }
            }
        }
        return sConfigurationUri;
    }
}
