package com.ibm.team.filesystem.rcp.core.internal.rest;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.daemon.JSONHandler;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Share;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.MagicUtil;
import com.ibm.team.filesystem.client.internal.rest.util.BaselineUtil;
import com.ibm.team.filesystem.client.internal.rest.util.CoreUtil;
import com.ibm.team.filesystem.client.internal.rest.util.IgnoresUtil;
import com.ibm.team.filesystem.client.internal.rest.util.UndoChangesUtil;
import com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.exceptions.SandboxRegistrationException;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCombineDeleteAdd;
import com.ibm.team.filesystem.client.rest.parameters.ParmsFindShareablesList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetBaselines;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetIgnoredResourcesPaths;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetShares;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMagicList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRegisteredSandboxes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRelocateChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.internal.rest.client.core.SandboxDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.IgnoredResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FilesystemRestClientDTOresourceFactory;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FindShareableDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FindShareablesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.MagicDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.GetBaselineSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.GetBaselinesDTO;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class FilesystemRestClient extends JSONReceiver implements IFilesystemRestClient {

    private JSONHandler handler=null;



    public void postRelocateChanges(ParmsRelocateChanges parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        UndoChangesUtil.relocateChanges(parms, getSyncViewProxy(), monitor);
    }





    public GetBaselinesDTO getBaselines(ParmsGetBaselines parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        return BaselineUtil.getBaselines(parms, monitor);
    }

    public GetBaselineSetsDTO getBaselineSets(ParmsWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        return BaselineUtil.getBaselineSets(parms, monitor);
    }

    public IgnoredResourcesDTO getIgnoredResources(ParmsGetIgnoredResourcesPaths parms, IProgressMonitor monitor) throws TeamRepositoryException {
        return IgnoresUtil.getIgnoredResources(parms, monitor);
    }

    public void postCombineDeleteAdd(ParmsCombineDeleteAdd parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        if (parms == null)
            throw new IllegalArgumentException("Must specify parameters"); //$NON-NLS-1$
        SubMonitor mon = SubMonitor.convert(monitor, Messages.FilesystemRestClient_COMBINE_STATUS, 100);
        try
        {
            ISandbox sandbox = SharingManager.getInstance().getSandbox(new PathLocation(new Path(parms.sandboxPath)), true);
            if (sandbox == null)
            {
                throw new IllegalArgumentException("Sandbox is not registered"); //$NON-NLS-1$
            }
            // The addition is looked up by its path relative to the sandbox root, so
            // parms.addition must be relative; its resource type on disk is also reused for the
            // deletion lookup.
            IPath additionPath = new Path(parms.sandboxPath).append(parms.addition);
            ResourceType resourceType = CommonUtil.getResourceType(additionPath, mon.newChild(1));
            if (resourceType == null)
                throw new IllegalArgumentException("Addition file does not exist"); //$NON-NLS-1$
            IShareable addShareable = sandbox.findShareable(new RelativeLocation(new Path(parms.addition).segments()), resourceType);
            Share addShare = (Share) addShareable.getShare(mon.newChild(5));
            if (addShare == null)
            {
                throw new IllegalStateException("Add target is not shared."); //$NON-NLS-1$
            }
            addShare.syncChanges(mon.newChild(10));
            IRelativeLocation delPath = new RelativeLocation(new Path(parms.deletion).segments());
            // The deleted item is no longer on disk, so its shareable is resolved in the sandbox
            // that holds the add share, using the resource type of the addition.
            IShareable delShareable = SharingManager.getInstance().findShareable(addShare.getSandbox(), new RelativeLocation(delPath.segments()),
                    resourceType);
            Share delShare = (Share) delShareable.getShare(mon.newChild(5));
            if (delShare == null)
            {
                throw new IllegalStateException("del target is not shared."); //$NON-NLS-1$
            }
            ILocalChange add = addShareable.getChange(mon.newChild(5));
            ILocalChange del = findLocalChange(delShare, delPath, mon.newChild(10));
            LocalChangeManager lcm = LocalChangeManager.getInstance();
            // When the deletion is not among the pending changes yet, the delete side is refreshed
            // with a full traversal that recomputes known changes, and the search is repeated
            // below.
            if (del == null)
            {
                // not found sync first
                lcm.refreshChanges(delShareable, ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, mon.newChild(10));
            }
            // change type 2 is an addition
            if (!add.isType(2))
            {
                // not found sync first
                lcm.refreshChanges(addShareable, ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, mon.newChild(9));
            }
            if (del == null)
            {
                // still null, added refresh above
                del = findLocalChange(delShare, delPath, mon.newChild(10));
                if (del == null)
                {
                    throw new IllegalArgumentException("Could not find deletion at " + delShareable.getFullPath()); //$NON-NLS-1$
                }
            }
            if (!add.isType(2))
            {
                // in case the listing was stale
                add = addShareable.getChange(mon.newChild(5));
                if (!add.isType(2))
                {
                    throw new IllegalArgumentException("Not an addition: " + addShareable + " is a " + add); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            // change type 4 is a deletion
            if (!del.isType(4))
            {
                throw new IllegalArgumentException("Not a deletion: " + delShareable + " is a " + del); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Only reached with a verified deletion and a verified addition; any
            // FileSystemException along the way is rethrown as a TeamRepositoryException.
            lcm.combineDeleteAdd(IRepositoryResolver.EXISTING_SHARED, del, add, mon.newChild(20));
        }
        catch (FileSystemException e)
        {
            throw new TeamRepositoryException("Exception during combine", e); //$NON-NLS-1$
        }
    }

    /**
     * Returns the first pending deletion whose original path matches delPath, or null when there
     * is none. The comparison follows the case sensitivity of the sandbox, and the share's changes
     * are synced before the pending changes are read.
     */
    private ILocalChange findLocalChange(Share delShare, IRelativeLocation delPath, IProgressMonitor monitor) {
        ILocalChange del = null;
        boolean isCaseSensitive = delShare.getSandbox().isCaseSensitive();
        delShare.syncChanges(monitor);
        ILocalChange[] changes = LocalChangeManager.getInstance().getPendingChanges(new IShare[] { delShare });
        for (ILocalChange change : changes) {
            // change type 4 is a deletion
            if (change.isType(4) && delPath.sameLocation(change.getOriginalPath(), isCaseSensitive)) {
                del = change;
                break;
            }
        }
        return del;
    }

    public SandboxDTO[] getRegisteredSandboxes(ParmsRegisteredSandboxes parms, IProgressMonitor monitor) throws FileSystemException {
        // A null parms is allowed here and simply means the sandboxes are not computed fully.
        boolean computeFully =  parms != null && parms.computeFully;
        Collection<ISandbox> sandboxes = SharingManager.getInstance().getRegisteredSandboxes();
        int size = sandboxes.size();
        SubMonitor mon = SubMonitor.convert(monitor, size);
        // The array is sized from the same collection that the loop then fills, so every slot gets
        // a value.
        SandboxDTO[] toReturn = new SandboxDTO[sandboxes.size()];
        int i = 0;
        for (ISandbox sandbox : sandboxes) {
            mon.setTaskName(NLS.bind(Messages.FilesystemRestClient_CONVERTING_SANDBOX_STATUS, new Object[] { (i + 1), size,
                    sandbox.getRoot().toOSString() }));
            toReturn[i++] = CoreUtil.translateSandbox(sandbox, computeFully, mon.newChild(1));
        }
        return toReturn;
    }

    public ShareDTO[] getShares(ParmsGetShares parms, IProgressMonitor monitor) throws FileSystemException {
        // parms must not be null; validation runs before any share lookup is done.
        parms.validate("getShares", new Object[0]);  //$NON-NLS-1$
        SubMonitor mon = SubMonitor.convert(monitor, 4);
        IShare[] shares = null;
        ILocation copyFileAreaRoot = new PathLocation(parms.sandboxPath);
        IWorkspaceHandle workspace = null;
        // Shares are narrowed by workspace and then by component only when their ids are given; a
        // component id without a workspace id is ignored.
        if (parms.workspace != null && parms.workspace.workspaceItemId != null) {
            workspace = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspace.workspaceItemId), null);
            IComponentHandle component = null;
            if (parms.componentItemId != null) {
                component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
                shares = SharingManager.getInstance().allShares(copyFileAreaRoot, workspace, component, mon.newChild(1));
            } else {
                shares = SharingManager.getInstance().allShares(copyFileAreaRoot, workspace, mon.newChild(1));
            }
        } else {
            shares = SharingManager.getInstance().allShares(copyFileAreaRoot, mon.newChild(1));
        }

        ShareDTO[] shareDTOs;
        // A null result from the sharing manager is reported as an empty array, never as null.
        if (shares != null) {
            shareDTOs = new ShareDTO[shares.length];
            for (int i = 0; i < shares.length; i++) {
                shareDTOs[i] = CoreUtil.translateShare(shares[i], mon.newChild(1));
            }
        } else {
            shareDTOs = new ShareDTO[0];
        }
        return shareDTOs;
    }

    public void postDeregisterSandbox(ParmsSandboxes parms, IProgressMonitor monitor) throws TeamRepositoryException {
        // A null parms is a silent no-op, but a non-null parms with null sandboxPaths fails on the
        // length read below.
        if (parms == null) {
            return;
        }

        SubMonitor mon = SubMonitor.convert(monitor, parms.sandboxPaths.length * 2);
        MultiStatus status = null;
        int i = 1;
        for (String parmsSandbox : parms.sandboxPaths) {
            mon.setTaskName(NLS.bind(Messages.FilesystemRestClient_DEREGISTERING_SANDBOX, new Object[] { (i++), parms.sandboxPaths.length,
                    parmsSandbox }));
            // A new Sandbox is built from the path rather than looked up in the registry, so the
            // path string alone identifies what is deregistered.
            ISandbox sandbox = new Sandbox(new PathLocation(new Path(parmsSandbox)));
            try {
                SharingManager.getInstance().deregister(sandbox, mon.newChild(1));
            } catch (FileSystemException e) {
                // A failure does not stop the loop: every sandbox is attempted, and the failures
                // are collected into one MultiStatus that is thrown at the end.
                if (status == null) {
                    status = new MultiStatus("com.ibm.team.filesystem.rcp.core", IStatus.ERROR, //$NON-NLS-1$
                            Messages.FilesystemRestClient_COULD_NOT_DEREGISTER_FOLDER, null);
                }
                status.add(new Status(IStatus.ERROR, "com.ibm.team.filesystem.rcp.core", Messages.bind( //$NON-NLS-1$
                        Messages.FilesystemRestClient_COULD_NOT_DEREGISTER_SANDBOX, String.valueOf(sandbox.getRoot())), e));
            }
        }
        if (status != null) {
            throw new FileSystemStatusException(status);
        }

    }

    /**
     * Register sandboxes in the file system daemon, if the sandbox is already registered, this will ensure that it is owned by
     * this process.
     * After registering each of the sandboxes, this method will wait for 60 seconds to see that each of those sandboxes is in
     * the
     * file system daemon.
     *
     * @param parms Parameters indicating which folders to register
     * @param monitor to report progress
     * @return the registered sandboxes
     * @throws TeamRepositoryException if the operation fails, or the sandboxes couldn't be loaded
     */
    public SandboxDTO[] postRegisterSandboxes(ParmsSandboxes parms, IProgressMonitor monitor) throws TeamRepositoryException {
        // No paths means no work: an empty array is returned and nothing is registered.
        if (parms == null || parms.sandboxPaths == null) {
            return new SandboxDTO[0];
        }
        SubMonitor mon = SubMonitor.convert(monitor, Messages.FilesystemRestClient_REGISTRATION_STATUS, parms.sandboxPaths.length * 3);
        List<SandboxDTO> registeredSandboxDtos = new ArrayList<SandboxDTO>();
        ArrayList<ISandbox> sandboxes = new ArrayList<ISandbox>(parms.sandboxPaths.length);
        for (String path : parms.sandboxPaths) {
            ISandbox sandbox = new Sandbox(new PathLocation(new Path(path)));
            sandboxes.add(sandbox);
        }
        // All sandboxes are registered in a single call before any of them is translated, so the
        // DTOs reflect the registered state.
        SharingManager.getInstance().register(sandboxes, mon.newChild(1));
        for (ISandbox sandbox : sandboxes) {
            SandboxDTO sandboxDto = CoreUtil.translateSandbox(sandbox, false, mon.newChild(1));
            registeredSandboxDtos.add(sandboxDto);
        }
        // Resets the remaining work to 600 units, one per poll of countMySandboxes; at one poll
        // every 100 ms that roughly covers the 60 second wait, after which the bar no longer
        // advances.
        mon.setWorkRemaining(600);
        // now wait until the sandboxes all appear in the Daemon
        long waitUntil = System.currentTimeMillis() + 60000; // 60 seconds
        List<File> sandboxFiles = new ArrayList<File>(parms.sandboxPaths.length);
        for (String path : parms.sandboxPaths) {
            sandboxFiles.add(new File(path));
        }
        int mine;
        while (true) {
            mine = countMySandboxes(sandboxFiles, mon.newChild(1));
            if (parms.sandboxPaths.length == mine) {
                break;
            }
            // A sandbox owned by another daemon fails at once with SandboxRegistrationException
            // from countMySandboxes; only sandboxes that have no owner listed yet keep the loop
            // polling until this deadline.
            if (waitUntil < System.currentTimeMillis()) {
                throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_LOCK_ON_SANDBOX_FAILED, 60000L));
            }
            try {
                // The interrupt is swallowed and the interrupted flag is not restored, so an
                // interrupted thread keeps polling until all sandboxes are owned or the deadline
                // passes.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // don't really care
            }
        }
        return registeredSandboxDtos.toArray(new SandboxDTO[0]);
    }

    /**
     * Count the number of sandboxes in the list which we own, or throw an exception indicating someone else owns the sandbox
     * used to make registration wait until we own the sandboxes we registered.
     *
     * @param sandboxPaths List of sandbox roots
     * @param monitor to report progress
     * @return the number of sandboxes we own
     * @throws TeamRepositoryException if someone else owns one of the sandboxes
     */
    private int countMySandboxes(List<File> sandboxPaths, IProgressMonitor monitor) throws TeamRepositoryException {
        List<List<IDaemonRegistry.IRegistryEntry>> entries;
        try {
            // handler starts as null and is never assigned in this class, so this call relies on
            // it having been set before registration runs.
            entries = handler.getFSDaemon().getDaemonRegistry().findSandboxOwners(sandboxPaths, monitor);
        } catch (FileSystemException e) {
            throw new TeamRepositoryException(Messages.FilesystemRestClient_JUST_ONE_OWNER_VERIFICATION__FAILED, e);
        }
        int mine = 0;
        // The index i is used both into entries and into sandboxPaths, so the registry must return
        // one owner list per path in the same order. A path with an empty owner list adds nothing
        // to the count, which keeps the caller waiting.
        for (int i = 0; i < entries.size(); i++) {
            List<IDaemonRegistry.IRegistryEntry> owners = entries.get(i);
            for (IDaemonRegistry.IRegistryEntry owner : owners) {
                // A registry entry counts as this process only when both the port and the key
                // match the daemon reached through handler; any other owner of any listed sandbox
                // aborts the whole count with an exception that carries that sandbox's absolute
                // path.
                if (owner.getPort() == handler.getFSDaemon().getPort() && owner.getKey().equals(handler.getFSDaemon().getKey())) {
                    mine += 1;
                    continue;
                }
                SandboxRegistrationException e = new SandboxRegistrationException(NLS.bind(
                        Messages.FilesystemRestClient_SANDBOX_ALREADY_OWNED, sandboxPaths.get(i).getAbsolutePath(), owner.getPort()));
                e.setData(sandboxPaths.get(i).getAbsolutePath());
                throw e;
            }
        }
        return mine;
    }

    public MagicDTO[] getMagic(IProgressMonitor monitor) throws TeamRepositoryException {
        return MagicUtil.getMagic( monitor);
    }

    public void postMagic(ParmsMagicList parms, IProgressMonitor monitor) throws TeamRepositoryException {
        try {
            MagicUtil.postMagic( parms, monitor);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public String getDefaultFileEncoding() {
        // Returns the JVM's default encoding property, which is null if the property is unset.
        return System.getProperty("file.encoding"); //$NON-NLS-1$
    }

    public FindShareablesDTO getFindShareables(ParmsFindShareablesList parms, IProgressMonitor monitor) throws TeamRepositoryException {
        parms.validate("getFindShareables", new Object[0]);  //$NON-NLS-1$
        SubMonitor mon = SubMonitor.convert(monitor, parms.entries.length);
        FindShareablesDTO result = FilesystemRestClientDTOresourceFactory.eINSTANCE.createFindShareablesDTO();
        for (ParmsFindShareablesList.ParmsFindShareable pfs : parms.entries) {
            FindShareableDTO fsDTO = FilesystemRestClientDTOresourceFactory.eINSTANCE.createFindShareableDTO();
            // The result DTO is added before the lookup runs, so an entry whose lookup fails stays
            // in the result with no shareables, keeping results aligned with parms.entries.
            result.getResults().add(fsDTO);
            IItemType itemType;
            // Any item type other than "file" or "folder", including null, is treated as a
            // symbolic link.
            if ("file".equals(pfs.versionableItemType)) { //$NON-NLS-1$
                itemType = IFileItem.ITEM_TYPE;
            } else if ("folder".equals(pfs.versionableItemType)) { //$NON-NLS-1$
                itemType = IFolder.ITEM_TYPE;
            } else {
                itemType = ISymbolicLink.ITEM_TYPE;
            }
            // The repository URL is taken from the workspace first, then from the baseline, and
            // only then from the entry's own URL.
            String repositoryUrl = null;
            if (pfs.workspace != null) {
                repositoryUrl = pfs.workspace.repositoryUrl;
            } else if (pfs.baseline != null) {
                repositoryUrl = pfs.baseline.repositoryUrl;
            } else {
                repositoryUrl = pfs.repositoryURL;
            }
            IVersionableHandle versionable = (IVersionableHandle) CommonUtil.createHandles(itemType, repositoryUrl,
                    new String[] { pfs.versionableItemId }).get(0);

            try {
                IContextHandle contextHandle = null;
                IComponentHandle componentHandle = null;
                if (pfs.workspace != null) {
                    contextHandle = pfs.workspace.getWorkspaceHandle();
                    ITeamRepository repo = (ITeamRepository) contextHandle.getOrigin();
                    componentHandle = CommonUtil.createComponentHandle(repo, pfs.componentItemId);
                } else if (pfs.baseline != null) {
                    contextHandle = pfs.baseline.getBaselineHandle();
                    ITeamRepository repo = (ITeamRepository) contextHandle.getOrigin();
                    componentHandle = CommonUtil.createComponentHandle(repo, pfs.componentItemId);
                }
                // When there is neither a workspace nor a baseline, the component handle is built
                // from the repository URL and contextHandle stays null.
                if (componentHandle == null) {
                    componentHandle = (IComponentHandle) CommonUtil.createHandles(IComponent.ITEM_TYPE, repositoryUrl,
                            new String[] { pfs.componentItemId }).get(0);
                }
                Collection<IShareable> shareables = CoreShareablesUtil.findShareables(contextHandle, componentHandle, versionable,
                        mon.newChild(1));
                for (IShareable shareable : shareables) {
                    fsDTO.getShareables().add(CoreUtil.translateShareable(shareable));

                }
            } catch (FileSystemException e) {
                // A lookup failure is logged and does not abort the remaining entries.
                StatusUtil.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
            }

        }
        return result;
    }



}
