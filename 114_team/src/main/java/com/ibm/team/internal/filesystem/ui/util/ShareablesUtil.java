package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.changemodel.VersionablePathSegment;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ShareablesUtil {
    /**
     * Get a user to pick a tracked workspace from those tracking the component of the
     * given namespace.
     * <p>
     * This operation may prompt the user.
     * @param display The display to run the prompt on
     * @param shell A shell to perform on
     * @param toCollaborateWith Namespace for which we wish to find a local tracked workspace
     * @param monitor A progress monitor
     * @return The selected tracked workspace
     * @throws TeamRepositoryException
     */    
    public static ItemNamespace getTrackedWorkspaceFor(final Display display, final Shell shell, final ItemNamespace toCollaborateWith, final IProgressMonitor monitor) throws TeamRepositoryException {
        // The component id is fetched on the calling thread with the monitor, before switching to
        // the UI thread. Only the prompt runs inside syncExec.
        final ItemId<IComponent> component = toCollaborateWith.fetchComponentId(monitor);
        final ItemNamespace result[] = new ItemNamespace[1];        
        display.syncExec(new Runnable() {
			
			public void run() {
	            result[0] = PendingChangesUtil.getTrackedWorkspaceForComponent(shell, component);
			}
			
		});
        // The result may be null if the prompt returns none. Callers must handle null.
        return result[0];
    }
    
    public static Map<ItemId<IComponent>,WorkspaceNamespace> selectTargetWorkspaces(final UIContext context, Collection<ItemId<IComponent>> components, IProgressMonitor monitor) throws TeamRepositoryException {
    	Map<ItemId<IComponent>,WorkspaceNamespace> selectedWorkspaces = NewCollection.hashMap();
        for (ItemId<IComponent> next : components) {
        	final ItemId<IComponent> finalNext = next;
        	final WorkspaceNamespace[] namespace = new WorkspaceNamespace[1];
        	context.getDisplay().syncExec(new Runnable() {
				public void run() {
					// If the shell is disposed, no prompt is shown. The entry stays null and is
					// treated below as a cancel.
					if (!context.getShell().isDisposed()) {
						namespace[0] = PendingChangesUtil.getTrackedWorkspaceForComponent(context.getShell(), finalNext);
					}
				}
			});
        	// One cancelled choice aborts the whole selection, so callers get either a workspace
        	// for every component or an OperationCanceledException.
        	if (namespace[0] == null) throw new OperationCanceledException();
        	selectedWorkspaces.put(next, namespace[0]);
        }
        return selectedWorkspaces;
    }
    

    public static IShareable getShareableWithoutSandbox(IResource resource) {

        IShareable shareable = (IShareable)resource.getAdapter(IShareable.class);
        // Falls back to a shareable built directly from the workspace path. The sandbox root is
        // the parent of the project location, and the relative location is the full workspace
        // path, so for example the file /P/a.txt under /ws/P gives sandbox /ws with path P/a.txt.
        // Any resource type other than FILE is treated as a folder.
        if (shareable == null) {
            
            ISandbox sandbox = new Sandbox(new PathLocation(resource.getProject().getLocation().removeLastSegments(1)));
            shareable = new Shareable(sandbox, new RelativeLocation(resource.getFullPath().segments()), resource.getType() == IResource.FILE ? ResourceType.FILE : ResourceType.FOLDER);
        }

        return shareable;
    }

    
    public static VersionablePath getPathTo(IResource resource, IProgressMonitor monitor) throws FileSystemException {
    	return CoreShareablesUtil.getPathTo(resource, monitor);
    }
    
    public static VersionablePathSegment getSegment(IResource resource, IProgressMonitor monitor) throws FileSystemException {
    	return CoreShareablesUtil.getSegment(resource, monitor);
    }

    /**
     * Get the item ID of the versionable item corresponding to the resource.
     * 
     * @throws FileSystemException
     */
    public static ItemId<IVersionable> getItem(IResource resource, IProgressMonitor monitor) throws FileSystemException {
        IShareable shareable = (IShareable)Adapters.getAdapter(resource, IShareable.class);
        return getItem(shareable, monitor);
    }
    
    public static SiloedItemId<IVersionable> getSiloedItem(IResource resource, IProgressMonitor monitor) throws FileSystemException {

        // The 100 units are split 50/50 between finding the share and resolving the item.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IShareable shareable = (IShareable)Adapters.getAdapter(resource, IShareable.class);
        
        /*
         * Attempt to acquire the silo from the currently loaded share for this resource.
         */
        ItemId<IComponent> component = null;
        IShare share = shareable.getShare(progress.newChild(50));
        if (share != null) {
            ISharingDescriptor descriptor = share.getSharingDescriptor();
            if (descriptor != null)
                component = ItemUtil.getComponent(descriptor.getComponent());
        }
        
        /*
         * If we couldn't get a component for whatever reason, then set a null item.
         */
        if (component == null) {
            component = ItemId.getNullItem(IComponent.ITEM_TYPE);
        }
        
        return SiloedItemId.create(getItem(shareable, progress.newChild(50)), component);
    }
    
    
    /**
     * Return the item id of the versionable item corresponding to the shareable.  
     * @throws FileSystemException
     */
    public static ItemId getItem(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
        return CoreShareablesUtil.getItem(shareable, monitor);
    }

    /**
     * Get a base item id for the target of a local change.
     */
    public static ItemId getItem(ILocalChange next) {
        return new ItemId(next.getTarget());
    }
}
