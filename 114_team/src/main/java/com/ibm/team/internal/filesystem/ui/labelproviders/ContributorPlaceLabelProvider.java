/*
 * Labels workspace elements with the workspace image and its name, marked as loading or, for an
 * active workspace, by how many of its components are shared. The constructor registers listeners
 * on the component sync manager and the local synchronization manager, and dispose removes the
 * same registrations. When workspaces start or finish loading, only the elements of those
 * workspaces are refreshed. When loaded components change, every known element is refreshed,
 * because share state can change any workspace's label. The static getElementText holds all the
 * text logic, so callers outside the viewer can build the same text.
 */
package com.ibm.team.internal.filesystem.ui.labelproviders;

import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.IActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.IComponentSyncManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ILocalSynchronizationManager;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.IPropertyChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for workspaces (contributor places).
 */
public class ContributorPlaceLabelProvider extends SharedItemLabelProvider {

	private Image workspaceImage;

	/**
	 * Field initializers run before this body, so both listener fields are already set when they
	 * are registered here.
	 */
	public ContributorPlaceLabelProvider() {
		workspaceImage = getImage(ImagePool.WORKSPACE);
		IComponentSyncManager syncMgr = FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncManager();
		syncMgr.addGenericListener("loadingWorkspaces", loadListener); //$NON-NLS-1$
		syncMgr.addGenericListener("loadedWorkspaces", loadListener); //$NON-NLS-1$
		ILocalSynchronizationManager mgr = FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager();
		mgr.addGenericListener("loadedComponents", sharedComponentsListener); //$NON-NLS-1$
	}
	
	@Override
	public void dispose() {
		// The listener objects and event names must match the constructor's, or the managers keep
		// references to this disposed provider.
		IComponentSyncManager syncMgr = FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncManager();
		syncMgr.removeGenericListener("loadingWorkspaces", loadListener); //$NON-NLS-1$
		syncMgr.removeGenericListener("loadedWorkspaces", loadListener); //$NON-NLS-1$
		ILocalSynchronizationManager mgr = FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager();
		mgr.removeGenericListener("loadedComponents", sharedComponentsListener); //$NON-NLS-1$
		super.dispose();
	}
	
	/**
	 * Handles both the loading and loaded events, so the label can switch into and out of its
	 * loading text.
	 */
	private IListener loadListener = new IListener() {
		@Override
		public void handleEvents(List events) {
			List affected = new ArrayList();
			Iterator it = events.iterator();
			while (it.hasNext()) {
				IPropertyChangeEvent event = (IPropertyChangeEvent) it.next();
				// An add event carries the connection in its new value and a removal carries it in
				// its old value, so the choice follows the event type.
				IWorkspaceConnection wc = (IWorkspaceConnection) (event.getEventType() == "com.ibm.team.repository.PropertyAdd" ? event.getNewValue() : event.getOldValue()); //$NON-NLS-1$
				affected.addAll(getElements(wc.getResolvedWorkspace()));
			}
			// One change event is fired for all elements gathered from the batch, not one per
			// event.
			fireChangeEvent(affected);
		}
	};

	private IListener sharedComponentsListener = new IListener() {
		@Override
		public void handleEvents(List events) {
			// The refresh is passed to greedyExec with this provider's display, since the manager
			// may deliver events off that display's thread.
			SWTUtil.greedyExec(getDisplay(), new Runnable() {
				@Override
				public void run() {
					fireChangeEvent(getKnownElements().toCollection());
				}
			});
		}
	};
	
	@Override
	protected void doUpdateLabel(ViewerLabel label, Object element) {
        ContributorPlaceWrapper obj = (ContributorPlaceWrapper) element;
        
        String labelText= getElementText(obj);        
        label.setText(labelText);
        label.setImage(workspaceImage);
    }

	/**
	 * Loading takes priority: a loading workspace gets only the loading message, and the share
	 * check runs only for a workspace that is not loading and is active.
	 */
	public static String getElementText(ContributorPlaceWrapper wrapper) {
		IComponentSyncManager syncMgr = FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncManager();
		IActiveWorkspaceManager manager = FileSystemResourcesPlugin.getActiveWorkspaceManager();
        IWorkspace workspace = wrapper.getWorkspace();
        String name = workspace.getName();
		if (syncMgr.isLoading(workspace)) {
			name = NLS.bind(Messages.ContributorPlaceLabelProvider_0, name);
		} else if (manager.isActive(workspace)) {
			try {
				// check to see if they're all, some, or no components currently shared
				boolean allShared = true;
				boolean someShared = false;
				// Only sync entries whose local connection resolves to the same item id as this
				// workspace are checked.
				ComponentSyncInfo[] componentSyncs = syncMgr.getComponentSyncs();
				ILocalSynchronizationManager localSyncMgr = FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager();
				// The labelled outer loop lets the scan stop as soon as one shared and one
				// unshared component have been seen, since the result then cannot change.
				syncLoop: for (int i = 0; i < componentSyncs.length; i++) {
					IWorkspaceConnection wc = componentSyncs[i].getLocalWorkspaceConnection();
					if (wc.getResolvedWorkspace().sameItemId(workspace)) {
						Iterator it = wc.getComponents().iterator();
						while (it.hasNext()) {
							IComponentHandle handle = (IComponentHandle) it.next();
							// For example, with A shared then B unshared: after A someShared is
							// true and allShared still true, then B sets allShared false and the
							// scan breaks, giving the partly-shared message. If no component is
							// shared, both flags end false and the name stays plain.
							if (!localSyncMgr.isShared(workspace, handle)) {
								allShared = false;
								if (someShared) {
									break syncLoop;
								}
							} else {
								someShared = true;
								if (!allShared){
									break syncLoop;
								}
							}
						}
					}
				}
				if (allShared) {
					name = NLS.bind(Messages.ContributorPlaceLabelProvider_1, name);
				} else if (someShared) {
					name = NLS.bind(Messages.ContributorPlaceLabelProvider_2, name);
				}
			} catch (TeamRepositoryException e) {
				// ignore
			}
		}
		return name;
	}
	
	/**
	 * Get a displayable image for a wrapped object
	 * 
	 * @param obj a live element form the UI
	 * @return the corresponding image descriptor
	 */
	public static ImageDescriptor getElementImage(ContributorPlaceWrapper obj) {
		// Every workspace wrapper gets the same image, whatever its state.
		return ImagePool.WORKSPACE;
	}

    @Override
    protected IItem getSharedItemFor(Object element) {
    	ContributorPlaceWrapper obj = (ContributorPlaceWrapper)element;
    	// The wrapped workspace is the item the shared-item superclass works with for this
    	// element.
    	return obj.getWorkspace();
    }
}
