/*
 * Indexes the shares reported by SharingManager so that a load wizard can look them up by sandbox
 * root, then component item id, then root-folder item id, with each share held in a ShareWrapper.
 * The index must be filled by initialize before any query. When initialize gets a non-null
 * connection, it stores only the shares associated with that connection, but it still creates an
 * empty map for every share's sandbox. updateAfterEvaluation then copies the on-disk paths from a
 * load operation's overlaps into the matching wrappers. findDescendantsFor and isDescendant can
 * match a wrapper only after its path has been set this way.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.ILoadOverlap;
import com.ibm.team.filesystem.rcp.ui.internal.util.PathUtils;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class SharesOnDisk {

	// Wraps a share together with its path on disk, so folders can be checked for being ancestors of it
	public class ShareWrapper {

		private final IShare share;
		private String[] path;
		
		public ShareWrapper(IShare share) {
			this.share = share;
		}

		public IShare getShare() {
			return share;
		}
		
		public String[] getPath() {
			return path;
		}
		public void setPath(String[] path) {
			this.path = path;
		}

		public UUID getRootFolderId() {
			return share.getSharingDescriptor().getRootVersionable().getItemId();
		}

		public String getFQName() {
			if(path == null) {
				return null;
			}
			return PathUtils.getString(path);
		}

		/**
		 * Passes the item's full name first and this share's joined path second to
		 * PathUtils.isParentFolder.
		 */
		public boolean isDescendant(NamedSiloedItem namedSiloedItem) {
			if(path == null) {
				return false;
			}
			return PathUtils.isParentFolder(namedSiloedItem.getFQName(), getFQName());
		}

		public String getComponentName() {
			return share.getSharingDescriptor().getComponentName();
		}
	}
	
	/**
	 * Nesting is sandbox root location, then component item id, then root versionable item id. Two
	 * shares of one component in one sandbox, with root folders A and B, end up in a single
	 * component map that holds two wrappers keyed by the ids of A and B.
	 */
	private Map<ILocation, Map<UUID, Map<UUID, ShareWrapper>>> sharesMap;

	public SharesOnDisk() {
		sharesMap = new HashMap<ILocation, Map<UUID,Map<UUID,ShareWrapper>>>();
	}
	
	/**
	 * If allShares throws, the error is logged and the index is left as it was. Calling this again
	 * adds to the existing maps, and a share with the same root id replaces the old wrapper with a
	 * new one whose path is null.
	 */
	public void initialize(IWorkspaceConnection workspaceConnection, IProgressMonitor monitor)
	{
		IShare[] shares;
		try
		{
			shares = SharingManager.getInstance().allShares(monitor);
		}
		catch (FileSystemException e)
		{
			StatusUtil.log(this, e);
			return;
		}
		
		for (IShare share : shares)
		{
			ISandbox sandbox = share.getSandbox();
			Map<UUID, Map<UUID, ShareWrapper>> sandboxMap = sharesMap.get(sandbox.getRoot());
			if (sandboxMap == null)
			{
				sandboxMap = new HashMap<UUID, Map<UUID, ShareWrapper>>();
				sharesMap.put(sandbox.getRoot(), sandboxMap);
			}
			
			ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
			if (workspaceConnection == null || sharingDescriptor.isAssociatedWithConnection(workspaceConnection))
			{
				UUID componentUUID = sharingDescriptor.getComponent().getItemId();
				Map<UUID, ShareWrapper> uuids = sandboxMap.get(componentUUID);
				if (uuids == null)
				{
					uuids = new HashMap<UUID, ShareWrapper>();
					sandboxMap.put(componentUUID, uuids);
				}
				
				uuids.put(sharingDescriptor.getRootVersionable().getItemId(), new ShareWrapper(share));
			}
		}
	}

	/**
	 * Returns the live key set of the component's map, so it changes with later calls to
	 * initialize. It returns an empty set when the sandbox or the component is not indexed.
	 */
	public Set<UUID> getSharedUUIDs(ILocation sandboxPath, UUID componentId) {
		Map<UUID, Map<UUID, ShareWrapper>> map = sharesMap.get(sandboxPath);
		if(map != null) {
			Map<UUID, ShareWrapper> set = map.get(componentId);
			if(set != null) {
				return set.keySet();
			}
		}
		return Collections.<UUID>emptySet();
	}
	
	/**
	 * For each overlapping item, this finds the overlap's share whose root versionable has the
	 * item's id and records the item's path on that share's wrapper. Items that are not a share
	 * root are skipped.
	 */
	public void updateAfterEvaluation(ILocation sandboxPath, ILoadOperation loadOperation) {
		Collection<ILoadOverlap> loadOverlaps = loadOperation.getLoadOverlaps();
		for (ILoadOverlap overlap : loadOverlaps)
		{
			Collection<IShare> shares = overlap.getOverlappingShares();
			Map<IVersionableHandle, String[]> overlappingItems = overlap.getOverlappingItems();
			for (Map.Entry<IVersionableHandle, String[]> entry : overlappingItems.entrySet())
			{
				IVersionableHandle handle = entry.getKey();
				IShare share = getShareForHandle(handle, shares);
				if(share != null) {
					setSharePath(sandboxPath, overlap.getComponent(), share, entry.getValue());
				}					
			}
		}
	}

	/**
	 * Does nothing when the sandbox, the component or the root id is not in the index, for example
	 * a share that initialize filtered out by connection.
	 */
	private void setSharePath(ILocation sandboxPath, IComponentHandle component, IShare share, String[] path) {
		Map<UUID, Map<UUID, ShareWrapper>> map = sharesMap.get(sandboxPath);
		if(map != null) {
			Map<UUID, ShareWrapper> set = map.get(component.getItemId());
			if(set != null) {
				ShareWrapper s = set.get(share.getSharingDescriptor().getRootVersionable().getItemId());
				if(s != null) {
					s.setPath(path);
				}
			}
		}
	}
	
	/**
	 * Linear scan that returns the first share whose root versionable id equals the handle's id,
	 * or null if none does.
	 */
	private IShare getShareForHandle(IVersionableHandle handle, Collection<IShare> shares) {
		for (IShare aShare : shares) {
			if(aShare.getSharingDescriptor().getRootVersionable().getItemId().equals(handle.getItemId())) {
				return aShare;
			}
		}
		return null;
	}
	/**
	 * Each matching wrapper yields a new item that keeps the given item's component name and UUID
	 * and takes the wrapper's root folder id and joined path. Only wrappers of the same component
	 * in the same sandbox are examined, and the result is empty if there are none.
	 */
	public Collection<NamedSiloedItem> findDescendantsFor(ILocation sandboxPath, NamedSiloedItem namedSiloedItem) {
		Collection<NamedSiloedItem> result = new HashSet<NamedSiloedItem>();
		Map<UUID, Map<UUID, ShareWrapper>> map = sharesMap.get(sandboxPath);
		if(map != null) {
			Map<UUID, ShareWrapper> shares = map.get(namedSiloedItem.getComponentUUID());
			if(shares != null) {
				for (ShareWrapper share : shares.values()) {
					if(share.isDescendant(namedSiloedItem)) {
						result.add(new NamedSiloedItem(namedSiloedItem.getComponentName(), namedSiloedItem.getComponentUUID(), share.getRootFolderId(), share.getFQName()));
					}
				}
				return result;
			}
		}
		return result;
	}

	/**
	 * Like getSharedUUIDs, this returns a live view, here of the component map's values.
	 */
	public Collection<ShareWrapper> getShares(ILocation sandboxPath, UUID componentId) {
		Map<UUID, Map<UUID, ShareWrapper>> map = sharesMap.get(sandboxPath);
		if(map != null) {
			Map<UUID, ShareWrapper> set = map.get(componentId);
			if(set != null) {
				return set.values();
			}
		}
		return Collections.<ShareWrapper>emptySet();
	}
}
