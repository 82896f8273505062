/*
 * Builds viewer labels for workspace component wrappers: the component name, optionally followed
 * by its basis baseline, a pending gap resolution marker, a missing-from-workspace marker and a
 * subcomponent cycle marker. Listeners keep these labels current. A listener on the local
 * synchronization manager is registered in the constructor. Listeners for bases and patch updates
 * are attached to each workspace connection the first time one of its wrappers is labelled. Each
 * listener moves onto the display thread through SWTUtil.greedyExec before firing change events.
 * dispose detaches all of these listeners, then calls the superclass dispose.
 */
package com.ibm.team.internal.filesystem.ui.labelproviders;

import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.ILocalSynchronizationManager;
import com.ibm.team.filesystem.ui.wrapper.AbstractWrapper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.HierarchyData;
import com.ibm.team.filesystem.ui.wrapper.IConfigurationWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.PatchUpdateEvent;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

public class WorkspaceComponentLabelProvider extends SharedItemLabelProvider {
	
	/**
	 * Connections that already carry basesListener and portListener, so that each is registered
	 * once per connection; emptied by unhookConnections.
	 */
	private Set<IWorkspaceConnection> hookedConnections = new HashSet<IWorkspaceConnection>();
	/**
	 * A batch of loadedComponents events causes one refresh of every known element, which
	 * re-evaluates the image chosen from isShared in computeImage.
	 */
	private IListener sharedComponentsListener = new IListener() {
		public void handleEvents(List events) {
			SWTUtil.greedyExec(getDisplay(), new Runnable() {
				public void run() {
					fireChangeEvent(getKnownElements().toCollection());
				}
			});
		}
	};
	/**
	 * Only events whose source is a workspace connection are handled. Each such event schedules
	 * its own updateBases run, so a batch of three events from one connection refreshes that
	 * connection's wrappers three times.
	 */
	private IListener basesListener = new IListener() {
		public void handleEvents(List events) {
			for (Iterator i = events.iterator(); i.hasNext();) {
				IEvent element = (IEvent) i.next();
				if (element.getEventSource() instanceof IWorkspaceConnection) {
					final IWorkspaceConnection connection = (IWorkspaceConnection) element.getEventSource();
					SWTUtil.greedyExec(getDisplay(), new Runnable() {
						public void run() {
							updateBases(connection);
						}
					});
				}
			}
		}
	};
	
	/**
	 * Events that are not PatchUpdateEvent instances are ignored.
	 */
	private IListener portListener = new IListener() {
		public void handleEvents(List events) {
			for (Iterator i = events.iterator(); i.hasNext();) {
				IEvent element = (IEvent) i.next();
				if (element instanceof PatchUpdateEvent) {
					final PatchUpdateEvent patchUpdateEvent = (PatchUpdateEvent) element;
					SWTUtil.greedyExec(getDisplay(), new Runnable() {
						public void run() {
							updatePortData(patchUpdateEvent);
						}
					});
				}
			}
		}
	};
	
	/**
	 * Passes a null known-element set and a JobRunner built with false.
	 */
	public WorkspaceComponentLabelProvider() {
		this(null, new JobRunner(false));
	}
	
	public WorkspaceComponentLabelProvider(ISetWithListeners knownElements, IOperationRunner runner) {
		super(knownElements, runner);
		
		// Registered here and removed only in dispose, so each instance must be disposed to
		// release this listener.
		ILocalSynchronizationManager mgr = FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager();
		mgr.addGenericListener("loadedComponents", sharedComponentsListener); //$NON-NLS-1$
	}

	/**
	 * Refreshes every known wrapper belonging to the connection whose bases changed. Change is
	 * fired even when no wrapper matched and the list is empty.
	 */
	private void updateBases(IWorkspaceConnection connection) {
		List<WorkspaceComponentWrapper> toUpdate = new ArrayList<WorkspaceComponentWrapper>();
		for (Iterator i = getKnownElements().toCollection().iterator(); i.hasNext();) {
			Object element = i.next();
			if (element instanceof WorkspaceComponentWrapper) {
				WorkspaceComponentWrapper wrapper = (WorkspaceComponentWrapper) element;
				if (connection.equals(wrapper.getWorkspaceConnection())) {
					toUpdate.add(wrapper);
				}
			}
		}
		fireChangeEvent(toUpdate);
	}
	
	/**
	 * Narrower than updateBases: a wrapper must match the event's connection and its component id
	 * must appear in either changed set. For example, if component A is listed with current patch
	 * changes, then B on the same connection is not refreshed.
	 */
	private void updatePortData(PatchUpdateEvent event) {
		List<WorkspaceComponentWrapper> toUpdate = new ArrayList<WorkspaceComponentWrapper>();
		for (Iterator i = getKnownElements().toCollection().iterator(); i.hasNext();) {
			Object element = i.next();
			if (element instanceof WorkspaceComponentWrapper) {
				WorkspaceComponentWrapper wrapper = (WorkspaceComponentWrapper) element;
				if (event.getWorkspaceConnection().equals(wrapper.getWorkspaceConnection())) {
					UUID componentID = wrapper.getComponent().getItemId();
					if (event.getComponentsWithCurrentPatchChanges().contains(componentID) ||
							event.getComponentsWithAcceptQueueChanges().contains(componentID)) {
						toUpdate.add(wrapper);
					}
				}
			}
		}
		fireChangeEvent(toUpdate);
	}
	
	/**
	 * Called on every label update, so the set lookup keeps it idempotent. It depends on the
	 * connection's equals and hashCode.
	 */
	private void hookIfNeeded(IWorkspaceConnection connection) {
		if (!hookedConnections.contains(connection)) {
			connection.addGenericListener("bases", basesListener); //$NON-NLS-1$
			connection.addGenericListener("com.ibm.team.scm.PatchUpdate", portListener); //$NON-NLS-1$
			hookedConnections.add(connection);
		}
	}
	
	/**
	 * Clearing the set afterwards means a later label update would re-attach listeners through
	 * hookIfNeeded.
	 */
	private void unhookConnections() {
		for (IWorkspaceConnection connection : hookedConnections) {
			connection.removeGenericListener("bases", basesListener); //$NON-NLS-1$
			connection.removeGenericListener("com.ibm.team.scm.PatchUpdate", portListener); //$NON-NLS-1$
		}
		hookedConnections.clear();
	}
	
	@Override
	public void dispose() {
		// Listeners are detached before super.dispose, so no event arrives at a disposed provider.
		ILocalSynchronizationManager mgr = FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager();
		mgr.removeGenericListener("loadedComponents", sharedComponentsListener); //$NON-NLS-1$
		unhookConnections();
		super.dispose();
	}

	/**
	 * Elements that are not WorkspaceComponentWrapper leave componentLabel null, so the label is
	 * left unchanged.
	 */
	protected void doUpdateLabel(ViewerLabel label, Object element) {
		String basisText = null;
		String gapResolutionText = null;
		String subcomponentMissingText = null;
		String subcomponentCycleText = null;
		ImageDescriptor image = null;
		String componentLabel = null;
		
		if (element instanceof WorkspaceComponentWrapper) {
			WorkspaceComponentWrapper wrapper = (WorkspaceComponentWrapper) element;
			hookIfNeeded(wrapper.getWorkspaceConnection());
			componentLabel = computeShortLabel(wrapper);
			basisText = getBasisText(wrapper);
			gapResolutionText = getPendingGapResolutionText(wrapper);
			// Missing and cycle checks run only for wrappers that carry hierarchy data.
			if (wrapper.getHierarchyData() != null) {
				subcomponentMissingText = getSubcomponentMissingText(wrapper);
				subcomponentCycleText = getSubcomponentCycleText(wrapper);
			}
			image = computeImage(wrapper);
		}
		if (componentLabel != null) {
			// Each decoration wraps the text built so far with the same message pattern, in the
			// order basis, gap, missing, cycle. For name Core, basis B and a gap marker G, this
			// gives bind(bind(Core, B), G).
			String text = componentLabel;
			if (basisText != null) {
				text = NLS.bind(Messages.WorkspaceComponentLabelProvider_0, text, basisText);
			}
			if (gapResolutionText != null) {
				text = NLS.bind(Messages.WorkspaceComponentLabelProvider_0, text, gapResolutionText);
			}
			if (subcomponentMissingText != null) {
				text = NLS.bind(Messages.WorkspaceComponentLabelProvider_0, text, subcomponentMissingText);
			}
			if (subcomponentCycleText != null) {
				text = NLS.bind(Messages.WorkspaceComponentLabelProvider_0, text, subcomponentCycleText);
			}
			label.setText(text);
			if (image != null) {
				// The descriptor is turned into an Image through the provider's resource cache.
				label.setImage((Image) getResources().get(image));
			}
		}
	}
	
	public static String computeShortLabel(WorkspaceComponentWrapper wrapper) {
		return wrapper.getComponent().getName();
	}
	
	public static ImageDescriptor computeImage(WorkspaceComponentWrapper wrapper) {
		return wrapper.isShared() ? ImagePool.COMPONENT : ImagePool.COMPONENT_UNLOADED;
	}
	
	private String getBasisText(WorkspaceComponentWrapper wrapper) {
		try {
			// A deleted workspace yields no basis text without querying component info.
			if (WorkspaceUtil.isDeleted(wrapper.getWorkspaceConnection())) {
				return null;
			}
			IBaselineHandle basisHandle = wrapper.getWorkspaceConnection().getComponentInfo(wrapper.getComponent()).basis();
			if (basisHandle == null) {
				return null;
			}
			// The basis is fetched through getItemFuture under the key basis. Any result that is
			// not an IBaseline, including null, produces no basis text.
			IItem item = getItemFuture(basisHandle, "basis", wrapper); //$NON-NLS-1$
			if (!(item instanceof IBaseline)) {
				return null;
			}
			IBaseline basis = (IBaseline) item;
			return BaselineWrapper.getLabel(basis);
		} catch (ComponentNotInWorkspaceException e) {
			// component is no longer in the workspace
			return null;
		}
	}
	
	private String getPendingGapResolutionText(WorkspaceComponentWrapper wrapper) {
		try {
			IWorkspaceConnection workspace = wrapper.getWorkspaceConnection();
			IComponentHandle component = wrapper.getComponent();

			// A current patch or an accept queue of size one or more marks the component as having
			// pending gap resolution. An empty queue with no patch gives no marker.
			if (workspace.getCurrentPatch(component) != null || workspace.getAcceptQueueSize(component) > 0) {			
				return Messages.WorkspaceComponentLabelProvider_PENDING_GAP_RESOLUTION_DECORATOR;
			} 
			
		} catch (ComponentNotInWorkspaceException e) {
			// component is no longer in the workspace
		} 

		return null;
	}
	
	private String getSubcomponentMissingText(WorkspaceComponentWrapper wrapper) {
		try {
			boolean existsInWorkspace = false;
			// Linear scan of the workspace's components comparing item ids. Entries that are not
			// component handles are skipped, and the first match ends the scan.
			for (Object o : wrapper.getWorkspaceConnection().getComponents()) {
				if (!(o instanceof IComponentHandle)) {
					continue;
				}
				IComponentHandle component = (IComponentHandle) o;
				if (component.sameItemId(wrapper.getComponent())) {
					existsInWorkspace = true;
					break;
				}
			}
			if (!existsInWorkspace) {
				// The marker wording depends on whether the owning workspace is a stream or a
				// repository workspace.
				if (wrapper.getWorkspace().isStream())
					return Messages.WorkspaceComponentLabelProvider_NOT_IN_STREAM_DECORATOR;
				return Messages.WorkspaceComponentLabelProvider_NOT_IN_REPOSITORY_WORKSPACE_DECORATOR;
			}
		} catch (TeamRepositoryException e) {
			// A repository failure suppresses the marker instead of propagating from label
			// computation.
			return null;
		}
		return null;
	}
	
	/**
	 * Being in a cycle takes precedence over a branch that contains cycles. Null hierarchy data or
	 * neither flag returns null.
	 */
	public static String getSubcomponentCycleText(IConfigurationWrapper wrapper) {
		String cycleText = null;
		HierarchyData hierarchyData = wrapper.getHierarchyData();
		if (hierarchyData != null) {
			if (hierarchyData.isInCycle()) {
				return Messages.WorkspaceComponentLabelProvider_SUBCOMPONENT_CYCLE_DECORATOR;
			}
			if (hierarchyData.isBranchContainsCycles()) {
				return Messages.WorkspaceComponentLabelProvider_SUBCOMPONENT_CYCLE_IN_BRANCH_DECORATOR;
			}
		}
		return cycleText;
	}

	@Override
	public IItem getSharedItemFor(Object element) {
		// Casts without checking, so any element that is not an AbstractWrapper throws
		// ClassCastException.
		return ((AbstractWrapper) element).getItem();
	}
}
