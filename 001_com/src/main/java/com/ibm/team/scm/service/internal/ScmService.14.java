package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto2.PermissionContextProvider;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.common.process.SaveClosedChangeSetOperationData;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.process.ComponentPermissionsOverride;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.eclipse.osgi.util.NLS;

public class ScmService
    extends AbstractScmService
    implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

    public void setPermissions(final IVersionableHandle[] versionables, final IComponentHandle componentHandle, final IPermissionContextProvider permissionContextProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        
        /*
         *  Input checking
         * */
        
        if ((versionables == null) || (versionables.length == 0))
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (componentHandle == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (permissionContextProvider == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // This cast assumes the only implementation that reaches the server is
        // PermissionContextProvider. Any other implementation fails with ClassCastException
        // instead of IllegalArgumentException.
        if (!((PermissionContextProvider)permissionContextProvider).isValid())
            throw new TeamRepositoryException(new IllegalArgumentException());

        // This caps the request at 2048 handles. The same limit is used for the visitor's batch
        // size and for the other array-taking methods here.
        if (versionables.length > 2048) {
            String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
        }

        // Sync times are checked before the transaction starts, so stale or bad input never opens
        // one.
        checkSyncTimes(syncTimes);

        // The first argument is false, so this runs as a writing transaction. Reads such as
        // getPermissions pass true.
        runInTransaction(false, new AbstractScmService.IScmTransactionContextRunnable<Object>() {
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException{

                // Check manage access
                Component component = (Component)
                    getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
                // The component's owner is found through its owner record, so the permission check
                // below runs against the owning item as it stands now.
                ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
                ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ownerRecordHandle);
                IAuditableHandle ownerHandle = ownerRecord.getOwner();
                Auditable auditable = rtc.fetchLatest(ownerHandle);
                // Changing item permissions requires the modify/component/itemPermissions
                // permission on whatever owns the component, whether it is a project area, team
                // area or contributor. That check runs before any per-item validation.
                assertAllPermissions(auditable, // auditableItem
                                     null, // auditableItemPastState
                                     "com.ibm.team.scm.server.modifyComponent", // operationId //$NON-NLS-1$ 
                                     new String[] { "modify/component/itemPermissions" }, // self permissions //$NON-NLS-1$  
                                     new String[] {}, // restricted permissions 
                                     null, // optional permissions 
                                     new ComponentPermissionsOverride(auditable, null, rtc)); 
                
                /*
                 *  Verify that this user can spin down their permissions on all items referenced
                 */
                List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>();
                IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
                
                // Check the permissions for each of the versionables and accumulate those that are not validated as allowed.
                boolean[] validation = vpp.validatePermissionsForSave(rtc, componentHandle, versionables);
                // The validation array is indexed in parallel with versionables, so validation[i]
                // describes versionables[i]. Every denied item is collected first so the exception
                // reports all of them, not just the first.
                for (int i = 0, len = validation.length; i<len; i++) {
                    boolean valid = validation[i];
                    if (!valid) {
                        hidden.add(versionables[i]);
                    }
                }

                // The check is all or nothing: one denied item aborts the whole call before
                // anything is saved.
                if (!hidden.isEmpty()) {
                    throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmService.setItemPermissions"),     //$NON-NLS-1$
                        rtc.getLoggedInContributor().getName()),
                        getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(),
                        null,
                        componentHandle,
                        hidden,
                        false);
                }

                // save the permissions down
                vpp.savePermissions(rtc, componentHandle, versionables, permissionContextProvider);
                return null;
            }
        }, monitor);

    }

    public void configurationSetSubtreePermissions(final ServiceConfigurationProvider configurationProvider, final IVersionableHandle[] versionables, final IPermissionContextProvider permissionContextProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        /*
         *  Input checking
         * */
        
        if ((versionables == null) || (versionables.length == 0))
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (configurationProvider == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // A configuration that fails validation is rejected here. The later checkValidity call
        // ignores its result.
        if (!checkValidity(configurationProvider))
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (permissionContextProvider == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (!((PermissionContextProvider)permissionContextProvider).isValid())
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (versionables.length > 2048) {
            String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
        }

        checkSyncTimes(syncTimes);
        
        // Validate the provider
        checkValidity(configurationProvider);
        
        runInTransaction(false, new AbstractScmService.IScmTransactionContextRunnable<Object>() {
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                
                // Check manage access
                // Note that the component is derived from the configuration.
                
                IComponentHandle componentHandle = VersionablePermissionsProvider.getComponent(rtc, configurationProvider);
                Component component = (Component)
                    getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
                ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
                ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ownerRecordHandle);
                IAuditableHandle ownerHandle = ownerRecord.getOwner();
                Auditable auditable = rtc.fetchLatest(ownerHandle);

                assertAllPermissions(auditable, // auditableItem
                                     null, // auditableItemPastState
                                     "com.ibm.team.scm.server.modifyComponent", // operationId //$NON-NLS-1$ 
                                     new String[] { "modify/component/itemPermissions" }, // self permissions //$NON-NLS-1$  
                                     new String[] {}, // restricted permissions 
                                     null, // optional permissions 
                                     new ComponentPermissionsOverride(auditable, null, rtc));


                // set the subtree
                setVersionablePermissions(rtc, configurationProvider, componentHandle, versionables, permissionContextProvider);
                
                return null;
            }
        }, monitor);

    }

    /**
     * Visit the items as a part of {@link ScmService#configurationSetSubtreePermissions(ServiceConfigurationProvider, IVersionableHandle[], IPermissionContextProvider, ISynchronizationTimes[], IRepositoryProgressMonitorHandle)}.  This
     * visitor traverses the state selections to identify a set of {@link IVersionableHandle}s to alter the permissions for.  During the traversal, 
     * the set is validated to ensure that the logged in contributor is permitted to alter the permissions.  If so, the permissions are
     * set. 
     */
    private class ItemPermissionSubtreeVisitor extends ScmTransactionContext.StateSelectionVisitor{
        List<IVersionableHandle> versionables;
        private final ScmTransactionContext rtc;
        private final IVersionablePermissionProvider vpp;
        private final IComponentHandle componentHandle;
        private final IPermissionContextProvider permissionContextProvider;
        private final ServiceConfigurationProvider configProvider;
        /*
         * The name of the root of the tree we're currently traversing
         */
        private String rootName;
        /*
         * The root versionable for the traversal
         */
        private final IVersionableHandle root;
        
        public ItemPermissionSubtreeVisitor(ScmTransactionContext rtc, ServiceConfigurationProvider configProvider, IComponentHandle componentHandle, IVersionableHandle root, IPermissionContextProvider permissionContextProvider) {
            versionables = new ArrayList<IVersionableHandle>();
            this.rtc = rtc;
            this.configProvider = configProvider;
            this.componentHandle = componentHandle;
            this.root = root;
            this.permissionContextProvider = permissionContextProvider;
            vpp = VersionablePermissionsProvider.createFor(rtc);
        }
        
        @Override
        public boolean visit(StateSelection selection) throws TeamRepositoryException {
            // The root's name is known only once its own selection has been visited. If the denial
            // is raised before that, getRootName returns null and the message is built with a null
            // name.
            if (selection.getItem().sameItemId(root)) {
                // if this is entry for the subtree root then record the name for error reporting
                rootName = selection.getName();
            }
            return super.visit(selection);
        }
        
        @Override
        protected boolean visit(IVersionableHandle handle) throws TeamRepositoryException {
            versionables.add(handle);
            // Flushing at 2048 keeps each validate/save call within the same per-call limit the
            // public entry points enforce on callers. Because of this, a subtree of any size is
            // handled in bounded batches.
            if (versionables.size() >= 2048) {
                save();
            }
            return true;
        }
        
        public void save() throws TeamRepositoryException {
            if (versionables.isEmpty()) {
                return;
            }
            
            /*
             *  Verify that this user can spin down their permissions on all items referenced
             */
            List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>();
            // The batch is copied to an array so the indices of validation line up with tested,
            // and so that clearing the list later does not disturb them.
            IVersionableHandle[] tested = versionables.toArray(new IVersionableHandle[versionables.size()]);
            boolean[] validation = vpp.validatePermissionsForSave(rtc, componentHandle, tested);
            for (int i = 0, len = validation.length; i<len; i++) {
                boolean valid = validation[i];
                if (!valid) {
                    hidden.add(tested[i]);
                }
            }

            if (!hidden.isEmpty()) {
                throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmService.setSubtreePermissions"),     //$NON-NLS-1$
                    rtc.getLoggedInContributor().getName() ), 
                    getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), 
                    ConfigurationUtils.getContextHandle(configProvider), 
                    componentHandle, 
                    hidden, 
                    false);
            }

            // save the permissions for these versionables
            vpp.savePermissions(rtc, componentHandle, tested, permissionContextProvider);

            // clear them out to start again
            versionables.clear();
        }
        
        /**
         * @return the name of the current root or {@code null} if we haven't visited the root yet.
         */
        public String getRootName() { return rootName; }
    }
    
    /**
     * Set subtree permissions for versionables on the given component.  This will recurse over each
     * item given, collecting children from the stateSelections and checking their permissions before
     * saving changes.
     * 
     * @param rtc the transaction context
     * @param provider the provider from the client
     * @param componentHandle the component handle for the permission set being updated
     * @param versionables the item to use as root handle for subtree permission edits
     * @param permissionContextProvider the provider with restriction data 
     * 
     * @throws VersionablePermissionDeniedException if there is an item in the tree that the logged in contributor is unable to set permissions for
     * @throws TeamRepositoryException if anything goes wrong
     */
    protected void setVersionablePermissions(final ScmTransactionContext rtc, 
            ServiceConfigurationProvider provider, 
            final IComponentHandle componentHandle,
            final IVersionableHandle[] versionables,
            final IPermissionContextProvider permissionContextProvider) throws TeamRepositoryException 
    {

        
        // The configuration is resolved once and shared by every root's traversal.
        ConfigurationHandle config = ConfigurationUtils.getConfigurationHandle(rtc, provider);
        
        for (IVersionableHandle vh : versionables) {
            
            // A fresh visitor per root keeps each root's batch, error name and provider separate.
            // A denial under one root stops the loop, and roots already handled are not undone
            // here, except as far as the enclosing transaction rolls back.
            final ItemPermissionSubtreeVisitor visitor = new ItemPermissionSubtreeVisitor(rtc, provider, componentHandle, vh, permissionContextProvider);
            
            try {
                rtc.visitStateSelectionsForItemsAndDescendants(config, Collections.singletonList((VersionableHandle) vh), visitor);
                // The visitor flushes only when a batch reaches 2048, so this call saves the
                // remainder. For example, 5000 descendants are saved as 2048, 2048 and then 904
                // here. If this call is dropped, the tail of every subtree is silently left
                // unchanged.
                visitor.save();
            } catch (VersionablePermissionDeniedException e) {
                /*
                 * Report the denial against the root of the subtree being edited.
                 */
                throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(
                    Messages.getString("ScmService.38"),  //$NON-NLS-1$
                    new String[]{rtc.getLoggedInContributor().getName(), visitor.getRootName(), rtc.fetchLatest(componentHandle).getName()}),
                    e.getRepoId(),
                    e.getContextHandle(),
                    componentHandle, 
                    vh, 
                    true);
            }
        }
    }

    @Override
    public IVersionablePermissionsReport[] getPermissions(final IVersionableHandle[] versionables, final IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        /*
         *  Input checking
         * */
        
        if (versionables == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        // An empty request gets an empty report without opening a transaction. This differs from
        // the setters, which reject an empty array.
        if (versionables.length == 0) {
            return new IVersionablePermissionsReport[0];
        }

        if (versionables.length > 2048) {
            String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
        }

        if (componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        return (IVersionablePermissionsReport[]) runInTransaction(true, new AbstractScmService.IScmTransactionContextRunnable<Object>() {
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException{
                IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
                UUID[] versionableIds = new UUID[versionables.length];
                for (int i = 0; i < versionables.length; i++) {
                    versionableIds[i] = versionables[i].getItemId();
                }
                // Reports are looked up by item id alone, so handle state ids are not taken into
                // account.
                IVersionablePermissionsReport[] permissions = vpp.getPermissions(rtc, componentHandle.getItemId(), versionableIds, true);
                return permissions;
            }
        }, monitor);

    }

    @Override
    public IVersionableHandle trustedGetChildByName(final ServiceConfigurationProvider configuration, final IFolderHandle parentFolder, final String name) throws TeamRepositoryException {

        /*
         *  Input checking
         * */
        
        if (configuration == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (parentFolder == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (name == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        // The call is passed through to the internal file-system service inside a read-only
        // transaction. No monitor is given.
        IVersionableHandle finalResult = (IVersionableHandle) runInTransaction(true, new AbstractScmService.IScmFsRunnable() {
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.trustedGetChildByName(configuration, parentFolder, name);
            }
        }, null);

        return finalResult;
    }

    @Override
    public IConsolidatedChangesReport getConsolidatedChanges(final IChangeSetHandle[] changeSets, final IPagedFetchDescriptor pageDescriptor, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        IConsolidatedChangesReport finalResult;

        if (changeSets == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("changeSets must not be null")); //$NON-NLS-1$
        }
        if (changeSets.length > 2048) {
            String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
        }
        // Null elements are rejected up front, before the transaction and the internal service
        // ever see the array.
        for (IChangeSetHandle handle : changeSets) {
            if (handle == null) {
                throw new TeamRepositoryException(new IllegalArgumentException("changeSets array must not contain null elements")); //$NON-NLS-1$
            }
        }

        finalResult = (IConsolidatedChangesReport) runInTransaction(true, new AbstractScmService.IScmRunnable() {
            public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                IConsolidatedChangesReport result = internal.getConsolidatedChanges(changeSets, pageDescriptor, monitorHandle);
                return result;
            }
        }, monitor);
        
        // The number passed to the tracer is shown as given and is not explained here.
        ScmTracingMonitor.traceServiceResult("com.ibm.team.scm.common.IScmService.getConsolidatedChanges", finalResult, 10);
        return finalResult;
    }

    @Override
    public IConsolidatedChangeSetsPathReport calculateParentPaths(final IContextHandle context, final IChangeSetHandle[] changeSets, final UUID[] parentIds, IVersionableHandle[] changedItems, final IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException {
        // Basic null-checks and range checking
        if (changeSets == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("changeSets must not be null")); //$NON-NLS-1$
        }
        if (changeSets.length > 2048) {
            String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
        }
        for (IChangeSetHandle handle : changeSets) {
            if (handle == null) {
                throw new TeamRepositoryException(new IllegalArgumentException("changeSets array must not contain null elements")); //$NON-NLS-1$
            }
        }
        if (parentIds == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("parentIds must not be null")); //$NON-NLS-1$
        }

        // Fixup changedItems
        final IVersionableHandle[] changed = changedItems != null ? changedItems : new IVersionableHandle[0];

        IConsolidatedChangeSetsPathReport finalResult = runInTransaction(true, new AbstractScmService.IScmRunnable<IConsolidatedChangeSetsPathReport>() {
            public IConsolidatedChangeSetsPathReport run(final IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                // The outer monitor is passed through here, not monitorHandle, unlike
                // getConsolidatedChanges.
                final IConsolidatedChangeSetsPathReport report = internal.calculateParentPaths(context, changeSets, parentIds, changed, monitor);
                return report;
            }
        }, monitor);
        ScmTracingMonitor.traceServiceResult("com.ibm.team.scm.common.IScmService.calculateParentPaths", finalResult, 4);

        return finalResult;
    }
    
    /**
     * This runs outerRunnable under process advice for the change set's process area. When the
     * change set has no process area, the runnable runs directly with a null argument and no
     * advice applies.
     */
    private Object advise(String operationId, IChangeSetHandle changeSetHandle, SaveClosedChangeSetOperationData.ChangeType type, String[] links, RepositoryRunnable outerRunnable)
        throws TeamRepositoryException
    {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IChangeSet changeSet = (IChangeSet) itemService.fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
        IProcessAreaHandle areaHandle = ProcessUtils.getProcessArea(changeSet, getItemProvider());

        if (areaHandle == null)
            return outerRunnable.run(null);
        else {
            IProcessServerService processService = getProcessService();
            itemService = getRepositoryItemServiceForScm();
            IProcessArea area = (IProcessArea) itemService.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);

            ArrayList<URI> uriList = new ArrayList<URI>();
            
            if (links != null)
            {
                // Null link strings are skipped. A malformed link makes URI.create throw
                // IllegalArgumentException, which aborts the operation before any advice runs.
                for (String link : links)
                {
                    if (link != null)
                        uriList.add(URI.create(link));
                }
            }

            IContributorHandle authenticatedContributor = getAuthenticatedContributor();
            RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService, (IScmQueryService) getService(IScmQueryService.class), authenticatedContributor, operationId, area, null,
                new SaveClosedChangeSetOperationData(changeSet, type, uriList));

            operation.setBlock(outerRunnable);
            // adviseAndExecute runs the preconditions and then the block set just above. The
            // result is read back from the operation afterwards.
            processService.getServerProcess(operation.getProcessArea()).adviseAndExecute((AdvisableOperation) operation);
            return operation.getReturnValue();
        }
    }

    /**
     * A new provider is built on every call from the current request's repository URL and
     * authenticated contributor.
     */
    private ItemProvider getItemProvider() {
        return new ServerItemProvider(this, (IScmService) getService(IScmService.class), (IRepositoryItemService) getService(IRepositoryItemService.class), (IServerQueryService) getService(IServerQueryService.class),
            (IScmQueryService) getService(IScmQueryService.class), (ITransactionService) getService(ITransactionService.class), getRequestRepositoryURL(), getAuthenticatedContributor());
    }
}
