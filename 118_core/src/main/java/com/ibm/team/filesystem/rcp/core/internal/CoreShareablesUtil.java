/*
 * Translates between Eclipse workspace resources, sandbox shareables and repository item
 * identities, and creates files, folders and links for given versionable paths. Path building
 * climbs from a resource or shareable through its parents and turns each level into a segment.
 * Each segment holds the level's own item id, its parent's item id and its name. A path is marked
 * unresolved when a non-top-level segment has no parent item. Reverse lookups search the sharing
 * manager for the exact item, then for the nearest ancestor item, and append the remaining names.
 * Creation methods recurse upward to make missing parent folders before writing the child; all
 * methods are static and keep no state.
 */
package com.ibm.team.filesystem.rcp.core.internal;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.api.storage.FileOptionsFactory;
import com.ibm.team.filesystem.client.internal.namespace.BaselineNamespace;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.changemodel.VersionablePathSegment;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.filesystem.rcp.core.internal.resources.ResourceUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

public class CoreShareablesUtil {
	/**
	 * Uses the stopping form, so the first segment below a project that lacks a parent item ends
	 * the walk and marks the path unresolved.
	 */
	public static VersionablePath getPathTo(IResource resource, IProgressMonitor monitor) throws FileSystemException {
		return getPathTo(resource, true, monitor);
	}

    /**
     * Builds the path by climbing Eclipse parents and inserting each segment at the front, so the
     * list ends up ordered root to leaf. Half the progress covers the climb, with one tick per
     * segment of the full path; the other half resolves the resource's own item and component. For
     * example, /P/src/A.java gives segments P, src, A.java when every level below the project has
     * a parent item.
     */
    public static VersionablePath getPathTo(IResource resource, boolean stopAtFirstMissingSegment,
            IProgressMonitor monitor) throws FileSystemException {
        LinkedList<VersionablePathSegment> segments = new LinkedList<VersionablePathSegment>();
        boolean resolved = true;
        IResource current = resource;
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        SubMonitor subProgress = progress.newChild(50).setWorkRemaining(current.getFullPath().segmentCount());
        // Stops at the workspace root or at a resource without a parent, so the root itself never
        // becomes a segment.
        while (current.getParent() != null && !(current instanceof IWorkspaceRoot)) {
            VersionablePathSegment nextSegment = getSegment(current, subProgress.newChild(1));
            // Only projects can be stored in the root of the workspace
            // and their parent will always be the ItemId.getNullItem(IFolder.ITEM_TYPE)
            // So if current is an IProject, we can skip this check since they are
            // the only things that break this... we don't want projects stored at the workspace root to be marked unresolved
            if (!(current instanceof IProject) && nextSegment.getParent().isNull()) {
                // When stopping, the segment whose parent item is null is dropped and nothing
                // above it is visited, so the path holds only the levels below it; without
                // stopping, the segment is kept and the climb goes on to the project.
                if (stopAtFirstMissingSegment) {
                    resolved = false;
                    break;
                }
            }
            segments.addFirst(nextSegment);
            current = current.getParent();
        }
        // The identity attached to the path comes from the original resource, so it names the
        // right item even when the walk stopped early.
        return VersionablePath.create(segments, getSiloedItem(resource, progress.newChild(50)), false, resolved);
    }

    /**
     * Same climb as the resource form, but through sandbox local paths; it ends after the
     * top-level shareable, whose parent is null. A null shareable gives an empty path with the
     * null item, still marked resolved.
     */
    public static VersionablePath getPathTo(IShareable shareable, boolean stopAtFirstMissingSegment,
            IProgressMonitor monitor) throws FileSystemException {
    	LinkedList<VersionablePathSegment> segments = new LinkedList<VersionablePathSegment>();
    	SubMonitor progress = SubMonitor.convert(monitor, 100);
    	boolean resolved = true;
    	IShareable current = shareable;
    	// Work is sized by the local path depth, and is zero when there is no shareable.
    	SubMonitor subProgress = progress.newChild(50).setWorkRemaining(current == null ? 0 : current.getLocalPath().segmentCount());
        while (current != null && current.getLocalPath().segmentCount() > 0) {
        	// The parent is looked up before the segment is recorded so the loop can step to it
        	// after the check below.
        	IShareable parent = getParent(current);
        	VersionablePathSegment nextSegment = getSegment(current, subProgress.newChild(1));
        	// Unlike the resource form, the segment is added before the check, so an unresolved
        	// path still ends with the segment whose parent item was missing.
        	segments.addFirst(nextSegment);
        	// As long as what we are looking at is *not* a top level project, we must
        	// make sure nextSegment is not null. If it is, the path is not fully resolved... all bets
        	// are off... This is because projects are stored in metadata, not in some parent
        	// However, if `stopAtFirstMissingSegment` is set to false, then we don't care and
        	// this will be left as `resolved`.
        	if (current.getLocalPath().segmentCount() != 1 &&
        			nextSegment.getParent().isNull() && 
        			stopAtFirstMissingSegment) {
        		resolved = false;
        		break;
        	}
        	
        	// move up to the parent
        	current = parent;
        }
        return VersionablePath.create(segments, getSiloedItem(shareable, progress.newChild(50)), false, resolved);
    }
    
    /**
     * Finds the parent by dropping the last local path segment and asking the sandbox for a folder
     * there. For a/b/c.txt it looks up folder a/b; a shareable at depth one or zero has no parent
     * and yields null.
     */
    public static IShareable getParent(IShareable shareable) {
        if (shareable.getLocalPath().segmentCount() <= 1) {
            return null;
        }
        return shareable.getSandbox().findShareable(shareable.getLocalPath().removeLastSegments(1), ResourceType.FOLDER);
    }

    /**
     * Pairs the shareable's own item with its parent folder's item and its last local path segment
     * as the name. The parent is the null folder item when there is no parent shareable or the
     * parent has no versionable.
     */
    public static VersionablePathSegment getSegment(IShareable sharable, IProgressMonitor monitor) throws FileSystemException {
        IShareable parentShareable = getParent(sharable);

        SubMonitor progress = SubMonitor.convert(monitor, 3);
        ItemId<IVersionable> item = getItem(sharable, progress.newChild(1));
        ItemId<IVersionable> parent;
        // The parent's versionable is fetched here only to test for null; when present, getItem
        // fetches it again under its own tick.
        if (parentShareable == null || parentShareable.getVersionable(progress.newChild(1)) == null) {
            parent = ItemId.getNullItem(IFolder.ITEM_TYPE);
        } else {
            parent = CoreShareablesUtil.getItem(parentShareable, progress.newChild(1));
        }
        // Settles all three ticks, since fewer are consumed when the parent shareable is missing.
        progress.done();

        return VersionablePathSegment.create((ItemId) parent, item, sharable.getLocalPath().getName());
    }
    
    /**
     * Builds the segment from Eclipse parentage rather than sandbox paths. A project always gets
     * the null folder item as parent, which is what lets getPathTo treat projects at the workspace
     * root as resolved.
     */
    public static VersionablePathSegment getSegment(IResource resource, IProgressMonitor monitor) throws FileSystemException {
    	SubMonitor progress = SubMonitor.convert(monitor, 2);
    	ItemId<IVersionable> parent = CoreShareablesUtil.getItem(resource.getParent(), progress.newChild(1));
    	ItemId<IVersionable> item = CoreShareablesUtil.getItem(resource, progress.newChild(1));
    	if (resource instanceof IProject) {
    		parent = ItemId.getNullItem(IFolder.ITEM_TYPE);
    	}
        return VersionablePathSegment.create((ItemId) parent, item, resource.getName());
    }

    /**
     * Determine corresponding <code>IResource</code> for <code>desiredPath</code>. If nothing is
     * found for <code>desiredPath</code>, look for a shareable for the path's parent and
     * extrapolate the corresponding <code>IResource</code> based on the relative suffix of
     * <code>desiredPath</code>. First tries to use the Shareables API. If that
     * fails then it uses the path itself to determine what the <code>IResource</code> should
     * be named.
     * 
     * @return matching <code>IResource</code> or <code>null</code> if none found.
     * @throws TeamRepositoryException
     */
    public static IResource getResourceFor(VersionablePath desiredPath, IProgressMonitor monitor) throws TeamRepositoryException {
        // One tick for the direct lookup plus one per segment for the ancestor lookups.
        SubMonitor progress = SubMonitor.convert(monitor, desiredPath.segmentCount() + 1);
        SiloedItemId<IVersionable> itemId = desiredPath.getSiloedItemId();
        // If the item itself has a resource, it is returned directly and no ancestor is consulted.
        IResource res = getResourceFor(itemId, progress.newChild(1));
        if (res != null) {
            return res;
        }

        //Resource for this VersionablePath doesn't exist.
        //We are going to need to build it from the path information that is available.
        IPath suffix = new Path(""); //$NON-NLS-1$
        // Walks from the leaf toward the root, growing the suffix at the front. For segments a, b,
        // c: first the suffix is c and the lookup uses c's parent item, which is b; if b maps to
        // /P/a/b the result is /P/a/b/c. Otherwise the next step uses b's parent item, a, with
        // suffix b/c.
        for (int idx = desiredPath.segmentCount() - 1; idx >= 0; idx--) {
            VersionablePathSegment segment = desiredPath.segment(idx);
            suffix = new Path(segment.getName()).append(suffix);

            ItemId<IVersionable> parent = ItemId.upcast(segment.getParent());
            // Ancestor ids are paired with the desired item's component, so a resource for the
            // same folder id in another component is not matched.
            res = getResourceFor(SiloedItemId.create(parent, desiredPath.getSiloedItemId().getComponent()), progress.newChild(1));
            if (res != null) {
                // The result is formed from the ancestor's full path plus the names still below
                // it.
                return ResourceUtil.getResource(res.getFullPath().append(suffix));
            }
        }

        // When no ancestor has a resource either, the path's own toPath form is used as a last
        // resort.
        return ResourceUtil.getResource(desiredPath.toPath());
    }

    /**
     * Returns every shareable for the desired item or, when there is none, one extrapolated
     * shareable per shareable of the nearest ancestor that has any. An empty result means neither
     * the item nor any of its ancestors in the component is shared. The budget is 2n+1 ticks for n
     * segments.
     */
    public static Collection<IShareable> getShareablesFor(VersionablePath desiredPath, IProgressMonitor monitor) throws TeamRepositoryException,
            FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 2 * desiredPath.segmentCount() + 1);
        SiloedItemId<IVersionable> itemId = desiredPath.getSiloedItemId();
        
        Collection<IShareable> shareables = getShareablesFor(itemId, progress.newChild(1));
        // Direct matches are returned as they are, with no extrapolation.
        if (!shareables.isEmpty()) return shareables;

        // The type hint only matters when the extrapolated child is not already known to the
        // ancestor's file storage.
        ResourceType typeHint = ResourceType.getResourceType(itemId.toHandle());
        IRelativeLocation suffix = RelativeLocation.EMPTY_LOCATION;
        for (int idx = desiredPath.segmentCount() - 1; idx >= 0; idx--) {
            VersionablePathSegment segment = desiredPath.segment(idx);
            suffix = new RelativeLocation(segment.getName()).append(suffix);

            ItemId<IVersionable> parent = ItemId.upcast(segment.getParent());
            shareables = getShareablesFor(SiloedItemId.create(parent, desiredPath.getSiloedItemId().getComponent()), progress.newChild(1));
            if (!shareables.isEmpty()) {
                // There is no corresponding shareable for desiredPath itself, but there is one for its parent.
                // And here we extrapolate what the corresponding shareable may be.
            	Collection<IShareable> result = new ArrayList<IShareable>();
            	// Each ancestor shareable yields its own child at the same suffix, so the result
            	// can hold several entries.
            	for (IShareable shareable: shareables) {
            		result.add(getShareable(shareable, suffix, typeHint, progress.newChild(1)));
            	}
            	return result;
            }
        }

        // no corresponding shareables
        return Collections.emptySet();
    }
    
    /**
     * Single-result form of the lookup: among several shareables it prefers one backed by an
     * Eclipse resource, and it returns null instead of an empty collection when neither the item
     * nor any ancestor is found.
     */
    public static IShareable getShareableFor(VersionablePath desiredPath, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 2 * desiredPath.segmentCount() + 1);
        SiloedItemId<IVersionable> itemId = desiredPath.getSiloedItemId();
        
        Collection<IShareable> shareables = getShareablesFor(itemId, progress.newChild(1));
        IShareable shareable = pickAShareable(shareables);
        if (shareable != null) return shareable;

        // Unlike getShareablesFor, the hint comes from the item type: folders and symbolic links
        // map to their own resource types and every other type is treated as a file.
        ResourceType typeHint = ResourceType.FILE;
        if (itemId.getItemType() == IFolder.ITEM_TYPE) {
        	typeHint = ResourceType.FOLDER;
        } else if (itemId.getItemType() == ISymbolicLink.ITEM_TYPE) {
        	typeHint = ResourceType.SYMBOLIC_LINK;
        }
        
        IRelativeLocation suffix = RelativeLocation.EMPTY_LOCATION;
        for (int idx = desiredPath.segmentCount() - 1; idx >= 0; idx--) {
            VersionablePathSegment segment = desiredPath.segment(idx);
            suffix = new RelativeLocation(segment.getName()).append(suffix);

            ItemId<IVersionable> parent = ItemId.upcast(segment.getParent());
            shareables = getShareablesFor(SiloedItemId.create(parent, desiredPath.getSiloedItemId().getComponent()), progress.newChild(1));
            shareable = pickAShareable(shareables);
            if (shareable != null) {
                // There is no corresponding shareable for desiredPath itself, but there is one for its parent.
                // And here we extrapolate what the corresponding shareable may be.
            	return getShareable(shareable, suffix, typeHint, progress.newChild(1));
            }
        }

        return null;
    }

	/**
	 * Empty input gives null; otherwise the first shareable that adapts to an IResource wins, and
	 * failing that the first in the collection's iteration order.
	 */
	private static IShareable pickAShareable(Collection<IShareable> shareables) {
		if (!shareables.isEmpty()) {
        	// Try to pick on that has a resource
        	for (IShareable next : shareables) {
        		IResource resource = (IResource) next.getAdapter(IResource.class);
        		if (resource != null) {
        			return next;
        		}
        	}
        	// Arbritarily pick one
			return shareables.iterator().next();
		}
		return null;
	}

	/**
	 * Resolves the suffix under the given shareable. An existing child in its file storage wins,
	 * keeping the type that storage already knows; otherwise the sharing manager is asked for a
	 * shareable at the appended local path with the hinted type. The cast requires the sharing
	 * manager to be the SharingManager implementation.
	 */
	private static IShareable getShareable(IShareable shareable, IRelativeLocation suffix, ResourceType typeHint,
			IProgressMonitor monitor) throws FileSystemException {
		// if we're inside the folder, then check for an existing children
		// otherwise just use the typeHint
		IFileStorage file = getFileStorage(shareable);
		IFileStorage child = file.getChild(suffix, monitor);
		if (child != null) {
			return child.getShareable();
		} else {
			return ((SharingManager)FileSystemCore.getSharingManager()).findShareable(shareable.getSandbox(), shareable.getLocalPath().append(suffix), typeHint);
		}
	}

	/**
	 * Looks up shareables for many items, visiting them grouped by component; the grouping only
	 * orders the lookups, and each item is searched on its own and keyed by its own id. An id
	 * given twice ends up with a single map entry. One tick per input item.
	 */
	public static Map<SiloedItemId<IVersionable>, Collection<IShareable>> findShareables(Collection<SiloedItemId<IVersionable>> toFind,
            IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, toFind.size());
        Map<ItemId<IComponent>, List<SiloedItemId<IVersionable>>> itemsByComponent = new HashMap<ItemId<IComponent>, List<SiloedItemId<IVersionable>>>();
        for (SiloedItemId<IVersionable> next : toFind) {
            CollectionUtil.addToMapOfLists(itemsByComponent, next.getComponent(), next);
        }

        Map<SiloedItemId<IVersionable>, Collection<IShareable>> result = new HashMap<SiloedItemId<IVersionable>, Collection<IShareable>>();
        for (Map.Entry<ItemId<IComponent>, List<SiloedItemId<IVersionable>>> next : itemsByComponent.entrySet()) {
            for (SiloedItemId<IVersionable> nextItem : next.getValue()) {
                result.put(nextItem, findShareables(nextItem, progress.newChild(1)));
            }
        }
        return result;
    }

    /**
     * Untyped ids are tried first as file items and, only if that finds nothing, as folders; a
     * typed id is searched with its own type. Every search is scoped by the component handle.
     */
    public static Collection<IShareable> findShareables(SiloedItemId<IVersionable> versionable, IProgressMonitor monitor)
            throws FileSystemException {
        ISharingManager mgr = FileSystemCore.getSharingManager();
        if (versionable.isUntyped()) {
            Collection<IShareable> shareables = mgr.findShareables(versionable.getComponentHandle(),
                    versionable.toHandle(IFileItem.ITEM_TYPE), monitor);
            if (!shareables.isEmpty()) {
                return shareables;
            }
            return mgr.findShareables(versionable.getComponentHandle(), versionable.toHandle(IFolder.ITEM_TYPE), monitor);
        } else {
            return mgr.findShareables(versionable.getComponentHandle(), versionable.toHandle(), monitor);
        }
    }
    
    /**
     * A resource that does not adapt to a shareable passes null on, which yields the null file
     * item.
     */
    public static ItemId<IVersionable> getItem(IResource resource, IProgressMonitor monitor) throws FileSystemException {
        IShareable shareable = (IShareable)resource.getAdapter(IShareable.class);
		return getItem(shareable, monitor);
    }
    
    /**
     * A resource with no shareable yields the null siloed file item.
     */
    public static SiloedItemId<IVersionable> getSiloedItem(IResource resource, IProgressMonitor monitor) throws FileSystemException {
        IShareable shareable = (IShareable)resource.getAdapter(IShareable.class);
        return getSiloedItem(shareable, monitor);
    }
    
    /**
     * Pairs the shareable's item with the component from its share's descriptor. A null shareable,
     * or one with no share, yields the null siloed file item. Progress is split evenly between the
     * share lookup and the item lookup.
     */
    public static SiloedItemId<IVersionable> getSiloedItem(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
    	if (shareable == null) {
    		return SiloedItemId.getNullItem(IFileItem.ITEM_TYPE);
    	}
    	SubMonitor progress = SubMonitor.convert(monitor, 100);
    	IShare share = shareable.getShare(progress.newChild(50));
        if (share == null) {
        	return SiloedItemId.getNullItem(IFileItem.ITEM_TYPE);
        }
        return SiloedItemId.create(getItem(shareable, progress.newChild(50)),
        		getComponent(share.getSharingDescriptor()));
    }

	/**
	 * The item type comes from the local resource type, so a file, folder or link without a remote
	 * versionable still gets a null id of the matching type; any other resource type falls back to
	 * file. When a remote versionable exists, its own id and type are used.
	 */
	public static ItemId getItem(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
		if (shareable == null) {
			return ItemId.getNullItem(IFileItem.ITEM_TYPE);
		}
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		ResourceType type = shareable.getResourceType(progress.newChild(1));
		IItemType itemType;
		if (type == ResourceType.FOLDER) {
			itemType = IFolder.ITEM_TYPE;
		} else if (type == ResourceType.FILE) {
			itemType = IFileItem.ITEM_TYPE;
		} else if (type == ResourceType.SYMBOLIC_LINK) {
            itemType = ISymbolicLink.ITEM_TYPE;
        } else {
			itemType = IFileItem.ITEM_TYPE;
		}
		IVersionableHandle remote = shareable.getVersionable(progress.newChild(1));
		if (remote == null) {
			return ItemId.getNullItem(itemType);
		} else {
			return new ItemId(remote);
		}
	}

    /**
     * Returns the first shareable of the item that adapts to an Eclipse resource, or null for a
     * null id or when none does.
     */
    public static IResource getResourceFor(SiloedItemId<IVersionable> ver, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        if (ver.isNull()) {
            return null;
        }

        // First check for a shareable with the desired ver
        Collection<IShareable> shareables = CoreShareablesUtil.findShareables(ver, progress.newChild(50));
        for (IShareable next : shareables) {
            IResource resource = (IResource) next.getAdapter(IResource.class);
            if (resource != null) {
                return resource;
            }
        }

        return null;
    }

    /**
     * A null id gives an empty set without reaching the sharing manager.
     */
    private static Collection<IShareable> getShareablesFor(SiloedItemId<IVersionable> itemId, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        if (itemId.isNull()) {
            return Collections.emptySet();
        }

        // Look for shareables with the desired item
        return CoreShareablesUtil.findShareables(itemId, progress.newChild(50));
    }
    
    /**
     * Converts the descriptor's component handle into an ItemId.
     */
    public static ItemId<IComponent> getComponent(ISharingDescriptor sharingDescriptor) {
        return ItemUtil.getComponent(sharingDescriptor.getComponent());
    }
    
    /**
     * Each missing link in the chain of shareable, share and sharing descriptor yields the null
     * component id instead of an exception.
     */
    public static ItemId<IComponent> getComponent(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
        IShare share;
        if (shareable == null) {
            return ItemId.getNullItem(IComponent.ITEM_TYPE);
        } else {
            share = shareable.getShare(monitor);
            if (share == null) {
                return ItemId.getNullItem(IComponent.ITEM_TYPE);
            } else {
                ISharingDescriptor descriptor = share.getSharingDescriptor();
                if (descriptor == null) {
                    return ItemId.getNullItem(IComponent.ITEM_TYPE);
                } else {
                    return getComponent(descriptor);
                }
            }
        }
    }
    
    /**
     * Component of a pending change as an ItemId.
     */
    public static ItemId<IComponent> getComponent(ILocalChange next) {
        return new ItemId(next.getComponent());
    }
    
    /**
     * Identity of the change's target item within the change's component.
     */
    public static SiloedItemId<IVersionable> getSiloedItem(ILocalChange next) {
        return SiloedItemId.create(next.getTarget(), next.getComponent());
    }
    
    /**
     * When the bit with value 2 is set in the change type, the before state is the deleted marker
     * for the target item; otherwise it is the state held by the target handle. A type of 3 has
     * the bit set, a type of 4 does not.
     */
    public static StateId getBeforeState(ILocalChange next) {
        IVersionableHandle itemHandle = next.getTarget();
        // for change type flag 2 the before state is the deleted state
        if ((next.getType() & 2) != 0) {
            return new StateId(itemHandle.getItemType(), itemHandle.getItemId(), StateId.STATE_DELETED);
        }
        return new StateId(itemHandle);
    }
    
    /**
     * Buckets shareables by the namespace of their share. Shareables with no share, no descriptor
     * or no reachable repository are left out. Each shareable gets one of 100 ticks.
     */
    public static Map<ItemNamespace, List<IShareable>> groupByContributorPlace(Collection<IShareable> shareables, IProgressMonitor monitor)
    		throws TeamRepositoryException {
    	Map<ItemNamespace, List<IShareable>> resultMap = NewCollection.hashMap();
    	SubMonitor progress = SubMonitor.convert(monitor, 100);
    	for (IShareable next : shareables) {
			ItemNamespace nextNamespace = getContributorPlace(next, progress.newChild(1));
			if (nextNamespace != null) {
			    CollectionUtil.addToMapOfLists(resultMap, nextNamespace, next);
			}
		}
    	return resultMap;
    }
    
    /**
     * The namespace is built from the share's repository, connection handle and component; null
     * means there is no share, no descriptor or no repository could be obtained.
     */
    public static ItemNamespace getContributorPlace(IShareable shareable, IProgressMonitor monitor) throws TeamRepositoryException {
    	IShare share = shareable.getShare(monitor);
        if (share != null) {
            ISharingDescriptor sd = share.getSharingDescriptor();
            if (sd != null) {
            	ITeamRepository repository;
            	try {
            		// A failed repository lookup is treated as no namespace rather than thrown, so
            		// grouping goes on with the other shareables.
            		repository = RepositoryUtils.getTeamRepository(sd);
            	} catch (TeamRepositoryException e) {
            		// Do not have a repository.. skip it.
            		return null;
            	}
        		return CoreShareablesUtil.getNamespace(repository, sd.getConnectionHandle(), sd.getComponent());
            }
        }
        return null;
    }
    
    /**
     * Searches with progressively looser keys: context, component and item first; then component
     * and item; then item alone. Each later step runs only if the earlier ones found nothing. The
     * first non-empty match is returned as a set, so duplicates collapse.
     */
    public static Set<IShareable> findShareables(ItemId versionable, ItemNamespace namespace, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        ISharingManager mgr = FileSystemCore.getSharingManager();
        IContextHandle targetContext = namespace.getContextHandle();
        // Fetching the component id uses 5 of the 100 ticks.
        IComponentHandle targetComponent = (IComponentHandle) namespace.fetchComponentId(progress.newChild(5)).toHandle();
        IVersionableHandle targetVersionable = (IVersionableHandle) versionable.toHandle();
        
        // Starts empty so the fallbacks below still run when the strictest search is skipped for a
        // missing key.
        Collection<IShareable> matches = Collections.EMPTY_LIST;
         
        if (targetContext != null && targetComponent != null && targetVersionable != null) {
        	matches = mgr.findShareables(targetContext, targetComponent, targetVersionable, progress.newChild(20));
        }
        
        // Drops the context, widening the search to any context that holds the component.
        if(matches.isEmpty() && targetComponent != null){
        	matches = mgr.findShareables(targetComponent, targetVersionable, progress.newChild(25));         
        }
        
        // Last fallback ignores the component as well.
        if(matches.isEmpty() && targetVersionable != null){
        	matches = mgr.findShareables(targetVersionable, progress.newChild(25));	    	           
        }
        
        Set<IShareable> result = NewCollection.hashSet();
        result.addAll(matches);
        return result;
    }
    
    /**
     * Searches by item alone, with no context or component, and copies the matches into a set.
     */
    public static Set<IShareable> findShareables(ItemId versionable, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        ISharingManager mgr = FileSystemCore.getSharingManager();
        Collection<IShareable> shareables = mgr.findShareables((IVersionableHandle) versionable.toHandle(), progress.newChild(50));
        Set<IShareable> result = NewCollection.hashSet();
        result.addAll(shareables);
        return result;
    }
    /**
     * Strict form of the search; the caller's monitor is passed straight through.
     */
    public static Set<IShareable> findShareables(IContextHandle contextHandle, IComponentHandle componentHandle,
    		IVersionableHandle versionable, IProgressMonitor monitor) throws FileSystemException {
        ISharingManager mgr = FileSystemCore.getSharingManager();
        Collection<IShareable> shareables = mgr.findShareables(contextHandle, componentHandle, versionable, monitor);
        Set<IShareable> result = NewCollection.hashSet();
        result.addAll(shareables);
        return result;
    }

    /**
     * Reads pending changes for the namespace's context and component in the sandbox. With refresh
     * set they are synced first, so the read reflects the sync. A namespace without a context
     * handle gives an empty list before any progress is used.
     */
    public static List<ILocalChange> getLocalChanges(ISandbox sandbox, ItemNamespace namespace, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
    	IContextHandle contextHandle = namespace.getContextHandle();
    	ISharingManager sharingManager = SharingManager.getInstance();
        ILocalChangeManager localChangeManager = sharingManager.getLocalChangeManager();
        if (contextHandle == null) {
            return Collections.emptyList();
        }
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IComponentHandle ch = (IComponentHandle) namespace.fetchComponentId(progress.newChild(50)).toHandle();
        if (refresh) {
            localChangeManager.syncPendingChanges(contextHandle, ch, sandbox, progress.newChild(50));
        }
        // The array is copied into a new list the caller can change.
        ILocalChange[] array = localChangeManager.getPendingChanges(contextHandle, ch, sandbox);
        List<ILocalChange> result = NewCollection.arrayList();        
        for (int i = 0; i < array.length; i++) {
			ILocalChange localChange = array[i];
			result.add(localChange);
		}
        return result;
    }

	/**
	 * A workspace connection gives a namespace for that workspace and component. Any other
	 * connection handle is cast to a baseline handle, and the component handle is not used; a
	 * handle that is neither fails the cast.
	 */
	public static ItemNamespace getNamespace(ITeamRepository repository, IContextHandle connectionHandle,
			IComponentHandle componentHandle) throws TeamRepositoryException {
		if (connectionHandle instanceof IWorkspaceHandle) {
		    ItemId<IWorkspace> workspace = new ItemId((IWorkspaceHandle) connectionHandle);
		    ItemId<IComponent> component = new ItemId(componentHandle);
		    return WorkspaceNamespace.create(repository, workspace, component);
		} else {
		   ItemId<IBaseline> baseline = new ItemId((IBaselineHandle) connectionHandle);
		   return BaselineNamespace.create(repository, baseline);
		}
	}
	
	/**
	 * Handles creating a new file. This makes sure the parent directory exists before creating the file
	 * resource.  After the resource is created the various files associated with it are then created.
	 *  
	 * @param theFile the full file resource that needs to be created.
	 * @param fileContents the file contents that will be associated with the file.
	 * @param options the options to use for this file.
	 * @param verPath the versionable path of the file.
	 * @param monitor for progress reporting and cancellation
	 * @throws FileSystemException
	 */
	public static void createFile(IFile theFile, IInputStreamProvider fileContents, IFileOptions options, VersionablePath verPath, IProgressMonitor monitor) 
			throws FileSystemException {
	    SubMonitor progress = SubMonitor.convert(monitor, 100);
	    try {
			// The stream is closed once creation ends, even on failure; an IOException from
			// opening or closing it is rethrown as FileSystemException.
			InputStream theStream = fileContents.getInputStream(progress.newChild(5));
			try {
				createFile(theFile, theStream, options, verPath, progress.newChild(95));
			} finally {
				theStream.close();
			} 
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}
	
	/**
	 * Handles creating a new file. This makes sure the parent directory exists and an existing top level
	 * .project file is removed before creating the file resource.  After the resource is created the various
	 * files associated with it are then created.
	 *  
	 * @param theFile the full file resource that needs to be created.
	 * @param fileContents the file contents that will be associated with the file.
	 * @param options the options to use for this file.
	 * @param verPath the versionable path of the file.
	 * @param monitor for progress reporting and cancellation
	 * @throws FileSystemException
	 */
	public static void createFile(IFile theFile, InputStream fileContents, IFileOptions options, VersionablePath verPath, IProgressMonitor monitor) 
			throws FileSystemException {
		// Parents are created first with the path minus its last segment, so each ancestor folder
		// is paired with its own segment's item id.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
	    createFolder(theFile.getParent(), verPath.removeLastSegment(), progress.newChild(20));
	    IPath fullPath = theFile.getFullPath(); 
        // Only a .project directly inside a project, whose full path has two segments such as
        // /P/.project, is replaced; deeper files with that name are left alone.
        if (fullPath.lastSegment().equals(".project") && fullPath.segmentCount() == 2 && theFile.exists()) { //$NON-NLS-1$
        	// delete the .project if it already exists
            try {
				theFile.delete(true, progress.newChild(50));
			} catch (CoreException e) {
				throw FileSystemStatusException.fromCoreException(null, e);
			}
            // Resets the remaining work after the delete so the creation below still has ticks to
            // use.
            progress.setWorkRemaining(100);
        }
        ItemId itemId = verPath.getItemId();
        IShareable shareable = (IShareable)theFile.getAdapter(IShareable.class);
        // Without a shareable the file is made through Eclipse with force off, and no item id or
        // options are applied. Otherwise the file storage writes the contents with the options and
        // the path's item id.
        if (shareable == null) {
        	 try {
 				theFile.create(fileContents, false /* force */, progress.newChild(80));
 			} catch (CoreException e) {
 				throw FileSystemStatusException.fromCoreException(null, e);
 			}
        } else {
			FileStorageUtil.createFile(((IShareableInternal)shareable).getFileStorage(), fileContents, options, itemId, progress.newChild(79));
        }
	}
	
	/**
	 * Ensures all parent folders of theFolder exist, then creates the folder.
	 * 
	 * @param theFolder the specified folder.
	 * @param path the version path to the folder.
	 * @param monitor for progress reporting and cancellation
	 * @throws FileSystemException
	 */
	public static void createFolder(IContainer theFolder, VersionablePath path, IProgressMonitor monitor) throws FileSystemException {
		// Recursion stops at the first container that exists. Non-folder containers, such as
		// projects, are created through ResourceUtil.createPath. Folders first create their
		// parent, then are created through their shareable's storage with the item id. They fall
		// back to a plain path when the item is null or there is no shareable.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
	    if (theFolder.exists()) {
	        return;
	    }
	    if (!(theFolder instanceof org.eclipse.core.resources.IFolder)) {
	    	ResourceUtil.createPath(theFolder, progress.newChild(100));
	    } else {
	        // The path shrinks in step with the container, so each level is paired with its own
	        // segment.
	        createFolder(theFolder.getParent(), path.removeLastSegment(), progress.newChild(50));
	        ItemId itemId = path.getItemId();
	        if (theFolder instanceof org.eclipse.core.resources.IFolder && !itemId.isNull()) {
	        	IShareable shareable = (IShareable)theFolder.getAdapter(IShareable.class);
	        	if (shareable == null) {
	        		ResourceUtil.createPath(theFolder, progress.newChild(100));
	        	} else {
		        	FileStorageUtil.createFolder(((IShareableInternal)shareable).getFileStorage(), null, itemId, progress.newChild(50));
	        	}
	        } else {
	            ResourceUtil.createPath(theFolder, progress.newChild(100));
	        }
	    }
	}
	
	/**
	 * Ensures all parent folders of theFile exist, then creates the file and all its associates.
	 * @param theFile the specified file.
	 * @param fileContents the input stream containing the file's contents.
	 * @param options the file options to use for the file being created.
	 * @param verPath the version path to the file.
	 * @param monitor for progress reporting and cancellation
	 * @throws FileSystemException
	 */
	public static void createFile(IFileStorage theFile, InputStream fileContents, IFileOptions options, VersionablePath verPath, IProgressMonitor monitor) throws FileSystemException {
		// Storage-level form of the IFile version: the parent storage is found through the
		// shareable tree and created if missing, then the file is written with the item id from
		// the path. There is no .project handling here.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
	    IFileStorage parent = getParent(theFile);
		createFolder(parent, verPath.removeLastSegment(), progress.newChild(20));
        ItemId itemId = verPath.getItemId();
		FileStorageUtil.createFile(theFile, fileContents, options, itemId, progress.newChild(80));
	}

	/**
	 * Ensures all parent folders of storage exist, then creates the link.
	 */
	public static void createLink(IFileStorage storage, String target, boolean isDirectory, Map<String, String> properties, VersionablePath versionablePath, IProgressMonitor monitor) throws FileSystemException {
        // Same parent-first order as createFile; the link target, directory flag and properties
        // are handed to the storage writer together with the item id.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        
        IFileStorage parent = getParent(storage);
        createFolder(parent, versionablePath.removeLastSegment(), progress.newChild(20));
        ItemId itemId = versionablePath.getItemId();
        
        FileStorageUtil.createLink(storage, target, isDirectory, properties, itemId, progress.newChild(80));		
	}

	/**
	 * Opens the provided stream, delegates to the storage form and closes the stream even when
	 * creation fails; IOException becomes FileSystemException.
	 */
	public static void createFile(IFileStorage fileStorage, IInputStreamProvider fileContents, IFileOptions options, VersionablePath verPath, IProgressMonitor monitor) 
			throws FileSystemException {
	    SubMonitor progress = SubMonitor.convert(monitor, 100);
	    try {
			InputStream theStream = fileContents.getInputStream(progress.newChild(5));
			try {
				createFile(fileStorage, theStream, options, verPath, progress.newChild(95));
			} finally {
				theStream.close();
			} 
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

	/**
	 * Stops when the folder exists, climbs while a parent storage exists, then creates this
	 * folder. Ticks are 25 for the exists check, 25 for the parent chain and 50 for this level.
	 */
	public static void createFolder(IFileStorage theFolder, VersionablePath path, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
	    if (theFolder.exists(progress.newChild(25))) {
	        return;
	    }
        IFileStorage parent = getParent(theFolder);
        if (parent != null) {
            createFolder(parent, path.removeLastSegment(), progress.newChild(25));
        }
        ItemId itemId = path.getItemId();
        // A non-null item id is recorded through the storage writer; a null id gives a plain
        // folder.
        if(!itemId.isNull()){
       	 FileStorageUtil.createFolder(theFolder, null, itemId, progress.newChild(50));
        } else {
	       	 // no item for this folder: create a plain folder
	       	 theFolder.create(true, null, progress.newChild(50));
       	 }
	}

    /**
     * Parent storage through the shareable tree; null when the storage has no shareable or the
     * shareable has no parent, which also ends the upward recursion in createFolder.
     */
    private static IFileStorage getParent(IFileStorage fileStorage) {
    	Shareable shareable = fileStorage.getShareable();
        if(shareable != null) {
        	IShareable parent = shareable.getParent();
            if(parent != null) {
                return getFileStorage(parent);
            }
        }
        return null;
    }

	/**
	 * Requires the shareable to implement IShareableInternal; otherwise the cast throws.
	 */
	public static IFileStorage getFileStorage(IShareable shareable) {
		return ((IShareableInternal)shareable).getFileStorage();
	}

	/**
	 * Builds the options in the factory from the shareable's internal view.
	 */
	public static IFileOptions getFileOptions(boolean force, IShareable shareable, IProgressMonitor progress) throws FileSystemException {
		return FileOptionsFactory.getFileOptions(force, (IShareableInternal)shareable, progress);
	}
	
	/**
	 * Copies the stored line delimiter and encoding from the shareable's file info into new
	 * options with the given properties. With no shareable or no file info, it uses no line
	 * delimiter and an empty encoding string.
	 */
	public static IFileOptions getFileOptions(boolean force, IShareable shareable, Map<String, String> properties, IProgressMonitor progress) throws FileSystemException {
	    if (shareable != null) {
	        FileItemInfo info = ((IShareableInternal)shareable).getFileItemInfo(progress);
	        if (info != null) {
	            return FileOptionsFactory.getFileOptions(force, info.getLineDelimiter(), info.getStoredEncoding(), properties);
	        }
	        return FileOptionsFactory.getFileOptions(force, FileLineDelimiter.LINE_DELIMITER_NONE, "", properties); //$NON-NLS-1$
	    }
	    return FileOptionsFactory.getFileOptions(force, FileLineDelimiter.LINE_DELIMITER_NONE, "", properties); //$NON-NLS-1$
	}

	/**
	 * Options follow the file item's content line delimiter and character encoding, plus its user
	 * properties.
	 */
	public static IFileOptions getFileOptions(boolean force, IFileItem fileItem) throws FileSystemException {
	    return FileOptionsFactory.getFileOptions(force, fileItem.getContent().getLineDelimiter(),
	            fileItem.getContent().getCharacterEncoding(), fileItem.getUserProperties());
	}

}
