/*
 * Routes Eclipse workspace deletes and moves of resources that live in the managed file system
 * (URIs with the "sourcecontrol" scheme) through copy file area locks, and keeps the copy file
 * area's share records in step. File and folder deletes go to deleteResource, and file and folder
 * moves go to moveResource. Each takes a batch lock through CFALockUtil, runs the standard
 * IResourceTree operation, releases the batch in a finally block and then checks whether the
 * project still overlaps any share. deleteProject only updates share records, and only while
 * change monitoring is on and the platform is not shut down. moveProject works out a new managed
 * URI for the project, moves it with change monitoring suspended, may move the data again from an
 * intermediate location, and then recomputes pending changes.
 */
package com.ibm.team.filesystem.rcp.core.internal.resources;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.ManagedFileStore;
import com.ibm.team.filesystem.client.internal.ManagedFileSystem;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeTracker;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.team.IMoveDeleteHook;
import org.eclipse.core.resources.team.IResourceTree;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Return values follow the IMoveDeleteHook contract: true means this hook did the work or reported
 * the failure through the tree, and false leaves the operation to the workspace's default
 * behaviour.
 */
public class MoveDeleteHook implements IMoveDeleteHook {
    /**
     * This override ensures that the locks on the file-system are enforced for
     * resource deletions
     */
    public boolean deleteFile(IResourceTree tree, IFile resource, int updateFlags, IProgressMonitor monitor) {
        // Uses the same lock-then-delete path as deleteFolder; a file outside the managed file
        // system gets false, so the workspace deletes it itself.
        return deleteResource(tree, resource, updateFlags, monitor);
    }
    
    /**
     * This override ensures that the locks on the file-system are enforced for
     * resource deletions
     */
    public boolean deleteFolder(IResourceTree tree, IFolder resource, int updateFlags, IProgressMonitor monitor) {
        return deleteResource(tree, resource, updateFlags, monitor);
    }
    
    /**
     * Returns true only after the standard delete ran inside the batch lock. It returns false when
     * the store is not a ManagedFileStore, or after a FileSystemException or CoreException has
     * been caught and logged.
     */
    private boolean deleteResource(IResourceTree tree, IResource resource, int updateFlags, IProgressMonitor monitor) {
        try {
            // Only a ManagedFileStore carries the CFA path and local path that the lock call below
            // needs, so any other store ends the method at once.
            final IFileStore store = EFS.getStore(resource.getLocationURI());
            ManagedFileStore managedStore = null;
            if (store instanceof ManagedFileStore) {
                managedStore = (ManagedFileStore)store;
            }
            if (managedStore == null) {
                return false;
            }
            // The 100 ticks add up the same way on both branches. Folder: 10 lock + 5 forget + 65
            // delete + 5 fetch + 5 store delete + 10 release = 100. File: 10 + 70 + 5 + 5 + 10 =
            // 100.
            SubMonitor mon = SubMonitor.convert(monitor, 100);
            
            /* lock the container and its subtree */
            CFALockUtil.LockResult batch = CFALockUtil.createAndLockForUpdateOfChildren(
                    managedStore.getCfaPath(),
                    managedStore.getLocalPath(), true,
                    mon.newChild(10));
            // The finally block releases the batch whether or not the delete or deregisterProject
            // throws, so the subtree does not stay locked after an error.
            try {
                /*
                 * if the deleted item is part of nested subshare(s), the box
                 * files of the subshares need to be deleted first
                 */
                if (resource instanceof IFolder) {
                    final IFolder folder= (IFolder)resource;
                    // A folder that does not adapt to IShareable is not under a share, so it has
                    // no box files and only the standard delete runs.
                    final IShareable locked = (IShareable)folder.getAdapter(IShareable.class);
                    if (locked != null) {
                        // delete the box files
                        final URI uri= folder.getLocationURI();
                        final ManagedFileSystem.ManagedLocation ml= ManagedFileSystem.expandUri(uri);
                        final IRelativeLocation sharePath = ml.getSharePath();
                        // forget is called once on the folder's own share path, not on each nested
                        // share. When there are no nested shares, this step and its 5 ticks are
                        // skipped.
                        if (!CopyFileAreaUtil.getNestedShares(locked, sharePath)
                                .isEmpty()) {
                            final SharingManager sm= SharingManager.getInstance();
                            final ISandbox sandbox= sm.getSandbox(ml.getCfaRoot(), false);
                            // The copy file area is looked up by the sandbox root that belongs to
                            // the CFA root decoded from the folder's managed URI.
                            final CopyFileArea copyFileArea= CopyFileAreaManager.instance.getExistingCopyFileArea(sandbox.getRoot());
                            copyFileArea.forget(sharePath, mon.newChild(5));
                        }
                    }
                    
                    // The folder delete gets 65 ticks, 5 fewer than the file branch, because the
                    // forget step above may already have used 5.
                    tree.standardDeleteFolder((IFolder) resource, updateFlags,
                        mon.newChild(65));
                    // After the workspace delete, the store is fetched again. When attribute 32 is
                    // still set on it, the managed store is deleted directly with EFS.NONE.
                    IFileInfo info = managedStore.fetchInfo(EFS.NONE, mon.newChild(5));
                    if (info.getAttribute(32))
                        managedStore.delete(EFS.NONE,
                                mon.newChild(5));
                    
                } else {
                    tree.standardDeleteFile((IFile) resource, updateFlags,
                        mon.newChild(70));
                    IFileInfo info = managedStore.fetchInfo(EFS.NONE, mon.newChild(5));
                    if (info.getAttribute(32))
                        managedStore.delete(EFS.NONE,
                                mon.newChild(5));
                }
                // Runs while the batch is still held. If the resource's project no longer overlaps
                // any share in its sandbox, an unmap of that project is queued.
                deregisterProject(resource, monitor);
            } finally {
                CFALockUtil.endBatching(batch, mon.newChild(10));
            }
            
            return true;
        } catch (FileSystemException e) {
            // Errors here are only logged. The method then falls through to return false.
            StatusUtil.log(this, e);
        } catch (CoreException e) {
            StatusUtil.log(this, e);      
        }
        
        return false;
    }
    
    /**
     * If changes are being tracked, forgets the share or removes the tree info
     * of the deleted project's location, depending on the update flags.
     */
    public boolean deleteProject(IResourceTree tree, IProject resource, int updateFlags, IProgressMonitor monitor) {
        // When monitoring is off or the platform is shut down, nothing is touched and the
        // workspace deletes the project on its own.
        if (trackingChanges()) {
            SubMonitor mon = SubMonitor.convert(monitor,100);
            try {
                // getDescription can throw a CoreException, which is reported through tree.failed
                // below. A null location means the project sits at its default workspace location,
                // which this hook does not handle.
                URI uri = resource.getDescription().getLocationURI();
                if(uri == null) return false;
                // The managed URI is split into the CFA root, which selects the sandbox, and the
                // share path inside it, which is the folder address used below.
                ManagedFileSystem.ManagedLocation loc= ManagedFileSystem.expandUri(uri);
              
                
                SharingManager sm= SharingManager.getInstance();
                ISandbox sandbox= sm.getSandbox(loc.getCfaRoot(), false);
                
                IRelativeLocation folderAddress= loc.getSharePath();

                /* lock the container and its subtree */
                AbstractLock batch = CFALockUtil.createAndLockForUpdate(loc.getCfaRoot(),
                        loc.getSharePath(), true, mon.newChild(1));
                // When no lock is obtained, no share record is changed, but the workspace still
                // deletes the project because the method returns false.
                if (batch != null) {
                    try {
                        final CopyFileArea copyFileArea= CopyFileAreaManager.instance.getExistingCopyFileArea(sandbox.getRoot());
                        
                        // If the path of the share matches the deleted one, then it is the exact share being deleted.
                        // If the path is deeper, then it's not the shared folder, and shares may still exist,
                        // so just remove the tree info of the deleted folder.
                        IShare share= copyFileArea.getShare(folderAddress);
                        // Example: a folder address of a/b with a share at a/b gives 2 == 2, so
                        // this is the share root. A share at a gives 1 != 2, so only tree info is
                        // removed.
                        if(share.getPath().segmentCount() == folderAddress.segmentCount()) {
                            
                            // The share is forgotten when content deletion was requested, or when
                            // the project is open and NEVER_DELETE_PROJECT_CONTENT is not set. So
                            // an open project with flags 0 is forgotten, and a closed project with
                            // flags 0 is kept.
                            boolean eclipseDeletion = (updateFlags & IResource.ALWAYS_DELETE_PROJECT_CONTENT) != 0;
                            boolean eclipseDraggedToRecycle = resource.isOpen() && (updateFlags & IResource.NEVER_DELETE_PROJECT_CONTENT) == 0; 
                            boolean areYouSure = eclipseDeletion || eclipseDraggedToRecycle;
                            
                            if(areYouSure) {
                                copyFileArea.forget(folderAddress, mon.newChild(98));
                            }
                        } else {
                            // Because && binds tighter than ||, tree info is removed in two cases:
                            // the project is open without NEVER_DELETE_PROJECT_CONTENT, or it is
                            // closed with ALWAYS_DELETE_PROJECT_CONTENT. An open project with
                            // NEVER set keeps its tree info.
                            boolean eclipseCloseProject = resource.isOpen() && (updateFlags & IResource.NEVER_DELETE_PROJECT_CONTENT) == 0;
                            boolean areYouSure = eclipseCloseProject || !resource.isOpen() && (updateFlags & IResource.ALWAYS_DELETE_PROJECT_CONTENT) != 0;
                            if(areYouSure) {
                                copyFileArea.deleteTreeInfo(folderAddress, false, mon.newChild(98));
                            }
                        }
                    } finally {
                        // Locking and release take 1 tick each, around the 98 given to forget or
                        // deleteTreeInfo.
                        CFALockUtil.endBatching(batch, mon.newChild(1));
                    }
                }
                
            } catch (CoreException e) {
                // Failures are reported on the tree, but control still reaches return false, so
                // the workspace goes on with its own delete.
                tree.failed(FileSystemStatusUtil.getStatusFor(e));
            } catch (FileSystemException e) {
                tree.failed(FileSystemStatusUtil.getStatusFor(e));
            }
            mon.done();
        }
        
        // Every path returns false. This hook only updates the copy file area, and the workspace
        // performs the actual project deletion.
        return false;
    }

    /**
     * Moves the file while holding the locks on the file-system.
     */
    public boolean moveFile(IResourceTree tree, IFile source,
            IFile destination, int updateFlags, IProgressMonitor monitor) {
        // Uses the same locked move path as moveFolder.
        return moveResource(tree, source, destination, updateFlags, monitor);
    }

    /**
     * Moves the folder while holding the locks on the file-system.
     */
    public boolean moveFolder(IResourceTree tree, IFolder source,
            IFolder destination, int updateFlags, IProgressMonitor monitor) {
        return moveResource(tree, source, destination, updateFlags, monitor);
    }
    
     /**
      * Returns true only after the standard move has run inside the batch. It returns false when
      * the source store is null or not managed, or after an exception has been caught and logged.
      */
     private boolean moveResource(IResourceTree tree, IResource source,
            IResource destination, int updateFlags, IProgressMonitor monitor) {
        try {
            final IFileStore sourceStore = EFS.getStore(source.getLocationURI());
            if (sourceStore == null) {
                return false;
            }
            ManagedFileStore managedSource = null;
            if (sourceStore instanceof ManagedFileStore) {
                managedSource = (ManagedFileStore) sourceStore;
            } else {
                // A move whose source is outside the managed file system is left to the workspace,
                // but the source project is still checked for share overlap first. A
                // FileSystemException from that check is caught and logged below.
                deregisterProject(source, monitor);
                return false;
            }
           
            final IFileStore destinationStore = EFS.getStore(destination
                    .getLocationURI());
            ManagedFileStore managedDestination = null;
            // A destination outside the managed file system leaves managedDestination null. In
            // that case only the source subtree is locked.
            if (destinationStore instanceof ManagedFileStore) {
                managedDestination = (ManagedFileStore) destinationStore;
            }

            // Ticks split as 10 for locking, 80 for a folder move and 10 for release.
            SubMonitor mon = SubMonitor.convert(monitor,100);
            
            /* lock the container and its subtree */
            CFALockUtil.LockResult batch;
            if (managedDestination == null) {
                batch = CFALockUtil.createAndLockForUpdateOfChildren(
                        managedSource.getCfaPath(),
                        managedSource.getLocalPath(), true,
                        mon.newChild(10));
            } else {
                // Source and destination are locked in one batch. The two lists are parallel, with
                // index 0 for the source and index 1 for the destination, pairing each CFA path
                // with its local path.
                batch = CFALockUtil.createAndLockForUpdateOfChildren(
                        Arrays.asList(new ILocation[] {managedSource.getCfaPath(),
                                managedDestination.getCfaPath()}),
                        Arrays.asList(new IRelativeLocation[] {managedSource.getLocalPath(),
                                managedDestination.getLocalPath()}), true,
                        mon.newChild(10));
            }
            try {
                if (source instanceof IFolder) {
                    tree.standardMoveFolder((IFolder) source,
                            (IFolder) destination, updateFlags,
                            mon.newChild(80));
                } else {
                    tree.standardMoveFile((IFile) source,
                            (IFile) destination, updateFlags, monitor);
                }
            } finally {
                CFALockUtil.endBatching(batch, mon.newChild(10));
            }
            // Runs only after the move has succeeded and the batch has been released. An exception
            // from the move skips it and falls through to return false.
            deregisterProject(source, monitor);
            return true;
        } catch (FileSystemException e) {
            StatusUtil.log(this, e);
        } catch (CoreException e) {
            StatusUtil.log(this, e);
        }
        return false;      
    }

    /**
     * Did a share get moved? If so, deregister any old workspace items.
     * @param source The resource being moved
     * @param monitor Progress monitor
     */
    @SuppressWarnings("deprecation")
    private void deregisterProject(IResource source, IProgressMonitor monitor) throws FileSystemException{
        // Overlap is checked in both directions: a share whose path has the project's local path
        // as a prefix, or a share whose path is a prefix of it. The loop stops at the first match.
        IProject sourceProject = source.getProject();
        Object adapter = sourceProject.getAdapter(IShareable.class);
        // A project that does not adapt to IShareable is not part of a sandbox, so there is
        // nothing to check or unmap.
        if (adapter == null) {
            return;
        }
        IShareable sourceProjectShareable = (IShareable)adapter;
        
        IShare[] allShares = sourceProjectShareable.getSandbox().allShares(monitor);
        IRelativeLocation localPath = sourceProjectShareable.getLocalPath();

        boolean containsShares = false;
        for (IShare currentShare : allShares) {
            IRelativeLocation path = currentShare.getPath();
            if(localPath.isPrefixOf(path) || path.isPrefixOf(localPath)) {
                containsShares = true;
                break;
            }
        }
        if (!containsShares) {
            // The project is handed to UnmapProjectJob only when no share in the sandbox touches
            // its local path.
            UnmapProjectJob.queueUnmapProject(sourceProject);
        }
    }

    /**
     * Moves a project in a managed location together with its share, and
     * recomputes the pending changes if change monitoring is enabled.
     */
    @SuppressWarnings("deprecation")
    public boolean moveProject(IResourceTree tree, IProject source,
            IProjectDescription description, int updateFlags, IProgressMonitor monitor) {
        final SharingManager sm = SharingManager.getInstance();
        URI src = source.getLocationURI();
        // Projects whose current location is not a managed URI are moved by the workspace itself.
        if (!"sourcecontrol".equals(src.getScheme())) {
            return false;
        }
        URI targetURI = description.getLocationURI();
        // If the original location is the same as the new one, only the name changes.
        final boolean onSameShareProject = src.equals(targetURI);
        final boolean managed;
        // A null target URI is the default workspace location and is treated as an unmanaged
        // target.
        if (targetURI == null) {
            managed = false;
        } else {
            managed = "sourcecontrol"
                .equals(targetURI.getScheme());
            // Returning false leaves a move into a different managed location to the workspace's
            // default behaviour.
            if (!onSameShareProject && managed) {
                return false; // cannot move into a share
            }
        }
        
        ILocation cfaLocation;
        IRelativeLocation srcSharePath;
        IRelativeLocation sharePath;
        URI uri;

        /*
         * If the src location is a share's location in the sandbox, the
         * newLocation location should be relocated in the sandbox and the share
         * should follow. If the src location is in a share and the newLocation
         * location is a new location, the newLocation location is moved as well as
         * the share.
         * However, if the source box had nested shares, the boxfiles have not
         * been moved, so the box folder is moved through an intermediate location.
         */
        URI intermediate;
        try {
            @SuppressWarnings("deprecation")
            final IFileStore rootStore= EFS.getStore(ResourcesPlugin.getWorkspace().getRoot().getLocationURI());
            final IPath path= new Path(src.getPath());
            int begin;
            IPath cfaPath;
            // The first path segment is "default" or a count of the segments that follow it and
            // form the CFA path. Example: /2/x/y/p/q gives begin 2, removeLastSegments(5-2-1)
            // gives /2/x/y, then removeFirstSegments(1) gives CFA path /x/y and share path p/q.
            if (path.segment(0).equals("default")) {
                begin= 0;
                cfaPath= null;
                cfaLocation= null;
            } else {
                begin= Integer.parseInt(path.segment(0));
                cfaPath= 
                    path.removeLastSegments(path.segmentCount()-begin-1).removeFirstSegments(1).
                    makeUNC(path.isUNC()).makeAbsolute();
                cfaLocation= new PathLocation(cfaPath);
                // A CFA equal to the IDE work area root is handled the same as "default": cfaPath
                // and cfaLocation become null.
                if (cfaLocation.equals(sm.getIDEWorkAreaRoot())) { // switch to
                                                                        // default for
                                                                        // now
                    cfaPath= null;
                    cfaLocation= null;
                }
            }
            // Drops the count segment and the CFA segments, and clears the device so the relative
            // location has none.
            srcSharePath= new RelativeLocation(path.removeFirstSegments(begin+1).setDevice(null).segments());
            
            
            final IFileStore srcBaseStore;
            // A query on the source URI names its base store explicitly. Without one, the base
            // store is the CFA root, or the IDE work area root when cfaPath is null, with the
            // share path appended.
            if (src.getQuery() == null) {
                if(cfaPath == null) {
                    IPath sandboxRootPath = (IPath)sm.getIDEWorkAreaRoot().getAdapter(IPath.class);
                    srcBaseStore = EFS.getStore(URIUtil.toURI(sandboxRootPath.append(srcSharePath.toPath())));
                } else {
                    srcBaseStore = EFS.getStore(URIUtil.toURI(cfaPath
                        .append(srcSharePath.toPath())));
                }
            } else {
                srcBaseStore = EFS.getStore(new URI(src.getQuery()));
            }
            
            IFileStore cfaRootStore= srcBaseStore;
            // Steps up one parent for each share path segment. Example: base /x/y/p/q with share
            // path p/q gives the CFA root store /x/y.
            for (int i= srcSharePath.segmentCount(); i != 0; i--) {
                cfaRootStore= cfaRootStore.getParent();
            }
            
            IFileStore baseStore = null;
            URI baseStoreURI;
            URI intermediateBaseStoreURI;
            // For a managed target, which here always has the same URI as the source, the base
            // comes from its query. For an unmanaged target, the target URI itself is the base.
            if (managed) {
                if (targetURI.getQuery() == null) {
                    baseStoreURI = null;
                } else {
                    baseStoreURI= new URI(targetURI.getQuery());
                }
            } else {
                baseStoreURI= targetURI;
            }
            intermediateBaseStoreURI= baseStoreURI;

            // baseStore is assigned inside this condition only when baseStoreURI is non-null,
            // because of short-circuit evaluation. The simple case covers a single-segment share
            // with no base, or a base that is the workspace root's child named after the source
            // project.
            if (baseStoreURI == null && srcSharePath.segmentCount() == 1
                    || (baseStoreURI != null && rootStore.getChild(
                            source.getName()).equals(baseStore = EFS.getStore(baseStoreURI)))) {
                // no intermediate location, simple moveTo operation
                sharePath= RelativeLocation.EMPTY_LOCATION;
                // Walks up from the workspace root's child named after the new project, prepending
                // each name until the CFA root is reached. Example: CFA root /w, workspace root
                // /w/ws, name P gives share path ws/P.
                IFileStore baseStore2= rootStore.getChild(description.getName());
                do {
                    if (baseStore2.equals(cfaRootStore)) {
                        // The new location lies under the CFA root, so no explicit base URI is
                        // needed. For an unmanaged target, the intermediate base becomes the CFA
                        // root child at the new share path.
                        baseStoreURI= null;
                        if (!managed)
                            intermediateBaseStoreURI= cfaRootStore.getChild(sharePath.toPath()).toURI();
                        break;
                    }
                    sharePath= new RelativeLocation(new Path(null, baseStore2.getName()).segments()).append(sharePath);
                    baseStore2= baseStore2.getParent();
                } while (baseStore2 != null);
                // Reaching the top of the file system without meeting the CFA root means the new
                // location is outside this CFA, so the move fails.
                if (baseStore2 == null) {
                    throw new FileSystemException(NLS.bind(Messages.MoveDeleteHook_0, rootStore.getChild(description.getName()).toString()));
                }
                
            } else {
                // baseStore is still null here only when baseStoreURI was null. In that case the
                // base defaults to the workspace root child at the source share path.
                if (baseStore == null) {
                    if (baseStoreURI == null) {
                        baseStore= rootStore.getChild(srcSharePath.toPath());
                    } else {
                        baseStore= EFS.getStore(baseStoreURI);
                    }
                }

                // check common forefather
                IFileStore baseStore2= baseStore;
                sharePath= RelativeLocation.EMPTY_LOCATION;
                // Same parent walk as above: each name is prepended until the CFA root is reached,
                // and an error is thrown if a null parent comes first.
                while (!baseStore2.equals(cfaRootStore)) {
                    sharePath= new RelativeLocation(new Path(null, baseStore2.getName()).segments()).append(sharePath);
                    baseStore2= baseStore2.getParent();
                    if (baseStore2 == null) {
                        throw new FileSystemException(NLS.bind(Messages.MoveDeleteHook_0, baseStore.toString()));
                    }
                }
                // When the computed share path differs from the source's and no base was given,
                // the base store URI is recorded so the new managed URI still points at the real
                // folder.
                if (baseStoreURI == null && !sharePath.equals(srcSharePath)) {
                    baseStoreURI= baseStore.toURI();
                }
            }
                
            // uri is the project's new managed location. intermediate keeps the source share path
            // with the intermediate base, for the second move below.
            uri= ManagedFileSystem.getManagedURI(cfaLocation, sharePath, baseStoreURI);
            intermediate= ManagedFileSystem.getManagedURI(cfaLocation,
                                        srcSharePath, intermediateBaseStoreURI);
        } catch (CoreException e) {
            // Each failure is reported on the tree and true is returned, so the workspace does not
            // try the move itself.
            tree.failed(FileSystemStatusUtil.getStatusFor(e));
            return true;
        } catch (URISyntaxException e) {
            tree.failed(FileSystemStatusUtil.getStatusFor(e));
            return true;
        } catch (FileSystemException e) {
            tree.failed(FileSystemStatusUtil.getStatusFor(e));
            return true;
        }
        
        // An unchanged managed URI means there is nothing to relocate, so the workspace handles
        // the rename.
        if (uri.equals(src))
            return false;
        SubMonitor mon= SubMonitor.convert(monitor, 100);
        if (!onSameShareProject) {
            description.setLocationURI(uri);
        }

        // change monitoring is suspended during the move
        sm.disableChangeMonitoring();
        try {
            tree.standardMoveProject(source, description, updateFlags,
                    mon.newChild(50));
        } finally {
            sm.enableChangeMonitoring();
        }
        
        // When the share path changed, the data is moved from the intermediate URI to the final
        // URI. The remaining work is rescaled to 100 so this step gets half.
        if (!sharePath.equals(srcSharePath)) {
            // must move the intermediate path
            mon.setWorkRemaining(100);
            try {
                EFS.getStore(intermediate).move(
                        EFS.getStore(uri), EFS.NONE, mon.newChild(50));
            } catch (CoreException e) {
                tree.failed(FileSystemStatusUtil.getStatusFor(e));
                return true;
            }
        }
        IProject dest=  source.getWorkspace().getRoot().getProject(description.getName());
        // For a rename, the tree is told the new project's subtree now lives at the managed URI.
        if (onSameShareProject) {
            description.setLocationURI(uri);
            tree.movedProjectSubtree(dest, description);
        }
        // Monitoring was re-enabled above, so this check follows the manager's current state.
        // Pending changes are recomputed for the folder at the new share path.
        if (sm.isChangeMonitoringEnabled()) {
            // A null CFA location means the IDE work area root, the same default that was used
            // when decoding the source path.
            if (cfaLocation == null) {
                cfaLocation= sm.getIDEWorkAreaRoot();
            }
            try {
                final ISandbox sandbox= sm.getSandbox(cfaLocation, false);
                final IShareable shareable= sm.findShareable(sandbox, sharePath, ResourceType.FOLDER);
                LocalChangeTracker.computePendingChanges(shareable, ILocalChangeManager.RefreshType.TRAVERSE_ALL_KNOWN, mon.newChild(50));
            } catch (FileSystemException e) {
                tree.failed(FileSystemStatusUtil.getStatusFor(e));
                return true;
            }
        }
        
        // True tells the workspace the move has been fully handled.
        return true; // done
    }
    
    /**
     * If we are not shutdown and are monitoring changes, then we are good to track
     * changes for subsequent operations on this project. 
     */
    private boolean trackingChanges(){
        // Both conditions must hold: change monitoring enabled and FileSystemCore not shut down.
        if (SharingManager.getInstance().isChangeMonitoringEnabled() && !FileSystemCore.isShutDown())
            return true;
        else
            return false;
    }

}
