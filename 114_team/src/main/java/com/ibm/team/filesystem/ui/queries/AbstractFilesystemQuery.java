/*
 * Builds the list of child entries shown for one namespace in a repository view. The item context
 * is resolved lazily from the namespace and cached. While the query is attached, a history
 * listener on that context triggers update(). fetchResult gets child names and item ids from the
 * subclass's fetchChildren and looks up their current states. Depending on the flags set, it also
 * collects permission scope descriptions and version identifiers in bulk. It then creates one
 * wrapper per child, leaving out non-folders when foldersOnly is set.
 */
package com.ibm.team.filesystem.ui.queries;

import com.ibm.team.filesystem.client.internal.namespace.IConfigurationWrapper;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.rcp.ui.internal.util.PathUtils;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper.VersionDisplayOption;
import com.ibm.team.filesystem.ui.wrapper.FolderItemWrapper;
import com.ibm.team.internal.filesystem.ui.util.ItemPermissionUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.ui.internal.viewers.RepositoryQuery;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.Messages;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public abstract class AbstractFilesystemQuery extends RepositoryQuery {

    /**
     * Mutable holder read on every fetchResult, so a caller sharing one instance can change the
     * version display of every query using it; the default shows no version information.
     */
    public static class VersionDisplayMode {
        private AbstractFileSystemItemWrapper.VersionDisplayOption versionDisplayOpt = VersionDisplayOption.DO_NOT_SHOW_VERSION_INFO;

        public VersionDisplayOption getVersionDisplayOpt() {
            return versionDisplayOpt;
        }

        public void setVersionDisplayOpt(VersionDisplayOption versionDisplayOpt) {
            this.versionDisplayOpt = versionDisplayOpt;
        }
    }

    private final ItemNamespace workspace;
    private IItemContext context;

    /**
     * True while listeners are attached; getContext reads it to decide whether a context resolved
     * later must be given the listener.
     */
    private boolean allocated = false;
    private boolean permissionScope;

    private final VersionDisplayMode versionDisplayMode;

    /**
     * Refreshes the query when the item context reports a history change; the property is compared
     * by identity with the constant.
     */
    private IChangeListener listener = new IChangeListener() {
        public void changed(Object source, Object property) {
            if (property == IItemContext.PROP_HISTORY) {
                AbstractFilesystemQuery.this.update();
            }
        }
    };

    private boolean foldersOnly;

    protected AbstractFilesystemQuery(Realm theDisplay, ItemNamespace workspace,
            AbstractFilesystemQuery.VersionDisplayMode versionDisplayMode, IOperationRunner runner) {
        super(theDisplay, workspace.getRepository(), runner);
        // A null mode falls back to a fresh default, so versionDisplayMode is never null.
        this.versionDisplayMode = versionDisplayMode == null ? new VersionDisplayMode() : versionDisplayMode;
        this.workspace = workspace;
        this.permissionScope = false;
    }

    public AbstractFilesystemQuery(Realm theDisplay, ItemNamespace workspace, IOperationRunner runner) {
        this(theDisplay, workspace, null, runner);
    }

    @Override
    protected void attachListeners() {
        // If the context has not been resolved yet, only the flag is set, and getContext adds the
        // listener once the context exists.
        synchronized(this) {
            if (context != null) {
                context.addHistoryListener(listener);
            }
            allocated = true;
        }
    }

    @Override
    protected void detachListeners() {
        synchronized(this) {
            if (context != null) {
                context.removeHistoryListener(listener);
            }
            allocated = false;
        }
    }

    protected final IConfigurationWrapper getSnapshotProvider(IProgressMonitor monitor) throws TeamRepositoryException {
        return getContext(monitor).getVersionableTree();
    }

    /**
     * Resolves the context once and caches it. The lock is released while workspace.getContext
     * runs, so attach and detach are not blocked by the repository call. allocated is checked
     * again under the lock, so a context obtained after attachListeners still receives the
     * listener.
     */
    private final IItemContext getContext(IProgressMonitor monitor) throws TeamRepositoryException {
        synchronized(this) {
            if (context != null) {
                return context;
            }
        }

        IItemContext c = workspace.getContext(monitor);
        synchronized(this) {
            context = c;
            if (allocated) {
                c.addHistoryListener(listener);
            }
        }
        return c;
    }

    protected abstract Map<String, ItemId<IVersionable>> fetchChildren(IProgressMonitor monitor) throws TeamRepositoryException;

    protected final Map<String, ItemId<IVersionable>> computeChildren(IConfigurationWrapper configuration, boolean shouldRefresh, IProgressMonitor mon) throws TeamRepositoryException {
        Map<String, ItemId<IVersionable>> mapNamesToItemIds = null;
        try {
            mapNamesToItemIds = fetchChildren(mon);
        } catch (ItemNotFoundException e) {
            // a missing item is treated as having no children
            mapNamesToItemIds = NewCollection.hashMap();
        }
        return mapNamesToItemIds;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final List fetchResult(boolean shouldRefresh, IProgressMonitor mon) throws TeamRepositoryException {
        ITeamRepository login = getRepository();
        SubMonitor monitor = SubMonitor.convert(mon, 110);
        if (login == null || !login.loggedIn()) {
            return Collections.emptyList();
        }
        // Resolving the snapshot provider also caches this.context, which the wrapper loop below
        // reads directly.
        IConfigurationWrapper configuration = getSnapshotProvider(monitor.newChild(10));
        String parentPath = getParentName();

        Map<String, ItemId<IVersionable>> mapNamesToItemIds = computeChildren(configuration, shouldRefresh, monitor.newChild(30));

        List<ItemId<IVersionable>> handles = new ArrayList<ItemId<IVersionable>>(); // setup handles
        handles.addAll(mapNamesToItemIds.values());

        // States are looked up by item id for every child; this map supplies the state given to
        // each wrapper and the handles for the version lookup.
        Map<ItemId<IVersionable>, StateId<IVersionable>> mapItemIdsToStates  = configuration.getContext().getStates(handles, shouldRefresh, monitor.newChild(30));

        Map<UUID, IAuditableHandle> mapItemToPermission = null;
        Map<UUID, IAuditable> mapToFetchedAuditables = null;
        // Permission scopes are gathered only after showPermissionScope(true); otherwise both maps
        // stay null and no wrapper gets a scope description.
        if (permissionScope){

            IVersionableHandle[] versionables = new IVersionableHandle[handles.size()];
            mapItemToPermission = new HashMap<UUID, IAuditableHandle>(); //map the auditable to all versionables fetched.
            for (int i = 0; i < handles.size(); i++){
                ItemId<IVersionable> itemId = handles.get(i);
                versionables[i] = (IVersionableHandle) itemId.toHandle();
            }
            IConfiguration snapshotConfiguration = configuration.getConfiguration();
            // With no children or no underlying configuration, no permission request is made and
            // mapToFetchedAuditables stays null, so the loop below sets no descriptions.
            if (versionables.length > 0 && snapshotConfiguration != null){
                //retrieve array of permission reports
                IVersionablePermissionsReport[] permissions = SCMPlatform.getWorkspaceManager(getRepository()).getPermissions(versionables, snapshotConfiguration.component()
                        , monitor.newChild(10));
                // Null when there are no reports, which skips the auditable fetch below.
                List<IAuditableHandle> auditableHandles = permissions.length == 0 ? null : new ArrayList<IAuditableHandle>();
                for (int i = 0; i < permissions.length; i++){
                    IVersionablePermissionsReport report = permissions[i];
                    // Each report names the read context covering a group of items, and every item
                    // id in the group is mapped to that context; reports without a context are
                    // ignored.
                    if (report.getContext() != null){
                        IAuditableHandle scope = report.getContext().getReadContext();
                        if (scope != null){
                            auditableHandles.add(scope);
                        }
                        for (Object itemId : report.getItemsIds()){ //collection of all ItemIDs for this permission scope
                            UUID id = (UUID) itemId;
                            mapItemToPermission.put(id, scope);
                        }
                    }
                }
                if (auditableHandles != null){
                    // One bulk fetch for all read contexts; the result is keyed by item id so each
                    // child's scope handle can be matched to its fetched item, and null entries
                    // are left out.
                    List<IAuditable> fetchedAuditables = getRepository().itemManager().fetchCompleteItems(auditableHandles, 0, monitor.newChild(10));
                    mapToFetchedAuditables = new HashMap<UUID, IAuditable>(fetchedAuditables.size());
                    for (IAuditable auditable : fetchedAuditables ){
                        if (auditable != null){
                            mapToFetchedAuditables.put(auditable.getItemId(), auditable);
                        }
                    }
                }
            }
        }

        VersionDisplayOption option = versionDisplayMode.getVersionDisplayOpt();
        monitor.setWorkRemaining( 1 );
        IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(login);

        ArrayList result = new ArrayList();
        Map<UUID, IVersionableIdentifier> map = new HashMap<UUID, IVersionableIdentifier>();  //hash of stateid to versionableIdentifier
        //Do a bulk retrieval of the versionables id's if we need to display version id/numbers
        if (!option.equals(VersionDisplayOption.DO_NOT_SHOW_VERSION_INFO)) {
            IVersionableHandle[] versionableStates = new IVersionableHandle[mapItemIdsToStates.size()];
            int idx = 0;
            for( StateId<IVersionable> state :  mapItemIdsToStates.values() )  {
                versionableStates[idx] = (IVersionableHandle) state.toHandle();
                idx++;
            }
            IVersionableIdentifier[] identifiers = workspaceManager.getVersionableIdentifiers(versionableStates, monitor.newChild( 1 ));
            for( int i=0; i<versionableStates.length; i++ )  {
                if( identifiers[i] != null )  {
                    map.put( versionableStates[i].getStateId(), identifiers[i] );
                }
            }
        }

        Iterator iter = mapNamesToItemIds.entrySet().iterator();

        // create a wrapper for each child
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String name = (String)entry.getKey();
            ItemId child = (ItemId)entry.getValue();
            StateId childState = mapItemIdsToStates.get(child);
            IAuditableHandle scope = null;
            String scopeDescription = null;

            String itemPath = PathUtils.appendPath( parentPath, name );
            // Filtering happens before the scope lookup and wrapper creation, so skipped children
            // cost nothing further.
            if( foldersOnly && child.getItemType() != IFolder.ITEM_TYPE ) continue;

            //if permissionScope is true, find permissionscope for the current item, and get the appropriate permission context name
            if (permissionScope && mapToFetchedAuditables != null){
                // A scope whose item was not fetched still gets the generic Messages.Visibility_3
                // text, while a child with no mapped scope gets no description.
                scope = (mapItemToPermission.get(child.getItemUUID()));
                if (scope != null){
                    IAuditable auditable = mapToFetchedAuditables.get(scope.getItemId());
                    if (auditable != null){
                        scopeDescription = ItemPermissionUtil.getPermissionContextName(auditable);
                    } else {
                        scopeDescription = Messages.Visibility_3;
                    }
                }
            }

            // The component handle comes from the context cached by getSnapshotProvider at the
            // start of fetchResult.
            Object wrapper = createWrapper( configuration.getContext().getNamespace(), childState, itemPath, (IComponentHandle)this.context.getComponent().toHandle(), scopeDescription);
            if( !option.equals(VersionDisplayOption.DO_NOT_SHOW_VERSION_INFO) ) {
                // Version details go only on file-system item wrappers that are not folders, and
                // only when an identifier was found for the child's state: SHOW_VERSION_ID sets
                // the long id, SHOW_VERSION_NUMBER the short one.
                if( wrapper instanceof AbstractFileSystemItemWrapper && !(wrapper instanceof FolderItemWrapper) ){
                    IVersionableIdentifier identifier = map.get( childState.getStateUUID() );
                    if( identifier != null )  {
                        if( option.equals(VersionDisplayOption.SHOW_VERSION_ID )) {
                            ((AbstractFileSystemItemWrapper)wrapper).setVersionId( identifier.getLongVersionId() );
                            ((AbstractFileSystemItemWrapper)wrapper).setDisplayOption( VersionDisplayOption.SHOW_VERSION_ID );
                        }
                        else if( option.equals( VersionDisplayOption.SHOW_VERSION_NUMBER )) {
                            ((AbstractFileSystemItemWrapper)wrapper).setVersionNumber( identifier.getShortVersionId() );
                            ((AbstractFileSystemItemWrapper)wrapper).setDisplayOption( VersionDisplayOption.SHOW_VERSION_NUMBER );
                        }
                    }
                }
            }
            Assert.isNotNull(wrapper);
            if( wrapper != null ) result.add( wrapper );
        }

        return result;
    }

    protected Object createWrapper(ItemNamespace namespace, StateId state , String itemName, IComponentHandle component) {
        return AbstractFileSystemItemWrapper.newWrapper(state, itemName , namespace);
    }

    /**
     * Variant called by fetchResult, so subclasses change wrapper creation by overriding this one;
     * scope is the permission context description, or null when none was resolved.
     */
    protected Object createWrapper(ItemNamespace namespace, StateId state , String itemName, IComponentHandle component, String scope ) {
        return AbstractFileSystemItemWrapper.newWrapper(state, itemName , namespace, scope);
    }

    protected abstract String getParentName();

    public void setFoldersOnly(boolean foldersOnly) {
        this.foldersOnly = foldersOnly;
    }

    /**
     * Takes effect on the next fetchResult; the constructor starts with it off.
     */
    public void showPermissionScope(boolean showPermissionScope){
        this.permissionScope = showPermissionScope;
    }

}
