/*
 * Keeps a copy file area's local files and sharing metadata in step with repository state after
 * loads and unloads. Deletion paths remove files on disk while change monitoring is off, then
 * forget the metadata: by local path when item info exists, otherwise by connection, component and
 * root versionable. removeShares sends each removed share either through removeShare to
 * deleteShareableLoaded or to unshare. Deferred file loads get their item info written afterwards
 * through updateContentLoadedMetaData, and getFileFullPath turns an ancestor report into a
 * slash-separated path.
 */
package com.ibm.team.enterprise.scmee.common;

import com.ibm.team.enterprise.scmee.common.messages.SCMEECommonMessages;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.utils.NonCancellingProgressMonitor;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class SCMEEUtils {
	
    /**
     * MultiStatus takes the highest severity of its children, so the result depends on the worst
     * status. An empty or all-OK array returns quietly, and any other outcome throws.
     */
    public static void throwAppropriateException(String msg, IStatus[] statuses) throws FileSystemStatusException {
        MultiStatus multi = new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, statuses, msg, null);
        if (multi.isOK()) {
            return;
        }

        // Severities are bit values and CANCEL is higher than ERROR, so a mix of ERROR and CANCEL
        // gives severity CANCEL, which fails the ERROR match and ends as
        // OperationCanceledException.
        if (multi.matches(IStatus.ERROR)) {
            throw new FileSystemStatusException(multi);
        } else if (multi.matches(IStatus.CANCEL)) {
            throw new OperationCanceledException();
        } else {
            // Warning or info severity still throws, so callers cannot treat a warning as success.
            throw new FileSystemStatusException(multi);
        }
    }
    
    /**
     * A null shareable is a no-op. Otherwise the file is deleted silently if it exists, then its
     * metadata is forgotten. When neither item info nor a versionable is available, nothing is
     * forgotten.
     */
    public static void deleteShareableLoaded(final IShareableInternal shareableLoaded, IContextHandle connectionHandle,
            IComponentHandle componentHandle, IVersionableHandle versionable, final Shed shed,
            ISandbox sandbox, IProgressMonitor progress) throws FileSystemException {
        if (shareableLoaded == null) {
            return;
        }

        SubMonitor monitor = SubMonitor.convert(progress, 100);

        // delete the loaded resource without triggering change monitoring
        SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
            public void run() throws FileSystemException {
                if (shareableLoaded.getFileStorage().exists(monitor.newChild(5))) {
                    shareableLoaded.getFileStorage().delete(shed, monitor.newChild(90));
                }
            }
        });

        // Item info is read after the delete, and it decides which forget overload can locate the
        // metadata.
        FileItemInfo info = shareableLoaded.getFileItemInfo(monitor.newChild(1));
        if (info != null) {
            SharingManager.getInstance().forget(shareableLoaded, monitor.newChild(5));
        } else if (versionable != null) {
            SharingManager.getInstance().forget(sandbox.getRoot(), connectionHandle, componentHandle, versionable, monitor.newChild(5));
        }
    }

    /**
     * allFolderChildren maps a folder item id to the names and item ids of the children that were
     * loaded into it. Every share whose reload root is that folder is checked against it. A name
     * that was not loaded gets its file deleted and its metadata forgotten. A matching name with a
     * different root item id only has its metadata forgotten, and its files are left in place.
     */
    public static void removeExtraneousMetadata(ICopyFileArea cfa, Map<UUID, HashMap<String, UUID>> allFolderChildren, 
            IContextHandle connectionHandle, IComponentHandle component, Shed shed, IProgressMonitor progress) throws FileSystemException {
        
        SubMonitor monitor = SubMonitor.convert(progress, allFolderChildren.size());
        
        Collection<IShare> allShares = cfa.allShares(connectionHandle, component, monitor.newChild(1));

        // Grouping once by reload root turns each folder's share lookup into a single map get
        // instead of a scan of all shares.
        Map<UUID, Set<IShare>> relatedShares = organizeSharesByLoadRoot(allShares);

        for (Iterator iterator = allFolderChildren.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<UUID, HashMap<String, UUID>> entry = (Map.Entry<UUID, HashMap<String, UUID>>)iterator.next();
            SubMonitor subProgress = monitor.newChild(1);
            
            HashMap<String, UUID> namesOfChildrenLoaded = entry.getValue();
            
            // A folder with no shares under it only consumes its one progress unit.
            Set<IShare> shares = relatedShares.get(entry.getKey());
            
            if (shares != null) {
	            // Four units per share cover the exists check, delete and forget of a removal, or
	            // the three-unit forget of an id mismatch.
	            subProgress.setWorkRemaining(shares.size() * 4);
	            
	            for (IShare share : shares) {
	                IShareableInternal shareable = (IShareableInternal) share.getShareable();
	                
	                // Only the last segment of the local path is matched, and the match is an
	                // exact string key in the loaded-children map.
	                UUID childLoaded = namesOfChildrenLoaded.get(shareable.getLocalPath().getName());
	                if (childLoaded == null) {
	                    // this resource was not among the loaded children, so delete it and forget its metadata
	                    SharingManager.getInstance().disableChangeMonitoring();
	                    try {
	                        if (shareable.exists(subProgress.newChild(1))) {
	                            shareable.getFileStorage().delete(shed, subProgress.newChild(1));
	                        }
	                    } catch (Throwable e) {
	                        SharingManager.getInstance().enableChangeMonitoring();
	                        FileItemInfo info = cfa.getItemInfo(shareable.getLocalPath());
	                        if (info != null) {
	                            cfa.forget(shareable.getLocalPath(), subProgress.newChild(1));
	                        } else {
	                            cfa.forget(connectionHandle, component, share.getSharingDescriptor().getRootVersionable(), subProgress.newChild(1));
	                        }
	                        throw e;
	                    }
	                    SharingManager.getInstance().enableChangeMonitoring();
	                    // Path-based forget is used when the area still holds item info for the
	                    // path. Otherwise the share is forgotten by its root versionable.
	                    FileItemInfo info = cfa.getItemInfo(shareable.getLocalPath());
	                    if (info != null) {
	                        cfa.forget(shareable.getLocalPath(), subProgress.newChild(1));
	                    } else {
	                        cfa.forget(connectionHandle, component, share.getSharingDescriptor().getRootVersionable(), subProgress.newChild(1));
	                    }
	                } else if (!share.getSharingDescriptor().getRootVersionable().getItemId().equals(childLoaded)) {
	                    // removing a share that is in the folder tree, but with a different item id than the loaded one
	                    cfa.forget(connectionHandle, component, share.getSharingDescriptor().getRootVersionable(), subProgress.newChild(3));
	                }
	            }
            }
            // done() consumes any units left unused, for example the fourth unit of an id-mismatch
            // share.
            subProgress.done();
        }
    }

    /**
     * One ISyncTime is built from the update's time and applied to every consistent share root.
     * Roots whose item id is in inconsistentShares keep their previous state. For example, with
     * roots A and B and B inconsistent, only A is updated, and B's progress unit is never claimed.
     */
    public static void updateConfigurationStates(ICopyFileArea cfa, 
            ArrayList<IVersionableHandle> shares, HashSet<UUID> inconsistentShares, 
            IContextHandle connectionHandle, IComponentHandle component, ISynchronizationTime time,
            IProgressMonitor progress) throws FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, shares.size());

        ISyncTime syncTime = ISyncTime.FACTORY.createFrom(time);
        for (IVersionableHandle shareRoot : shares) {
            if (!inconsistentShares.contains(shareRoot.getItemId())) {
                // use the sync time from the update here rather than the one that would be returned from the repo
                cfa.setConfigurationState(connectionHandle, component, shareRoot, syncTime, monitor.newChild(1));
            }
        }
    }

    /**
     * Groups the shares together based upon the item id of their reload root.
     * @param allShares 
     * @return a map keyed on the reload root item id, pointing to the shares with that reload root
     */
    private static Map<UUID, Set<IShare>> organizeSharesByLoadRoot(Collection<IShare> allShares) {
        Map<UUID, Set<IShare>> shares = new HashMap<UUID, Set<IShare>>();
        
        for (IShare share : allShares) {
            IVersionableHandle root = share.getSharingDescriptor().getReloadRoot();
            
            // Sets are created lazily per reload root id, and HashSet drops a share that is added
            // twice.
            Set<IShare> children = shares.get(root.getItemId());
            if (children == null) {
                children = new HashSet<IShare>();
                shares.put(root.getItemId(), children);
            }
            children.add(share);
        }
        
        return shares;
    }

    /**
     * Only entries whose content was updated get their metadata written. The others just advance
     * progress. The budget reserves two units per path plus ten, but one unit per path is used, so
     * three paths give 16 units with 3 used, and done() consumes the remainder.
     */
    public static void updateContentLoadedMetaData(ICopyFileArea cfa, ArrayList<DeferredFileLoadInformation> pathsToUpdate, 
            IProgressMonitor progress) throws FileSystemException {
        SubMonitor subProgress = SubMonitor.convert(progress, (pathsToUpdate.size() * 2) + 10);

        for (DeferredFileLoadInformation loadInfo : pathsToUpdate) {
            if (loadInfo.contentUpdated()) {
                FileAreaUpdate update = loadInfo.getFileAreaUpdate();
                IShareableInternal shareable = loadInfo.getShareable();

                updateMetaInfoForPath(cfa, update.getComponent(), update.afterState(), shareable, loadInfo, subProgress.newChild(1));
            } else {
                subProgress.worked(1);
            }
        }

        subProgress.done();
    }
    
    private static void updateMetaInfoForPath(ICopyFileArea copyFileArea, IComponentHandle componentHandle, IVersionableHandle fileItem,
            IShareableInternal shareable, DeferredFileLoadInformation updateInfo, IProgressMonitor monitor) throws FileSystemException {
        // A null monitor is replaced so the SubMonitor conversion and wrapping below always
        // receive a real monitor.
        IProgressMonitor monitorObject = monitor;
        if (monitorObject == null) {
            monitorObject = new NullProgressMonitor();
        }
        SubMonitor progress = SubMonitor.convert(new NonCancellingProgressMonitor(monitorObject), 100);
        IFileStorage file = shareable.getFileStorage();
        IFolderHandle parent = null;
        String name = null;
        boolean loadedWithAnotherName = false;

        // The item is always recorded under its remote parent and remote name with
        // loadedWithAnotherName set to true, whatever the local name is.
        parent = updateInfo.getRemoteParent();
        name = updateInfo.getRemoteName();
        loadedWithAnotherName = true;

        FileContent content = (FileContent) updateInfo.getContent();

        FileItemInfoProxy newInfoProxy = new FileItemInfoProxy(fileItem, parent, name, loadedWithAnotherName);
        // Content info pairs the file's current modification stamp on disk with the hash, size and
        // content captured during the deferred load.
        newInfoProxy.setContentInfo(file.getModificationStamp(), updateInfo.getHash(), updateInfo.getContentSize(), content);
        newInfoProxy.setExecutable(updateInfo.isExecutable(), updateInfo.isExecutable());
        newInfoProxy.setContentType(updateInfo.getFileAreaUpdate().getContentType());
        FileItemInfo newInfo = newInfoProxy.getFileItemInfo();
        MetadataProperties properties = updateInfo.getMetadataProperties();
        // Share roots are registered through SharingManager with their sharing descriptor. Other
        // items have their metadata replaced at the shareable's local path.
        if (updateInfo.isShare() ) {
            ISharingDescriptor descriptor = updateInfo.getSharingDescriptor();
            SharingManager.getInstance().share(shareable, descriptor, newInfo, properties, 2, progress.newChild(10));
        } else {
            copyFileArea.setItemMetaData(updateInfo.getShareable().getLocalPath(), newInfo, ICopyFileArea.PropertyUpdate.REPLACE, properties, progress.newChild(10));
        }
        // we force the executable bit to match the update
        file.setExecutable(updateInfo.isExecutable(), progress.newChild(10));
        progress.done();
    }
    
    /**
     * Each removed share is either deleted with its metadata or only unshared, and it gets one
     * progress unit. Cancellation is checked after each share, so the share in progress always
     * finishes before OperationCanceledException is thrown. The processing order follows the set's
     * iteration order.
     */
    public static void removeShares(Set<IRemovedShare> sharesToRemove, Shed shed, ISandbox sandbox, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        SubMonitor mon = SubMonitor.convert(monitor, sharesToRemove.size());        
        for (IRemovedShare shareToRemove : sharesToRemove) {
            IShare share = shareToRemove.getShare();
            mon.setTaskName(NLS.bind(SCMEECommonMessages.SCMEEUtils_0, share.getPath().toString()));
            if (shareToRemove.isToBeDeleted()) {
                removeShare(share, shed, sandbox, mon.newChild(1));
            } else {
                // FOLDER is the fallback type when the share has no descriptor. Otherwise the type
                // comes from the root versionable, so findShareable looks up the right kind of
                // resource.
                ResourceType type = ResourceType.FOLDER;
                ISharingDescriptor descriptor = share.getSharingDescriptor();
                if (descriptor != null) {
                    type = ResourceType.getResourceType(descriptor.getRootVersionable());
                } 
                Shareable shareable = (Shareable) share.getSandbox().findShareable(share.getPath(), type);
                shareable.unshare(mon.newChild(1));
            }
            if (mon.isCanceled()) {
                throw new OperationCanceledException();
            }
        }
        mon.done();
    }

    /**
     * The descriptor supplies the connection, component and root versionable that
     * deleteShareableLoaded needs for its fallback forget. The deletion gets 70 of the 100 units.
     */
    private static void removeShare(IShare share, Shed shed, ISandbox sandbox, IProgressMonitor progress) throws FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IShareableInternal shareable = (IShareableInternal)share.getShareable();
        deleteShareableLoaded(shareable, 
                                share.getSharingDescriptor().getConnectionHandle(), 
                                share.getSharingDescriptor().getComponent(), 
                                share.getSharingDescriptor().getRootVersionable(),
                                shed, sandbox, monitor.newChild(70));        
    }
    
	/**
	 * Builds the full hierarchical path for a file system item, including leading "/" characters.
	 * 
	 * @param wsConnection
	 * @param componentHandle
	 * @param fileItem
	 * @param monitor
	 * @return the full hierarchical path, or <code>null</code> if the ancestors could not be determined.
	 * @throws TeamRepositoryException
	 *             if the configuration of the component cannot be acquired.
	 */
	@SuppressWarnings("unchecked")
	public static String getFileFullPath(IWorkspaceConnection wsConnection, IComponentHandle componentHandle, IFileItemHandle fileItem, IProgressMonitor monitor) throws TeamRepositoryException {
		// Any failure inside the try block yields null, but an exception from acquiring the
		// configuration propagates as TeamRepositoryException. If the report has no named pairs,
		// the result is an empty string, not null.
		String result = null;
		StringBuffer sb = new StringBuffer();
		IConfiguration configuration = wsConnection.configuration(componentHandle);
		try {
			// The request holds a single item, so its report is at index 0, and its pairs run from
			// the outermost ancestor to the item itself.
			List<INameItemPair> niPairs = ((IAncestorReport) configuration.determineAncestorsInHistory(Collections.singletonList(fileItem), null).get(0)).getNameItemPairs();
			for (INameItemPair niPair : niPairs) {
				String name = niPair.getName();
				// Pairs without a name, such as the component root, add nothing. Pairs named src
				// and Main.java after an unnamed root give /src/Main.java.
				if (name != null) {
					sb.append("/");
					sb.append(name);
				}
			}
			result = sb.toString();
		} catch (Exception e) {
			// failures are ignored and null is returned
		} 
		return result;
	}
}
