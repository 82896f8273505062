/*
 * Manages scan configurations, scan results and per-file source code data for streams on the
 * server. Many public entry points resolve the stream's project area and wrap the real work in a
 * ProjectOperation run through the server process, whose run method calls a matching
 * WithoutProcess method. The methods that change stored file metadata take the stream's scan lock
 * through lockStreamOrTimeout, open components through a StreamHelper, write or delete metadata,
 * store the helper once and release the lock in a finally block. Configuration saves and deletes
 * go through runAsRetryable, which repeats the work on RetryableDatabaseException. XML transport
 * strings and IScdPropertyFile arrays are both turned into a List of TransportFile before reaching
 * the shared write paths.
 */
package com.ibm.team.enterprise.scd.internal.service;

import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.internal.metadata.query.common.RdfXmlConverter2;
import com.ibm.team.enterprise.jfs.commons.ResourceUtil;
import com.ibm.team.enterprise.jfs.commons.sdk.JfsClientUtil;
import com.ibm.team.enterprise.metadata.query.common.IMetadataQuery;
import com.ibm.team.enterprise.scd.common.AssertHelper;
import com.ibm.team.enterprise.scd.common.ResourceAlreadyExistsException;
import com.ibm.team.enterprise.scd.common.ScdCommonUtil;
import com.ibm.team.enterprise.scd.common.api.IScdPropertyFile;
import com.ibm.team.enterprise.scd.common.model.IComponentDirectoryHandle;
import com.ibm.team.enterprise.scd.common.model.IFileSourceCodeData;
import com.ibm.team.enterprise.scd.common.model.IScanConfiguration;
import com.ibm.team.enterprise.scd.common.model.IScanConfigurationHandle;
import com.ibm.team.enterprise.scd.common.model.IScanRequest;
import com.ibm.team.enterprise.scd.common.model.IScanResult;
import com.ibm.team.enterprise.scd.common.model.IScanResultHandle;
import com.ibm.team.enterprise.scd.common.model.IScanScheduleEntry;
import com.ibm.team.enterprise.scd.common.model.IStreamDirectory;
import com.ibm.team.enterprise.scd.common.model.ScanState;
import com.ibm.team.enterprise.scd.common.process.ProcessConstants;
import com.ibm.team.enterprise.scd.common.query.util.IScdQueryPage;
import com.ibm.team.enterprise.scd.internal.common.IScanRequestService;
import com.ibm.team.enterprise.scd.internal.common.IScdQueryService;
import com.ibm.team.enterprise.scd.internal.common.IScdService;
import com.ibm.team.enterprise.scd.internal.common.model.FileSourceCodeData;
import com.ibm.team.enterprise.scd.internal.common.model.ScanConfiguration;
import com.ibm.team.enterprise.scd.internal.common.model.ScdPackage;
import com.ibm.team.enterprise.scd.internal.common.transport.TransportFile;
import com.ibm.team.enterprise.scd.internal.common.transport.TransportProperty;
import com.ibm.team.enterprise.scd.internal.common.transport.TransportUtil;
import com.ibm.team.enterprise.scd.internal.service.helper.ComponentHelper;
import com.ibm.team.enterprise.scd.internal.service.helper.IComponentHelper;
import com.ibm.team.enterprise.scd.internal.service.helper.IStreamHelper;
import com.ibm.team.enterprise.scd.internal.service.helper.StreamHelper;
import com.ibm.team.enterprise.scd.internal.service.logging.ScanLogFactory;
import com.ibm.team.enterprise.scd.internal.service.nls.Messages;
import com.ibm.team.enterprise.scd.internal.service.scan.ScanUtil;
import com.ibm.team.enterprise.scd.internal.service.scan.ScanWorkspaceComparisonReport;
import com.ibm.team.enterprise.scd.internal.service.scan.ScanWorkspaces;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Instance fields only hold service references assigned in activate; per-call data such as stream
 * helpers, scan configurations and scan locks is created inside each method.
 */
@SuppressWarnings("deprecation")
public class ScdService extends AbstractScdService implements IScdService {
    /**
     * Number of attempts runAsRetryable makes before giving up; a runnable that always hits
     * RetryableDatabaseException runs five times.
     */
    private static final int MAX_NUM_RUN_RETRYABLE = 5;
    /**
     * Pause passed to Thread.sleep after each retryable failure, in milliseconds; five failures
     * add up to 5000 ms of waiting, since the pause also follows the last attempt.
     */
    private static final int DELAY_BEFORE_RETRY = 1000;
    /**
     * Handle to the administrator contributor, built from its UUID without fetching the item;
     * updateMetadataWorkspaces passes it to ScanWorkspaces.setupWorkspaces.
     */
    private static final IContributorHandle CONTRIBUTOR_HANDLE = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);

    /**
     * Collaborators resolved in activate; they are null until activate has run, so a method called
     * earlier fails on first use of any of them.
     */
    private IInternalScdService           internalScdService;
    private IProcessServerService         processService;
    private IScanService                  scanService;
    private IScdQueryService              scdQueryService;
    /**
     * Client for the JFS resource store where scan data is kept under slugs;
     * deleteScdResourcesBySlug uses it.
     */
    private JfsClientUtil                 jfsClient;
    private IScdArtifactUpdateService     scdArtifactUpdateService;
    private IScmService                   scmService;
    private IScmQueryService              scmQueryService;
    private IServerSideVersionedContentService serverSideVersionedContentService;
    private IScanRequestService           scanRequestService;

    /**
     * Shared static logger for enter and exit traces, incoming and outgoing transport data, and
     * errors swallowed during slug deletion.
     */
    public static EnterpriseLog           logger = new EnterpriseLog(ScdService.class);

    /**
     * Lifecycle hook that resolves each collaborator once so later calls read fields; some methods
     * still call getService directly for IInternalScdService or IProcessServerService.
     */
    @Override
    protected void activate() {
        super.activate();
        internalScdService = getService(IInternalScdService.class);
        processService = getService(IProcessServerService.class);;
        scanService = getService(IScanService.class);
        scdQueryService = getService(IScdQueryService.class);
        // The JFS client is built from a fixed identifier string; resource calls later name the
        // store explicitly as team_enterprise_scd.
        jfsClient = JfsClientUtil.makeDefaultClient(this, "com.ibm.team.enterprise.dependencyMetadata"); //$NON-NLS-1$
        scmService = getService(IScmService.class);
        scmQueryService = getService(IScmQueryService.class);
        scdArtifactUpdateService = getService(IScdArtifactUpdateService.class);
        serverSideVersionedContentService = getService(IServerSideVersionedContentService.class);
        scanRequestService = getService(IScanRequestService.class);
    }
    
    /**
     * Fetches the configuration's stream to find its project area, then runs the deletion as a
     * process operation with the single action delete, so process advice for that action applies
     * before deleteScanConfigurationWithoutProcess does the work.
     */
    @Override
    public void deleteScanConfiguration(final IScanConfiguration scanConfiguration) throws TeamRepositoryException {
        final IWorkspaceHandle streamHandle = scanConfiguration.getStream();
        IWorkspace stream = (IWorkspace) repositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
        IProjectArea projectArea = getProjectArea(stream);
        IServerProcess serverProcess = processService.getServerProcess(projectArea);
        serverProcess.adviseAndExecute(
            new ProjectOperation("com.ibm.teamz.source.code.data.DeleteScanConfigurationOperation", null, projectArea) { //$NON-NLS-1$

                @Override
                public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                    deleteScanConfigurationWithoutProcess(scanConfiguration);
                    // No operation report is produced; a failed delete surfaces only as an
                    // exception.
                    return null;
                }

                @Override
                public String[] getActions() throws TeamRepositoryException {
                    return new String[] {"delete"}; //$NON-NLS-1$
                }
            });
    }

    /**
     * Removes the stream's stored scan data, the configuration item and the stream's scan flag, in
     * that order, inside runAsRetryable. A retry repeats all three steps, so the first step must
     * tolerate resources that are already gone, which deleteScdResourcesBySlug does by checking
     * existence first and logging errors instead of throwing.
     */
    protected void deleteScanConfigurationWithoutProcess(final IScanConfiguration scanConfiguration) throws TeamRepositoryException {
        runAsRetryable(new IRunnable<Object>() {
            @Override
            public Object run() throws TeamRepositoryException {
                // delete scan data
                deleteScdResourcesBySlug(new String[] { ResourceUtil.ITEM_ID_DELIMITER + scanConfiguration.getStream().getItemId().getUuidValue() });
                // delete scan configuration
                repositoryItemService.deleteItem(scanConfiguration);
                // set scan configuration property
                scmService.setWorkspaceProperty(scanConfiguration.getStream(), "team.enterprise.scan.stream", "false", null, null); //$NON-NLS-1$ //$NON-NLS-2$
                // The Object result is unused; null is returned on success, which is also what
                // runAsRetryable yields after five retryable failures.
                return null;
            }
        });
    }

    /**
     * Builds a new, unsaved configuration for the stream with a schedule entry, a freshly created
     * pruning policy and the default migration level; nothing is written to the repository, so the
     * caller must pass the result to saveScanConfiguration.
     */
    @Override
    public IScanConfiguration createDefaultScanConfiguration(IWorkspaceHandle streamHandle) throws TeamRepositoryException {
        IScanConfiguration scanConfiguration = (IScanConfiguration) IScanConfiguration.ITEM_TYPE.createItem();
        IScanScheduleEntry scanSchedule = ScdPackage.eINSTANCE.getScdFactory().createScanScheduleEntry();
        // The interval is a constant; a caller wanting another value changes it on the returned
        // item before saving.
        scanSchedule.setScanInterval(3600L);
        scanConfiguration.setScanScheduleEntry(scanSchedule);
        scanConfiguration.setStream(streamHandle);
        scanConfiguration.setScanResultPruningPolicy(ScdPackage.eINSTANCE.getScdFactory().createScanResultPruningPolicy());
        ((ScanConfiguration)scanConfiguration).setMigrationLevel("6.0.3"); //$NON-NLS-1$
        return scanConfiguration;
    }

    /**
     * Runs the save under process advice with action create for a new item and modify otherwise;
     * the saved item leaves the anonymous operation through the IItemsResponse, because run can
     * only return an operation report.
     */
    @Override
    public IScanConfiguration saveScanConfiguration(final IScanConfiguration scanConfiguration) throws TeamRepositoryException {
        final IWorkspaceHandle streamHandle = scanConfiguration.getStream();
        IWorkspace stream = (IWorkspace) repositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
        IProjectArea projectArea = getProjectArea(stream);
        // Holder for the item saved inside run, read back after adviseAndExecute returns.
        final IItemsResponse response = ProcessCommon.createItemsResponse();
        IServerProcess serverProcess = processService.getServerProcess(projectArea);
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.source.code.data.SaveScanConfigurationOperation", null, projectArea) { //$NON-NLS-1$

            @Override
            public String[] getActions() throws TeamRepositoryException {
                // isNewItem picks the action, so process rules can treat first creation and later
                // edits differently.
                if (scanConfiguration.isNewItem()) {
                    return new String[] {"create"}; //$NON-NLS-1$
                }
                return new String[] {"modify"}; //$NON-NLS-1$
            }

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                // Stores the repository copy returned by the save, not the argument, so callers
                // receive the saved state.
                response.setClientItems(new IItem[] { saveScanConfigurationWithoutProcess(scanConfiguration) });
                return null;
            }

        });

        // Sets the scan flag once more after the operation, this time on the fetched stream item.
        scmService.setWorkspaceProperty(stream, "team.enterprise.scan.stream", "true", null, null); //$NON-NLS-1$ //$NON-NLS-2$
        // Returns the single client item that run placed in the response.
        return (IScanConfiguration) response.getFirstClientItem();
    }

    /**
     * Saves the configuration inside runAsRetryable. For a new item it first asks whether the
     * stream already has a configuration and, if so, throws ResourceAlreadyExistsException naming
     * the stream; an existing item skips that check. A new item with no migration level gets the
     * default level before saving.
     */
    protected IScanConfiguration saveScanConfigurationWithoutProcess(final IScanConfiguration scanConfiguration) throws TeamRepositoryException {
        return runAsRetryable(new IRunnable<IScanConfiguration>() {
            @Override
            public IScanConfiguration run() throws TeamRepositoryException {
                // It is possible that some one else created scan configuration while you were creating your own
                // In that case, go back to the user and tell them that they need to re-edit.
                if (scanConfiguration.isNewItem()) { // if this is a newly created configuration, check that one does not exists.
                    // Query by stream handle; a non-null result means the stream already has a
                    // stored configuration.
                    IScanConfiguration existingScanConfiguration = scdQueryService.queryScanConfiguration(scanConfiguration.getStream());
                    if (existingScanConfiguration != null) {
                        IWorkspace stream = (IWorkspace) repositoryItemService.fetchItem(scanConfiguration.getStream(), IRepositoryItemService.COMPLETE);
                        // An empty name is used when the stream fetch yields null, so the message
                        // can still be built.
                        String streamName = ""; //$NON-NLS-1$
                        if (stream != null) {
                            streamName = stream.getName();
                        }
                        // createScanConfigurationForPreviousScanningStreams catches this exception
                        // type to skip streams that already have a configuration.
                        throw new ResourceAlreadyExistsException(NLS.bind(Messages.getCommonString("ScdService.ERROR_DUPLICATE_SCAN_CONFIGURATION"), streamName, new Object[] {})); //$NON-NLS-1$
                    }
                    // Null and empty migration levels both count as unset; a level set by the
                    // caller, such as the one from
                    // createScanConfigurationForPreviousScanningStreams, is kept.
                    if ((((ScanConfiguration)scanConfiguration).getMigrationLevel() == null)|| "".equals(((ScanConfiguration)scanConfiguration).getMigrationLevel())) { // first time creation of scan configuration
                        ((ScanConfiguration)scanConfiguration).setMigrationLevel("6.0.3"); //$NON-NLS-1$
                    }
                }
    
                // Make sure the scd property is set
                scmService.setWorkspaceProperty(scanConfiguration.getStream(), "team.enterprise.scan.stream", "true", null, null); //$NON-NLS-1$ //$NON-NLS-2$
                // Returns the item produced by saveItem rather than the argument.
                return (IScanConfiguration) repositoryItemService.saveItem(scanConfiguration);
            }
        });
    }
    
    /**
     * Deletes each slug's resource from the team_enterprise_scd store when it exists, logging a
     * debug line either way. An exception for one slug is logged and the loop moves on, so the
     * method never throws and later slugs are still processed; an empty array does nothing beyond
     * the enter and exit trace.
     */
    @Override
    public void deleteScdResourcesBySlug(String[] slugs) {
        enter("deleteResourcesBySlug");
        for (String slug : slugs) {
            try {
                if (jfsClient.existsResource("team_enterprise_scd", slug)) { //$NON-NLS-1$
                    jfsClient.deleteResource("team_enterprise_scd", slug); //$NON-NLS-1$
                    logger.debug(new StringBuilder("Deleted resource for SCD slug :").append(slug).toString()); //$NON-NLS-1$
                } else {
                    logger.debug(new StringBuilder("Resource is null for SCD slug :").append(slug).toString()); //$NON-NLS-1$
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        exit("deleteResourcesBySlug");
    }

    /**
     * Creates the SCD build baseline of a stream for a build definition and build result, both
     * passed as UUID strings parsed with UUID.valueOf. The stream must already have SCD data: when
     * the helper reports no stream resource, the method throws instead of creating one.
     */
    public IStreamDirectory createScdBaselineForBuild(IWorkspaceHandle streamHandle, String buildDefinitonUUID, String buildResultUUID) throws TeamRepositoryException {
        enter("createScdBaselineForBuild"); //$NON-NLS-1$

        UUID streamId = streamHandle.getItemId();
        StreamHelper streamHelper = StreamHelper.createStreamHelper(streamId, ScanLogFactory.getLog(),
                this, (IInternalScdService) getService(IInternalScdService.class));
        // Missing stream data is reported with the stream name and id when the stream can be
        // fetched, and with the bare UUID string otherwise.
        if (!streamHelper.streamResourceExists()) {
            // load up the stream
            String streamInfo = streamHandle.getItemId().getUuidValue();
            // A failing fetch only affects the wording of the message, so its exception is dropped
            // and the missing-data error is still thrown.
            try {
                IWorkspace stream = (IWorkspace) repositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
                if (stream != null) {
                    streamInfo = stream.getName() + " - " + stream.getItemHandle().getItemId(); //$NON-NLS-1$
                }
            } catch (Exception e) {
                // ignore
            }
            throw new TeamRepositoryException(NLS.bind(Messages.getCommonString("ScdService.1"), streamInfo, new Object[]{})); //$NON-NLS-1$
        }
        
        exit("createScdBaselineForBuild"); //$NON-NLS-1$
        // The helper returns the created baseline directory; exit is logged before this call runs.
        return streamHelper.createBuildBaseline(UUID.valueOf(buildDefinitonUUID), UUID.valueOf(buildResultUUID));
    }

    /**
     * Deletes several scan results in one process operation with action delete. The project area
     * comes only from the first result's configuration and stream, so all handles are expected to
     * belong to that stream. A null or empty array returns before any fetch.
     */
    @Override
    public void deleteScanResults(final IScanResultHandle[] scanResultHandles) throws TeamRepositoryException {
        if (scanResultHandles == null || scanResultHandles.length == 0) { return; }

        // Walks from result to configuration to stream to project area before any deletion starts.
        IScanResultHandle scanResultHandle = scanResultHandles[0];
        IScanResult scanResult = (IScanResult) repositoryItemService.fetchItem(scanResultHandle, IRepositoryItemService.COMPLETE);
        IScanConfiguration scanConfiguration = (IScanConfiguration) repositoryItemService.fetchItem(scanResult.getScanConfiguration(), IRepositoryItemService.COMPLETE);
        IWorkspaceHandle streamHandle = scanConfiguration.getStream();
        IWorkspace stream = (IWorkspace) repositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
        IProjectArea projectArea = getProjectArea(stream);
        IServerProcess serverProcess = processService.getServerProcess(projectArea);
        serverProcess.adviseAndExecute(
            new ProjectOperation("com.ibm.teamz.source.code.data.DeleteScanResultOperation", null, projectArea) { //$NON-NLS-1$

                @Override
                public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                    // Each handle is deleted on its own; an ItemNotFoundException for one handle
                    // does not stop the others, while any other exception ends the remaining
                    // deletions.
                    for (IScanResultHandle scanResultHandle : scanResultHandles) {
                        try {
                            internalScdService.deleteScanResultWithoutProcess(scanResultHandle);
                        } catch (ItemNotFoundException ie) {
                            // ignore because the other client running this at the same time might've already removed it.
                        }
                    }
                    return null;
                }

                @Override
                public String[] getActions() throws TeamRepositoryException {
                    return new String[] {"delete"}; //$NON-NLS-1$
                }
            });
    }

    /**
     * Moves a scan result to CANCELLED unless it is already cancelled or completed, in which case
     * a TeamRepositoryException naming the result label is thrown. The fetch, checks and update
     * run inside runAsRetryable, so a retry reads the current state again before deciding.
     */
    @Override
    public IScanResult cancelScanResult(final IScanResultHandle scanResultHandle) throws TeamRepositoryException {
        // The handle is validated before any repository access.
        AssertHelper.validateParam(scanResultHandle, "scanResultHandle");

        return runAsRetryable(new IRunnable<IScanResult>() {
            @Override
            public IScanResult run() throws TeamRepositoryException {
                IScanResult scanResult = (IScanResult) repositoryItemService.fetchItem(scanResultHandle, IRepositoryItemService.COMPLETE);
    
                // A scan that is already cancelled or completed cannot be cancelled
                if (scanResult.getState() == ScanState.CANCELLED) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getCommonString("ScdService_CANCEL_SCAN_RESULT_ERROR1"), scanResult.getLabel(), new Object[] {})); //$NON-NLS-1$
                }
                if (scanResult.getState() == ScanState.COMPLETED) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getCommonString("ScdService_CANCEL_SCAN_RESULT_ERROR2"), scanResult.getLabel(), new Object[] {})); //$NON-NLS-1$
                }
    
                // The update service returns the changed result, which becomes the return value.
                scanResult = scdArtifactUpdateService.updateScanResultState2(scanResultHandle, ScanState.CANCELLED);
                return scanResult;
            }
        });
    }

    /**
     * Copies the component directories of the given components from the build baseline
     * of the source stream into the target stream.
     * 
     * @param targetStream
     * @param srcBuildResults
     * @param srcStream
     * @param componentIds
     * @return the ids of the components that were not found in the build
     * @throws TeamRepositoryException
     */
    @Override
    public UUID[] updateStreamComponentsFromBaseline(IWorkspaceHandle targetStream, IBuildResultHandle srcBuildResults, IWorkspaceHandle srcStream, UUID[] componentIds) throws TeamRepositoryException {
        // Holds the scan lock of the source stream's configuration for the whole copy. Components
        // are read from the source stream as recorded for the build's definition and result, and
        // their component directories are written into the target stream's helper, which is stored
        // once after the loop. Example: ids A and B where only A has a directory in the build
        // copies A and returns an array holding B.
        ArrayList<UUID> missingComponentIds = new ArrayList<UUID>();
        // lock the associated stream
        IScanConfiguration scanConfiguration = scdQueryService.queryScanConfiguration(srcStream);
        // -1 selects the configuration's own maximum wait time; the finally block releases the
        // lock even when fetching or copying fails.
        lockStreamOrTimeout(scanConfiguration, -1);
        try {
            IBuildResult buildResult = (IBuildResult) repositoryItemService.fetchItem(srcBuildResults, IRepositoryItemService.COMPLETE);
    
            // Helper over the target stream's current data; directory updates accumulate here
            // until store is called.
            StreamHelper streamHelper = StreamHelper.createStreamHelper(targetStream.getItemId(), ScanLogFactory.getLog(),
                    this, (IInternalScdService) getService(IInternalScdService.class));
            
            //Load up the stream based on the built result
            StreamHelper buildBaseline = StreamHelper.createStreamHelper(srcStream.getItemId(), buildResult.getBuildDefinition().getItemId(), buildResult.getItemId(), 
                    ScanLogFactory.getLog(), this, (IInternalScdService) getService(IInternalScdService.class));
    
            for (UUID componentId : componentIds) {
                // openComponent on the build helper yields the component's directory as recorded
                // for that build, or null when the build has none for it.
                IComponentDirectoryHandle cdh = buildBaseline.openComponent(componentId).getComponentDirectory();
                if (cdh != null) {
                    streamHelper.updateStreamDirectory(componentId, cdh);
                } else {
                    // In some case, we may not find a component in the build.
                    missingComponentIds.add(componentId);
                }
            }
    
            // One store for all updated components; an exception inside the loop skips it.
            streamHelper.store(false);
        } finally {
            scanService.releaseScanLock(scanConfiguration);
        }
        // Empty when every requested component was found; an empty componentIds array also gives
        // an empty result, after a store with no updates.
        return missingComponentIds.toArray(new UUID[missingComponentIds.size()]);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void updateMetadataWorkspaces(IWorkspaceHandle streamHandle, IBaselineHandle[] baselines) throws TeamRepositoryException {
        // A working copy is taken so the configuration can be saved below if setupWorkspaces
        // reports a changed scan or sync workspace.
        IScanConfiguration scanConfiguration = (IScanConfiguration) scdQueryService.queryScanConfiguration(streamHandle).getWorkingCopy();
        ScanWorkspaces scanWorkspaces = new ScanWorkspaces(ScanLogFactory.getLog(), repositoryItemService, scmService);
        // Workspaces are set up on behalf of the administrator contributor held in
        // CONTRIBUTOR_HANDLE.
        scanWorkspaces.setupWorkspaces(scanConfiguration, CONTRIBUTOR_HANDLE);
        if (scanWorkspaces.didScanWorkspaceChange() || scanWorkspaces.didSyncWorkspaceChange()) {
            // XXX: THIS IS A BAD THING TO DO CONCURRENTLY!
            repositoryItemService.saveItem(scanConfiguration);
        }

        IWorkspace scanWorkspace = scanWorkspaces.getScanWorkspace();
        IWorkspace syncWorkspace = scanWorkspaces.getSyncWorkspace();

        // Each baseline is fetched in full to learn its component; an empty array leaves the sync
        // workspace as it was and still runs the comparison.
        for (IBaselineHandle baselineHandle : baselines) {
            IBaseline baseline = (IBaseline) getService(IRepositoryItemService.class).fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
            IComponentHandle componentHandle = baseline.getComponent();
            try {
                logger.debug("Replacing component in baseline: " + baseline.getName());
                // Try to replace the component with the baseline; if the component is not in the
                // workspace, add the component from that baseline instead.
                scmService.replaceComponent(syncWorkspace, componentHandle, baselineHandle, false, false, null, null, null);
            } catch (ComponentNotInWorkspaceException e) {
                logger.debug("Could not replace component so adding component from baseline: " + baseline.getName(), e);
                scmService.addComponentFromBaseline(syncWorkspace, componentHandle, baselineHandle, false, null, null, null);
            }
        }
        // Compare and update (will add new to the original workspace)
        ScanWorkspaceComparisonReport report = ScanUtil.compareWorkspaces(scanWorkspace, syncWorkspace, new ArrayList<>(),
                scmService, ScanLogFactory.getLog());
        // Accepts into the metadata workspace what the comparison of scan workspace against sync
        // workspace found, so the metadata workspace picks up the baseline changes made above.
        ScanUtil.acceptChangesToMetadataWorkspace(report, scmService, repositoryItemService);
        
        // Update the last update timestamp so we know we've updated
        scmService.setWorkspaceProperty(syncWorkspace, "team.enterprise.workspace.last.update.timestamp", Long.toString(System.currentTimeMillis()), null, null); //$NON-NLS-1$
    }

    /**
     * Returns the source code metadata information for the given stream, component, and file item
     * @return The SCD information in Transport File format (XML representation)
     * @throws TeamRepositoryException 
     */
    @Override
    public String getSourceCodeData(String streamUUID, String componentUUID, String fileItemUUID) throws TeamRepositoryException {
        // Reads one file's stored metadata and returns it as transport XML. The three ids arrive
        // as UUID strings; a malformed one makes UUID.valueOf throw and, like any failure here, it
        // is rethrown wrapped in TeamRepositoryException. When no transport file is built from the
        // model, the XML of an empty list is returned.
        enter("getSourceCodeDataForFile");
        try {
            IFileSourceCodeData model = internalScdService.getSourceCodeData(
                    (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(streamUUID), null), 
                    (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentUUID), null), 
                    (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(fileItemUUID), null));
            TransportFile tFile = ScdServiceUtil.createTransportFileFromModel(model, UUID.valueOf(componentUUID));
            ArrayList<TransportFile> tFiles = new ArrayList<TransportFile>();
            if (tFile != null) { 
                // The file's transport data goes through flagUserAddedMetadata before it is added
                // to the list and serialized.
                ScdServiceUtil.flagUserAddedMetadata(UUID.valueOf(fileItemUUID), tFile,
                        (IInternalScdService)getService(IInternalScdService.class));
                tFiles.add(tFile);
            }
            
            String xml = TransportUtil.toXML(tFiles);
            logger.debug("Returning Transport File:");
            logger.debug(xml);
            exit("getSourceCodeDataForFile");
            return xml;
        } catch (Exception e) {
            // Only the stack trace is logged, at debug level; the wrapped exception carries the
            // cause.
            logger.debug(e.getStackTrace());
            throw new TeamRepositoryException(e);
        }
    }
    
    /**
     * Saves one file's metadata from transport XML under process advice for the
     * save-source-code-data actions; the UUID strings are parsed only when run executes.
     */
    @Override
    public void setSourceCodeData(final String streamUUID, final String componentUUID, final String fileItemUUID, final String scd) throws TeamRepositoryException {

        enter("setSourceCodeData");
        logger.debug("Received Transport File:");
        logger.debug(scd);

        // The project area is resolved from the stream id string before the operation is built.
        IProjectArea processArea = ScdServiceUtil.getProjectAreaFromStreamId(streamUUID,repositoryItemService);
        // This local lookup shadows the processService field; both hold the same service type.
        IProcessServerService processService = getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        serverProcess.adviseAndExecute(
            new ProjectOperation("com.ibm.teamz.dep.query.server.saveSourceCodeData", null, processArea) { //$NON-NLS-1$

                @Override
                public String[] getActions() {
                    return ProcessConstants.SAVE_SOURCECODE_DATA_OPERATION_ACTION;
                }

                @Override
                public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                    setSourceCodeDataWithoutProcess(
                            UUID.valueOf(streamUUID),
                            UUID.valueOf(componentUUID),
                            UUID.valueOf(fileItemUUID),
                            scd);
                    return null;
                }
            });
        exit("setSourceCodeData");
    }
    
    /**
     * Takes the stream's scan lock with the configuration's maximum wait, parses the XML and uses
     * only its first transport file, records user-added properties for the file, converts it to a
     * model and writes it into the component. The component is closed and the stream stored before
     * the inner finally releases the lock; the outer catch wraps any failure, including a lock
     * timeout or an empty transport list failing at get(0), in TeamRepositoryException.
     */
    protected void setSourceCodeDataWithoutProcess(
            final UUID streamUUID,
            final UUID componentUUID,
            final UUID fileItemUUID,
            final String fileMetadata) throws TeamRepositoryException {
    	enter("setSourceCodeDataWithoutProcess");
    	try {
        IWorkspaceHandle streamHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(streamUUID, null);

        IScanConfiguration scanConfiguration = scdQueryService.queryScanConfiguration(streamHandle);
        lockStreamOrTimeout(scanConfiguration, -1);
        try {
            List<TransportFile> tFiles = TransportUtil.fromXML(fileMetadata);
            //Set Internal Attributes
            ScdServiceUtil.setUserAddedMetadata(fileItemUUID, tFiles.get(0), repositoryItemService, internalScdService);
            // The file item id from the arguments, not one from the transport data, identifies the
            // model.
            IFileSourceCodeData model = ScdServiceUtil.convertTransportFileToModel(tFiles.get(0), fileItemUUID);
            StreamHelper streamHelper = StreamHelper.createStreamHelper(streamUUID, ScanLogFactory.getLog(),
                    this, (IInternalScdService) getService(IInternalScdService.class));
            ComponentHelper componentHelper = streamHelper.openComponent(componentUUID);
            componentHelper.putFileMetadata(model);
            streamHelper.closeComponent(componentUUID, false);
            streamHelper.store(false);
        } finally {
            // Runs on every path once the lock was obtained, including parse or write failures.
            scanService.releaseScanLock(scanConfiguration);
        }
    	} catch (Exception e) {
    	      logger.debug(e.getStackTrace());
    	      throw new TeamRepositoryException(e);
    	}
    	exit("setSourceCodeDataWithoutProcess");

    }

    /**
     * Runs the runnable, and rerun it again if a RetryableDatabaseException is encountered.
     * @param runnable
     * @return the result of the runnable, or null if every attempt failed
     * @throws TeamRepositoryException
     */
    protected <T> T runAsRetryable(IRunnable<T> runnable) throws TeamRepositoryException {
        // Starts as failed so that a retryable exception on every attempt keeps the flag set and
        // the loop runs to the limit. Example: failures on attempts one and two and success on
        // three give three runs, two 1000 ms pauses and the third run's result. Exceptions other
        // than RetryableDatabaseException are not caught and end the method at once.
        boolean transactionFailed = true;
        T result = null;
        for (int numAttempts = 0; numAttempts < MAX_NUM_RUN_RETRYABLE; numAttempts++) {
            try {
                result = runnable.run();
                transactionFailed = false; // success!

            } catch (RetryableDatabaseException e) {
                try {
                    // An interrupt only cuts the pause short; the next attempt still runs.
                    Thread.sleep(DELAY_BEFORE_RETRY);
                } catch (InterruptedException ignore) {
                }
            }

            // Checked after the try so the first successful run ends the loop.
            if (!transactionFailed) {
                break;
            }
        }
        return result;
    }
    
    /**
     * Obtains the scan lock or times out.
     * @param scanConfiguration
     * @param timeoutInSeconds max wait time in seconds; a negative value uses the scan configuration's max wait time
     * @throws TeamRepositoryException 
     */
    private void lockStreamOrTimeout(IScanConfiguration scanConfiguration, int timeoutInSeconds) throws TeamRepositoryException {
        // Timeouts of zero or more are used as given; any value below zero falls back to the
        // configuration's maximum wait time. Example: timeout 3 tries once and then up to three
        // more times after 1000 ms pauses, failing after about three seconds; timeout 0 tries once
        // and fails at once if the lock is taken.
        long maxWaitTime = (timeoutInSeconds > -1) ? timeoutInSeconds : scanConfiguration.getMaxWaitTimeToScan();
        // A non-null object signals that the lock was obtained; it is later released through
        // releaseScanLock with the configuration, not with this object.
        Object scanLock = scanService.obtainScanLock(scanConfiguration);
        int i=0;
        for (; scanLock == null && i < maxWaitTime; i++, scanLock = scanService.obtainScanLock(scanConfiguration)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                //ignore.
            }
        }
        // The timeout message binds the wait time and the stream name, so the stream is fetched
        // only on this failure path.
        if (scanLock == null) {
            IWorkspace stream = (IWorkspace) repositoryItemService.fetchItem(scanConfiguration.getStream(), IRepositoryItemService.COMPLETE);
            throw new TeamRepositoryException(NLS.bind(Messages.getCommonString("ScdService_TIME_OUT_ERROR"), maxWaitTime, new Object[] { stream.getName() })); //$NON-NLS-1$
        }
    }

    /**
     * Given a Transport File Object, update the SCD on the server
     */
    @Override
    public void setSourceCodeDataAPI(IWorkspaceHandle stream, final String transportFiles, final int maxUpdateWaitTime) throws TeamRepositoryException {
        // Saves metadata for several files given as transport XML in one process operation;
        // parsing happens inside run, and parse or update failures are rethrown as
        // TeamRepositoryException. maxUpdateWaitTime is the lock timeout in seconds, a negative
        // value meaning the configuration's maximum.
        enter("setSourceCodeData2");
        logger.debug("Received Transport Files:");
        logger.debug(transportFiles);
        // Get the Project area from the stream
        IProjectArea processArea = ScdServiceUtil.getProjectAreaFromStreamId(stream.getItemId().getUuidValue(),repositoryItemService);
        
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.saveSourceCodeData", null, processArea) { //$NON-NLS-1$
            @Override
            public String[] getActions() {
                return ProcessConstants.SAVE_SOURCECODE_DATA_OPERATION_ACTION;
            }

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                try {
                    setSourceCodeDataAPIWithoutProcess(stream, TransportUtil.fromXML(transportFiles), maxUpdateWaitTime);
                    
                } catch (Exception e) {
                    throw new TeamRepositoryException(e);
                }
                return null;
            }
        });
        exit("setSourceCodeData2");
    }
    
    /**
     * If this method is called from Server side api , there is no need to convert 
     * the data into XML and back to IScdPropertyFile
     * @param IWorkspaceHandle stream
     * @param IScdPropertyFile[] propertyFiles
     * @param int maxUpdateWaitTime
     * @throws TeamRepositoryException
     */
    
    @Override
    public void setSourceCodeDataServerSideAPI(IWorkspaceHandle stream, final IScdPropertyFile[] propertyFiles, final int maxUpdateWaitTime) throws TeamRepositoryException {
        // Same flow as setSourceCodeDataAPI, but the transport files are built from the property
        // files with TransportUtil.fromScdPropertyFiles instead of parsed from XML.
        enter("setSourceCodeDataServerSideAPI");
        // Get the Project area from the stream
        IProjectArea processArea = ScdServiceUtil.getProjectAreaFromStreamId(stream.getItemId().getUuidValue(),repositoryItemService);
        
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.saveSourceCodeData", null, processArea) { //$NON-NLS-1$
            @Override
            public String[] getActions() {
                return ProcessConstants.SAVE_SOURCECODE_DATA_OPERATION_ACTION;
            }

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                try {
                    setSourceCodeDataAPIWithoutProcess(stream, TransportUtil.fromScdPropertyFiles(Arrays.asList(propertyFiles)), maxUpdateWaitTime);
                } catch (Exception e) {
                	throw new TeamRepositoryException(e);
                }
                return null;
            }
        });
        exit("setSourceCodeDataServerSideAPI");
    }

    /**
     * Shared write path for both setSourceCodeData API forms. Each transport file is mapped to its
     * file item through the id in its metadata URI and to a component through the stream, and a
     * model built only from that transport file is written;
     * appendReplaceSourceCodeDataWithoutProcess instead merges with the stored model first. The
     * helper is stored once after all files, under the lock taken with maxUpdateWaitTime.
     */
    protected void setSourceCodeDataAPIWithoutProcess(final IWorkspaceHandle streamHandle, final List<TransportFile> transportFiles, final int maxUpdateWaitTime) throws TeamRepositoryException {
        enter("setSourceCodeData2WithoutProcess");
        try {
            // The helper is created before the lock is taken; reads and writes through it happen
            // only after lockStreamOrTimeout succeeds.
            StreamHelper streamHelper = StreamHelper.createStreamHelper(streamHandle.getItemId(), ScanLogFactory.getLog(),
                    this, (IInternalScdService) getService(IInternalScdService.class));
            IWorkspace stream = (IWorkspace) repositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
            IScanConfiguration scanConfiguration = scdQueryService.queryScanConfiguration(streamHandle);
            lockStreamOrTimeout(scanConfiguration, maxUpdateWaitTime);
            try {
                for (TransportFile tFile : transportFiles) {
                    //Getting the file info
                    String fileItemId = TransportUtil.getFileItemId(tFile.getMetadataURI());
                    // The model is keyed by the file item id decoded from the transport file's
                    // metadata URI.
                    IFileSourceCodeData model = ScdServiceUtil.convertTransportFileToModel(tFile, UUID.valueOf(fileItemId));
                    IFileItemHandle fileHandle = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(fileItemId), null);
                    IComponentHandle componentHandle = ScdServiceUtil.getComponentForFile(stream, fileHandle, null, scmService);
                    // Fills file handle, path and name from SCM when the transport data lacks
                    // them, so the properties added below have values.
                    addScmPropertiesIfNeeded(fileHandle, model, stream, componentHandle);

                    //getting the component info
                    ComponentHelper componentHelper = streamHelper.openComponent(componentHandle.getItemId());
                    componentHelper.putFileMetadata(model);
                    // File name and path from the model are appended to the transport file unless
                    // an equal property is already there, so the transport data passed to
                    // setUserAddedMetadata next carries both.
                    TransportProperty p = TransportUtil.getTransportProperty(ScdPackage.eINSTANCE.getFileSourceCodeData_FileName(), model.getFileName()).get(0);
                    if (!(tFile.containsDuplicate(p))) tFile.getProperties().add(p);
                    p = TransportUtil.getTransportProperty(ScdPackage.eINSTANCE.getFileSourceCodeData_FilePath(), model.getFilePath()).get(0);
                    if (!(tFile.containsDuplicate(p))) tFile.getProperties().add(p);                    
                    //Set Internal Attributes
                    ScdServiceUtil.setUserAddedMetadata(fileHandle.getItemId(), tFile, repositoryItemService, internalScdService);
                }
                // One store for all files; an exception on any file skips it, the lock is released
                // by the finally block and the error is rethrown wrapped.
                streamHelper.store(false); 
            }finally {
              scanService.releaseScanLock(scanConfiguration);
            }
        } catch (Exception e) {
            logger.debug(e.getStackTrace());
            throw new TeamRepositoryException(e);
        }
        exit("setSourceCodeData2WithoutProcess");
    }

    /*
     * Add the SCM properties needed for server thin client to work correctly.
     */
    private void addScmPropertiesIfNeeded(IFileItemHandle fileHandle, IFileSourceCodeData fileModel, IWorkspace stream, IComponentHandle componentHandle) throws TeamRepositoryException {
        // Completes a model with SCM facts: the file handle when unset or null, the file path
        // computed from the stream configuration, and the file item's name. The file item is
        // fetched at most once and shared by the path and name steps. Example: a model with a path
        // but no name fetches the item in the name step only; a model with both set does no fetch.
        enter("addScmPropertiesIfNeeded");
        if (!((FileSourceCodeData)fileModel).isSetFile() || (fileModel.getFile() == null)) {
            ((FileSourceCodeData)fileModel).setFile(fileHandle);
        }
        IFileItem file = null;
        if (!((FileSourceCodeData)fileModel).isSetFilePath() || (fileModel.getFilePath() == null)) {
            ConfigurationUtility config = new ConfigurationUtility(componentHandle, scmService, serverSideVersionedContentService, stream);
            file = (IFileItem) config.fetchCompleteItem(fileHandle);
            // Only the first computed path is stored, matching the single handle passed in.
            String[] filePaths = ScanUtil.calculateFilePaths(new IVersionableHandle[] { (IVersionableHandle) file.getItemHandle()}, config, scmService);
            ((FileSourceCodeData)fileModel).setFilePath(filePaths[0]);
        }

        if (!((FileSourceCodeData)fileModel).isSetFileName() || (fileModel.getFileName() == null)) {
            if (file == null) {
                ConfigurationUtility config = new ConfigurationUtility(componentHandle, scmService, serverSideVersionedContentService, stream);
                file = (IFileItem) config.fetchCompleteItem(fileHandle);
            }
            ((FileSourceCodeData)fileModel).setFileName(file.getName());
        }
        exit("addScmPropertiesIfNeeded");
    }
    
    /**
     * Given a Transport File ID, return the SCD in Transport File format
     */
    @Override
    public String getSourceCodeDataAPI(IWorkspaceHandle streamHandle, IFileItemHandle[] files) throws TeamRepositoryException {
    	// Returns stored metadata of the given files as transport XML; failures, including a file
    	// with no component in the stream, are rethrown wrapped.
    	enter("getSourceCodeData2");
    	try {
    		String serializedTransportFiles = TransportUtil.toXML(getSourceCodeDataAPIInternal(streamHandle, files));
    		logger.debug("Returning Transport File:");    		
    		logger.debug(serializedTransportFiles);
    		return serializedTransportFiles;
    	} catch (Exception e) {
    		throw new TeamRepositoryException(e);
    	}
    }
    
    /**
     * Same lookup as getSourceCodeDataAPI, returned as property files instead of XML.
     */
    @Override
    public IScdPropertyFile[] getSourceCodeDataServerSideAPI(IWorkspaceHandle streamHandle, IFileItemHandle[] files) throws TeamRepositoryException {
    	enter("gerSourceCodeDataServerSideAPI");
    	try {
    		List<IScdPropertyFile> propertyList = TransportUtil.toScdPropertyFiles(getSourceCodeDataAPIInternal(streamHandle, files));
    		exit("gerSourceCodeDataServerSideAPI");
    		return propertyList.toArray(new IScdPropertyFile[propertyList.size()]);
    	} catch (Exception e) {
    		throw new TeamRepositoryException(e);
    	}
    }
    
    /**
     * Reads without taking the scan lock. For each file the component is found through the stream;
     * a file with no component stops the whole call with the NO_COMPONENT_FOR_FILE message. Files
     * whose model yields no transport file are left out, so the result can be shorter than files
     * and does not line up with it by index.
     */
    protected List<TransportFile> getSourceCodeDataAPIInternal(IWorkspaceHandle streamHandle, IFileItemHandle[] files) throws TeamRepositoryException {
        enter("getSourceCodeDataAPIInternal");
        try {
            StreamHelper streamHelper = StreamHelper.createStreamHelper(streamHandle.getItemId(), ScanLogFactory.getLog(),
                    this, (IInternalScdService) getService(IInternalScdService.class));
            IWorkspace stream = (IWorkspace) repositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
            ArrayList<TransportFile> tFiles =new ArrayList<TransportFile>();
            for (IFileItemHandle fileHandle : files) {
                IComponentHandle componentHandle = ScdServiceUtil.getComponentForFile(stream, fileHandle, null, scmService);
                if (componentHandle == null) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getCommonString("ScanInfo.NO_COMPONENT_FOR_FILE"), fileHandle.getItemId().getUuidValue())); //$NON-NLS-1$
                }
                // openComponent is called for each file, also when several files share one
                // component.
                ComponentHelper componentHelper = streamHelper.openComponent(componentHandle.getItemId());
                IFileSourceCodeData model = componentHelper.getFileMetadata(fileHandle.getItemId());
                TransportFile tFile = ScdServiceUtil.createTransportFileFromModel(model, componentHandle.getItemId());                
                if (tFile != null) { 
                    ScdServiceUtil.flagUserAddedMetadata(fileHandle.getItemId(), tFile,
                            (IInternalScdService)getService(IInternalScdService.class));
                    tFiles.add(tFile);
                }
            }
            
            exit("getSourceCodeDataAPIInternal");
            return tFiles;
        } catch (Exception e) {
            logger.debug(e.getStackTrace());
            throw new TeamRepositoryException(e);
        }
    }    

    /**
     * Given a Transport File ID, delete the SCD on the server
     */
    @Override
    public void deleteSourceCodeDataAPI(final IWorkspaceHandle streamHandle, final IFileItemHandle[] files, final boolean scanPropertiesOnly, final int maxUpdateWaitTime) throws TeamRepositoryException {
        // Deletes metadata for the files under process advice, using the same
        // save-source-code-data actions as the write paths.
        enter("deleteSourceCodeData");
        IProjectArea processArea = ScdServiceUtil.getProjectAreaFromStreamId(streamHandle.getItemId().getUuidValue(),repositoryItemService);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.saveSourceCodeData", null, processArea) { //$NON-NLS-1$
            @Override
            public String[] getActions() {
                return ProcessConstants.SAVE_SOURCECODE_DATA_OPERATION_ACTION;
            }

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                deleteSourceCodeDataWithoutProcess(streamHandle, files, scanPropertiesOnly, maxUpdateWaitTime);
                return null;
            }
        });

        exit("deleteSourceCodeData");
    }
    /**
     * Holds the scan lock for up to maxUpdateWaitTime while deleting each file's metadata from its
     * component, then stores the stream once. With scanPropertiesOnly false the file's user-added
     * metadata record is deleted too; with true that record is kept.
     */
    protected void deleteSourceCodeDataWithoutProcess(IWorkspaceHandle streamHandle, IFileItemHandle[] files, boolean scanPropertiesOnly, int maxUpdateWaitTime) throws TeamRepositoryException {
        enter("deleteSourceCodeDataWithoutProcess");
        try {
            // The scan lock is held for the delete, waiting up to maxUpdateWaitTime.
            StreamHelper helper = StreamHelper.createStreamHelper(streamHandle.getItemId(), ScanLogFactory.getLog(),
                    this, (IInternalScdService) getService(IInternalScdService.class));
            IWorkspace stream = (IWorkspace) repositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
            IScanConfiguration scanConfiguration = scdQueryService.queryScanConfiguration(streamHandle);
            lockStreamOrTimeout(scanConfiguration, maxUpdateWaitTime);
            try {
            for (IFileItemHandle fileHandle : files) {
                IComponentHandle componentHandle = ScdServiceUtil.getComponentForFile(stream, fileHandle, null, scmService);
                // When the stream no longer maps the file to a component, the component the
                // internal SCD service records for this stream and file is used instead.
                if (componentHandle == null) {
                    UUID componentUUID = internalScdService.queryComponentForFile(stream.getItemId(), fileHandle.getItemId());
                    if (componentUUID != null) {
                        componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(componentUUID, null);
                    }                    
                }
                // Opened through the IStreamHelper interface type, as is the store call after the
                // loop.
                IComponentHelper componentHelper = ((IStreamHelper)helper).openComponent(componentHandle.getItemId());
                componentHelper.deleteFileMetadata(fileHandle.getItemId());

                if (!scanPropertiesOnly) {
                    ScdServiceUtil.deleteUserAddedMetadata(fileHandle.getItemId(), repositoryItemService, internalScdService);
                }
            }
            ((IStreamHelper)helper).store(false);
            } finally {
                scanService.releaseScanLock(scanConfiguration);
            }
        } catch (Exception e) {
            logger.debug(e.getStackTrace());
            throw new TeamRepositoryException(e);
        }

        
        exit("deleteSourceCodeDataWithoutProcess");
    }
    
    /**
     * Merges incoming transport XML into each file's stored metadata with replace set to false;
     * createScdIfNeeded decides whether files without stored metadata get new metadata or are
     * skipped.
     */
    @Override
    public void appendSourceCodeDataAPI(IWorkspaceHandle stream, final String transportFiles, final int maxUpdateWaitTime, final boolean createScdIfNeeded) throws TeamRepositoryException {
        enter("appendSourceCodeDataAPI");
        logger.debug("Received Transport Files:");
        logger.debug(transportFiles);
        // Get the Project area from the stream
        IProjectArea processArea = ScdServiceUtil.getProjectAreaFromStreamId(stream.getItemId().getUuidValue(),repositoryItemService);
        
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.saveSourceCodeData", null, processArea) { //$NON-NLS-1$
            @Override
            public String[] getActions() {
                return ProcessConstants.SAVE_SOURCECODE_DATA_OPERATION_ACTION;
            }

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                try {
                    appendReplaceSourceCodeDataWithoutProcess(stream, TransportUtil.fromXML(transportFiles), maxUpdateWaitTime, false, createScdIfNeeded);
                } catch (Exception e) {
                	throw new TeamRepositoryException(e);
                }
                return null;
            }
        });
        exit("appendSourceCodeDataAPI");
    }

    /**
     * If this method is called from Server side api , there is no need to convert 
     * the data into XML and back to IScdPropertyFile
     * @param IWorkspaceHandle stream
     * @param IScdPropertyFile[] propertyFiles
     * @param int maxUpdateWaitTime
     * @throws TeamRepositoryException
     */
    
    @Override
    public void appendSourceCodeDataServerSideAPI(IWorkspaceHandle stream, final IScdPropertyFile[] propertyFiles, final int maxUpdateWaitTime, final boolean createScdIfNeeded) throws TeamRepositoryException {
        // Property-file form of appendSourceCodeDataAPI, also with replace set to false.
        enter("appendSourceCodeDataServerSideAPI");
        // Get the Project area from the stream
        IProjectArea processArea = ScdServiceUtil.getProjectAreaFromStreamId(stream.getItemId().getUuidValue(),repositoryItemService);
        
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.saveSourceCodeData", null, processArea) { //$NON-NLS-1$
            @Override
            public String[] getActions() {
                return ProcessConstants.SAVE_SOURCECODE_DATA_OPERATION_ACTION;
            }

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                try {
                    appendReplaceSourceCodeDataWithoutProcess(stream, TransportUtil.fromScdPropertyFiles(Arrays.asList(propertyFiles)), maxUpdateWaitTime, false, createScdIfNeeded);
                } catch (Exception e) {
                	throw new TeamRepositoryException(e);
                }
                return null;
            }
        });
        exit("appendSourceCodeDataAPI");
    }

    
    /**
     * Same as appendSourceCodeDataAPI but passes replace as true, so appendFileSourceCodeData and
     * appendUserAddedMetadata run in replace mode.
     */
    @Override
    public void replaceSourceCodeDataAPI(IWorkspaceHandle stream, final String transportFiles, final int maxUpdateWaitTime, final boolean createScdIfNeeded) throws TeamRepositoryException {
        enter("appendSourceCodeDataAPI");
        logger.debug("Received Transport Files:");
        logger.debug(transportFiles);
        // Get the Project area from the stream
        IProjectArea processArea = ScdServiceUtil.getProjectAreaFromStreamId(stream.getItemId().getUuidValue(),repositoryItemService);
        
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.saveSourceCodeData", null, processArea) { //$NON-NLS-1$
            @Override
            public String[] getActions() {
                return ProcessConstants.SAVE_SOURCECODE_DATA_OPERATION_ACTION;
            }

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                try {
                    appendReplaceSourceCodeDataWithoutProcess(stream, TransportUtil.fromXML(transportFiles), maxUpdateWaitTime, true, createScdIfNeeded);
                } catch (Exception e) {
                	throw new TeamRepositoryException(e);
                }
                return null;
            }
        });
        exit("appendSourceCodeDataAPI");
    }

    /**
     * If this method is called from Server side api , there is no need to convert 
     * the data into XML and back to IScdPropertyFile
     * @param IWorkspaceHandle stream
     * @param IScdPropertyFile[] propertyFiles
     * @param int maxUpdateWaitTime
     * @throws TeamRepositoryException
     */
    
    @Override
    public void replaceSourceCodeDataServerSideAPI(IWorkspaceHandle stream, final IScdPropertyFile[] propertyFiles, final int maxUpdateWaitTime, final boolean createScdIfNeeded) throws TeamRepositoryException {
        // Property-file form of replaceSourceCodeDataAPI, also with replace set to true.
        enter("appendSourceCodeDataServerSideAPI");
        // Get the Project area from the stream
        IProjectArea processArea = ScdServiceUtil.getProjectAreaFromStreamId(stream.getItemId().getUuidValue(),repositoryItemService);
        
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.saveSourceCodeData", null, processArea) { //$NON-NLS-1$
            @Override
            public String[] getActions() {
                return ProcessConstants.SAVE_SOURCECODE_DATA_OPERATION_ACTION;
            }

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                try {
                    appendReplaceSourceCodeDataWithoutProcess(stream, TransportUtil.fromScdPropertyFiles(Arrays.asList(propertyFiles)), maxUpdateWaitTime, true, createScdIfNeeded);
                } catch (Exception e) {
                	throw new TeamRepositoryException(e);
                }
                return null;
            }
        });
        exit("appendSourceCodeDataAPI");
    }

    /**
     * Shared merge path for the append and replace APIs, run under the scan lock with
     * maxUpdateWaitTime. For each transport file it loads the stored model, merges the incoming
     * model into it with the replace flag, writes the result back, adds name and path properties
     * and updates the user-added record with the same flag; the stream is stored once at the end.
     * Example: with createScdIfNeeded false, a file with no stored metadata is skipped and nothing
     * for it changes.
     */
    protected void appendReplaceSourceCodeDataWithoutProcess(final IWorkspaceHandle streamHandle, final List<TransportFile> tFiles, final int maxUpdateWaitTime, final boolean replace, boolean createScdIfNeeded) throws TeamRepositoryException {
        enter("appendSourceCodeDataWithoutProcess");
        try {
            StreamHelper streamHelper = StreamHelper.createStreamHelper(streamHandle.getItemId(), ScanLogFactory.getLog(),
                    this, (IInternalScdService) getService(IInternalScdService.class));
            IWorkspace stream = (IWorkspace) repositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
            IScanConfiguration scanConfiguration = scdQueryService.queryScanConfiguration(streamHandle);
            lockStreamOrTimeout(scanConfiguration, maxUpdateWaitTime);
            try {  
                for (TransportFile tFile : tFiles) {
                    //Getting the file info
                    String fileItemId = TransportUtil.getFileItemId(tFile.getMetadataURI());
                    IFileSourceCodeData incomingModel = ScdServiceUtil.convertTransportFileToModel(tFile, UUID.valueOf(fileItemId));
                    IFileItemHandle fileHandle = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(fileItemId), null);
                    IComponentHandle componentHandle = ScdServiceUtil.getComponentForFile(stream, fileHandle, null, scmService);
                    //getting the component info
                    IComponentHelper componentHelper = streamHelper.openComponent(componentHandle.getItemId());
                    IFileSourceCodeData existingModel = componentHelper.getFileMetadata(fileHandle.getItemId());
                    // A stored model is needed to merge into; without one the file either gets a
                    // fresh model or is skipped.
                    if (existingModel == null){ // No pre-existing data: create it if requested, otherwise skip the file
                    	if (createScdIfNeeded) {
                    		// The fresh model gets file handle, path and name from SCM before any
                    		// merge.
                    		existingModel = (IFileSourceCodeData) IFileSourceCodeData.ITEM_TYPE.createItem();
                            addScmPropertiesIfNeeded(fileHandle, existingModel, stream, componentHandle);
                            
                            // Lets see if there are any user added properties which were saved off
                            // when the file changed from type A to type B and back to type A.
                            IFileSourceCodeData existingUserAdded = ScdServiceUtil.getUserAddedMetadata(UUID.valueOf(fileItemId), (IInternalScdService)getService(IInternalScdService.class));
                            // Saved user-added metadata is merged in with replace false first,
                            // before the incoming data is merged with the caller's flag.
                            if (existingUserAdded != null) {
                                existingModel = ScdServiceUtil.appendFileSourceCodeData(existingModel, existingUserAdded, false);
                            }
                    	} else {
                    		// Skipping leaves the file's stored data and user-added record
                    		// untouched and adds no properties to its transport file.
                    		continue; 
                    	}
                   }
                    //append incoming model to existing model
                    existingModel = ScdServiceUtil.appendFileSourceCodeData(existingModel, incomingModel, replace);
                    // The merged model, not the incoming one, is written back.
                    componentHelper.putFileMetadata(existingModel);

                    // Name and path come from the merged model, so a transport file lacking them
                    // gets the stored or SCM values.
                    TransportProperty p = TransportUtil.getTransportProperty(ScdPackage.eINSTANCE.getFileSourceCodeData_FileName(), existingModel.getFileName()).get(0);
                    if (!(tFile.containsDuplicate(p))) tFile.getProperties().add(p);
                    p = TransportUtil.getTransportProperty(ScdPackage.eINSTANCE.getFileSourceCodeData_FilePath(), existingModel.getFilePath()).get(0);
                    if (!(tFile.containsDuplicate(p))) tFile.getProperties().add(p);      

                    //Set Internal Attributes
                    ScdServiceUtil.appendUserAddedMetadata(fileHandle.getItemId(), tFile, replace, getRepositoryItemService(), (IInternalScdService)getService(IInternalScdService.class));
                }
                streamHelper.store(false); 
            } finally {
                scanService.releaseScanLock(scanConfiguration);
            }
        } catch (Exception e) {
            logger.debug(e.getStackTrace());
            throw new TeamRepositoryException(e);
        }        
        exit("appendSourceCodeDataWithoutProcess");
    }
    
    /**
     * Requests a scan of the given versionables for a stream and blocks until the scan reports
     * completion. A stream without a scan configuration fails at once with its name in the
     * message. The request is made for the authenticated contributor, and the result handle is
     * taken from the request before polling.
     */
    @Override
    public IScanResult scanFiles(IVersionableHandle[] versionableHandles, IWorkspaceHandle streamHandle, boolean continueOnError) throws TeamRepositoryException {
        IScanConfiguration scanConfiguration = scdQueryService.queryScanConfiguration(streamHandle);
        if (scanConfiguration == null) {
            IWorkspace stream = (IWorkspace) repositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
            throw new TeamRepositoryException(NLS.bind(Messages.getCommonString("ScdService_NO_SCAN_CONFIGURATION"), stream.getName())); //$NON-NLS-1$
        }

        // Delay passed to sleep between completion checks.
        int delay = 500;
        IScanRequest scanRequest = scanRequestService.createFileScanRequest(scanConfiguration, getAuthenticatedContributor(), versionableHandles, continueOnError);
        
        IScanResultHandle scanResultHandle = scanRequest.getScanResult();

        // Wait until the scan is done
        boolean isCompleted = false;

        // Sleeps before every check, including the first; the loop ends only when isScanCompleted
        // returns true.
        do {
            sleep(delay);
            isCompleted = internalScdService.isScanCompleted(scanResultHandle);
        } while (!isCompleted);

        IScanResult scanResult = (IScanResult) repositoryItemService.fetchItem(scanResultHandle, IRepositoryItemService.COMPLETE);

        // A cancelled scan is reported as an unchecked OperationCanceledException naming the
        // result label; any other final state is returned to the caller.
        if (scanResult.getState() == ScanState.CANCELLED) {
            throw new OperationCanceledException(NLS.bind(Messages.getCommonString("ScdService_SCAN_RESULT_CANCELLED"), scanResult.getLabel(), new Object[] {})); //$NON-NLS-1$
        }
        return scanResult;
    }

    /**
     * Creates scan configurations for streams whose team.enterprise.scan.stream property is true,
     * saving them through saveScanConfigurationWithoutProcess with no process advice. Streams that
     * cannot be fetched are logged and skipped, and streams that already have a configuration are
     * skipped through ResourceAlreadyExistsException. Any other failure ends the loop and
     * propagates, leaving earlier streams configured.
     */
    @Override
    public void createScanConfigurationForPreviousScanningStreams(final IWorkspaceHandle[] workspaceHandles, boolean continueOnError) throws TeamRepositoryException {
        enter("createScanConfigurationForPreviousScanningStreams");
        // Validated before the length is read; an empty array then returns after a debug message.
        AssertHelper.validateParam(workspaceHandles, "workspaceHandle");
        int totalStreamsFound = workspaceHandles.length;
        logger.debug("Found number of streams: " + totalStreamsFound);
        if (workspaceHandles.length == 0) {
            logger.debug("There are no workspaces to create scan configurations for");
            return;
        }
        // Fetched items are copied into an IWorkspace array; null entries are logged and skipped
        // below.
        IItem[] items = Utils.getItemsFromRepository(repositoryItemService, workspaceHandles, IRepositoryItemService.COMPLETE);
        IWorkspace streams[] = new IWorkspace[items.length];
        System.arraycopy(items, 0, streams, 0, items.length);

        for (int i = 0; i < totalStreamsFound; i++) {

            IWorkspace stream = streams[i];
            if (stream != null) {
                // Boolean.parseBoolean reads a missing value or anything other than true, ignoring
                // case, as false.
                boolean isTurnedOnForScanning = Boolean.parseBoolean((String) stream.getProperties().get("team.enterprise.scan.stream")); //$NON-NLS-1$
                logger.debug("Stream " + stream.getName() + " is turned on for scanning --> " + isTurnedOnForScanning);
                if (isTurnedOnForScanning) {
                    try { 
                        IScanConfiguration scanConfiguration = ScdCommonUtil.createDefaultScanConfiguration(stream);

                        // if there is a sync workspace, set the first one
                        List<IWorkspaceHandle> syncWorkspaces = ScdServiceUtil.findAllInternalSyncWorkspaces(stream, scmQueryService);
                        // With several internal sync workspaces only the first found is used; with
                        // none the sync workspace stays unset.
                        if (syncWorkspaces.size() > 0) {
                            scanConfiguration.setSyncWorkspace(syncWorkspaces.get(0));
                        }
                        ((ScanConfiguration)scanConfiguration).setMigrationLevel("6.0.1"); //$NON-NLS-1$
                        scanConfiguration.setContinueOnError(continueOnError);
                        
                        // The migration level is already non-empty here, so the save keeps it
                        // instead of applying the default level.
                        saveScanConfigurationWithoutProcess(scanConfiguration);
                        logger.debug("Successfully create a scan configuration for stream " + stream.getName());
                    } catch (ResourceAlreadyExistsException e) {
                        logger.debug(e.getMessage());
                    }

                }
            } else {
                logger.debug("Cannot fetch the workspace with UUID: " + workspaceHandles[i].getItemId());
            }
            logger.debug("Done processing " + (i+1) + " streams out of " + totalStreamsFound + " streams so far");
        }
        exit("createScanConfigurationForPreviousScanningStreams");
    }
    
    /**
     * Sets a configuration's migration level and saves it without process advice. A handle that
     * holds full state and is a stored item that is not a working copy becomes a working copy
     * directly; anything else, including a working copy or a bare handle, is fetched fresh first,
     * so unsaved edits on a passed working copy are not used.
     */
    @Override
    public IScanConfiguration setMigrationLevel(IScanConfigurationHandle handle, String migrationLevel) throws TeamRepositoryException{
    	ScanConfiguration config;
    	if (handle.hasFullState() && !((IScanConfiguration)handle).isWorkingCopy() && !((IScanConfiguration)handle).isNewItem()) {
    		config = (ScanConfiguration) ((IScanConfiguration)handle).getWorkingCopy();
    	} else {
    		config = (ScanConfiguration) repositoryItemService.fetchItem(handle, IRepositoryItemService.COMPLETE).getWorkingCopy();
    	}
    	config.setMigrationLevel(migrationLevel);
    	return saveScanConfigurationWithoutProcess(config);
    }

    /**
     * Parses the query XML with RdfXmlConverter2, runs it through the internal SCD service limited
     * to rowLimit rows, and returns the resulting page as an Atom feed string.
     */
    @Override
    public String executeScdQuery(String queryXML, int rowLimit) throws TeamRepositoryException {
    	IMetadataQuery query = RdfXmlConverter2.toMetadataQuery(queryXML);
    	IScdQueryPage page = internalScdService.executeScdQuery(query, rowLimit);
    	return page.getAtomFeed();
    }

    /**
     * Callback run by runAsRetryable; run can be called up to five times, so its work must give
     * the same outcome when repeated.
     */
    interface IRunnable<T> {
        public T run() throws TeamRepositoryException;
    }
}
