/*
 * Builds the tree for the current port's output. Under the root it shows the outgoing activity
 * whose change set is the port target. Below that come the activity's accessible folders, work
 * items and links, and under each folder its changes. getChildren on the PortsNode root scans the
 * outgoing activities of the first component sync context and returns at most one activity.
 * getParent maps activities back to the PortsNode stored by inputChanged. hasChildren answers true
 * for the root and for folders without computing their children.
 */
package com.ibm.team.internal.filesystem.ui.editors.port;

import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortsNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CurrentPortOutputContentProvider implements ITreeContentProvider {

	/**
	 * Set only by inputChanged and returned as the parent of the port's activity.
	 */
	private PortsNode fInput;

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof PortsNode) {
			PortsNode portsNode = (PortsNode) parentElement;
			if (portsNode == null || portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode() == null) {
				// With no current port, the root shows one message string, which is a leaf because
				// the remaining methods fall through for strings.
				return new Object[] { Messages.CurrentPortOutputContentProvider_NO_CURRENT_PORT_NODE };
			} else {
				CurrentPortNode currentPort = portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode();
				IChangeSetHandle portTarget = currentPort.getPortTargetChangeSet();

				IWorkspaceConnection workspace = portsNode.getWorkspaceConnection();
				IComponent component = portsNode.getComponent();
				IComponentSyncContext[] contexts = ComponentSyncModel.getInstance().getComponentSyncContexts(workspace, component);
				if (contexts.length > 0) {
					IComponentSyncContext context = contexts[0];
					if (context != null) {
						// The first activity with the same item id as the port target is returned
						// alone. With no context, a null target or no match, control falls through
						// to the final empty array, so the root shows no children.
						for (Object activity : context.getOutgoingActivitySource().getActivities()) {
							if (activity instanceof IOutgoingRemoteActivity) {
								IOutgoingRemoteActivity outgoingActivity = (IOutgoingRemoteActivity) activity;
								if (portTarget != null && portTarget.sameItemId(outgoingActivity.getChangeSetHandle())) {
									return new Object[] { outgoingActivity };
								}
							}
						}
					}
				}
			}
		} else if (parentElement instanceof IOutgoingRemoteActivity) {
			IOutgoingRemoteActivity activity = (IOutgoingRemoteActivity) parentElement;
			List workItems = activity.getWorkItems();
			List calmLinks = activity.getOslcLinks();
			List<Object> children = new ArrayList<Object>();
			// Children are ordered as accessible folders, then work items, then links.
			children.addAll(ComponentSyncUtil.getAccessibleFolders(activity));
			children.addAll(workItems);
			children.addAll(calmLinks);
			return children.toArray();
		} else if (parentElement instanceof IOutgoingActivityFolder) {
			IOutgoingActivityFolder folder = (IOutgoingActivityFolder) parentElement;
			IRemoteActivity activity = folder.getActivity();
			// A folder's changes are asked of the activity that owns it, with the folder passed in
			// to select them.
			return activity.getChanges(folder).toArray();
		} else if (parentElement instanceof IOutgoingRemoteChangeSummary) {
			return new Object[0];
		}
		return new Object[0];
	}

	public Object getParent(Object element) {
		if (element instanceof PortsNode) {
			return null;
		} else if (element instanceof IOutgoingRemoteActivity) {
			return fInput;
		} else if (element instanceof IOutgoingActivityFolder) {
			IOutgoingActivityFolder folder = (IOutgoingActivityFolder) element;
			return folder.getActivity();
		} else if (element instanceof IOutgoingRemoteChangeSummary) {
			IOutgoingRemoteChangeSummary change = (IOutgoingRemoteChangeSummary) element;
			// A change summary keeps no parent link, so its folder is located through
			// ComponentSyncUtil.
			return ComponentSyncUtil.findFolder(change);
		}

		return null;
	}

	public boolean hasChildren(Object element) {
		boolean hasChildren = false;
		if (element instanceof PortsNode) {
			hasChildren = true;
		} else if (element instanceof IOutgoingRemoteActivity) {
			IOutgoingRemoteActivity activity = (IOutgoingRemoteActivity) element;
			// An activity is expandable if it has links, work items, accessible folders, or is
			// active in its model. Its children come from the accessible folders, as in this
			// test.
			if (activity.getOslcLinks().size() > 0 || activity.getWorkItems().size() > 0 || ComponentSyncUtil.getAccessibleFolders(activity).size() != 0 || activity.getActivitySource().getModel().isActive(activity)) {
				// hasChildren may return true for an activity that is only active in its model,
				// even when getChildren returns an empty list.
				hasChildren = true;
			}
		} else if (element instanceof IOutgoingActivityFolder) {
			hasChildren = true;
		} else if (element instanceof IOutgoingRemoteChangeSummary) {
			hasChildren = false;
		}
		return hasChildren;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Any other input leaves the previous fInput unchanged.
		if (newInput instanceof PortsNode) {
			fInput = (PortsNode) newInput;
		}
	}

	public void dispose() {
	}
}
