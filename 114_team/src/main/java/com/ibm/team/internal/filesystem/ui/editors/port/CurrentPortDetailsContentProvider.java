/*
 * Supplies the tree for the current port details view, rooted at a
 * CurrentPortDetailsContentProviderInput. The top level is a single message string when no current
 * port exists. Otherwise it holds an optional unresolved source, taken from the first component
 * sync context, followed by the current port's change container. Unresolved folders expand into
 * local changes, conflict items and patch operations. Port change nodes expand level by level and
 * are filtered to unresolved nodes unless the input asks to show resolved changes. inputChanged
 * must run before port nodes are expanded, because getChildren and hasChildren read that flag from
 * the stored input.
 */
package com.ibm.team.internal.filesystem.ui.editors.port;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortChangesContainerNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortsNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeParentNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.patches.PatchFile;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.editors.port.CurrentPortDetailsControl.CurrentPortDetailsContentProviderInput;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CurrentPortDetailsContentProvider implements ITreeContentProvider {

	/**
	 * Set only by inputChanged; supplies the show-resolved flag and serves as the parent returned
	 * for top-level children.
	 */
	private CurrentPortDetailsContentProviderInput fInput;

	public Object[] getElements(Object inputElement) {
		// The input is its own root, so the top-level elements are just the input's children.
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof CurrentPortDetailsContentProviderInput) {
			CurrentPortDetailsContentProviderInput input = (CurrentPortDetailsContentProviderInput) parentElement;
			List<Object> children = new ArrayList<Object>();
			PortsNode portsNode = input.getPortsNode();
			// The message string is a leaf, because getChildren and hasChildren fall through to an
			// empty array and false for strings.
			if (portsNode == null || portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode() == null) {
				children.add(Messages.CurrentPortDetailsContentProvider_NO_CURRENT_PORT_NODE);
			} else {
				// add the unresolved changes
				CurrentPortNode currentPort = portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode();
				IWorkspaceConnection workspace = portsNode.getWorkspaceConnection();
				IComponent component = portsNode.getComponent();
				IComponentSyncContext[] contexts = ComponentSyncModel.getInstance().getComponentSyncContexts(workspace, component);
				// Only the first sync context is used; an empty array or a null first entry omits
				// the unresolved section, but the port changes are still added.
				if (contexts.length > 0) {
					IComponentSyncContext context = contexts[0];
					if (context != null) {
						IUnresolvedSource unresolved = context.getUnresolvedSource();
                        boolean isVisible = false;

						if (unresolved != null) {
							// With auto check-in armed, the section appears only if
							// ComponentSyncUtil reports a conflict; otherwise it appears whenever
							// at least one folder exists. The IUnresolvedSource branch below uses
							// the same switch to choose between conflicted folders and all
							// folders.
							if (context.getLocalChangeSource().isAutoCheckinArmed()) {
								isVisible = ComponentSyncUtil.isConflicted(unresolved);
							} else {
								isVisible = !unresolved.getFolders().isEmpty();
							}
						}
						if (unresolved != null && isVisible) {
							children.add(unresolved);
						}
					}
				}

				// add the port changes
				children.add(currentPort.getPortChanges());
			}
			return children.toArray();
		} else if (parentElement instanceof IUnresolvedSource) {
			IUnresolvedSource unresolved = (IUnresolvedSource) parentElement;
			if (unresolved.getModel().getLocalChangeSource().isAutoCheckinArmed()) {
				return ComponentSyncUtil.getConflictedFolders(unresolved).toArray();
			} else {
				return unresolved.getFolders().toArray();
			}
		} else if (parentElement instanceof IUnresolvedFolder) {
			IUnresolvedFolder folder = (IUnresolvedFolder) parentElement;

			Collection<IUnresolvedItem> unresolvedItems;
			// With auto check-in armed, only conflicted items are expanded; otherwise every item
			// of the folder is.
			if (folder.getUnresolvedSource().getModel().getLocalChangeSource().isAutoCheckinArmed()) {
				unresolvedItems = ComponentSyncUtil.getConflictedItems(folder);
			} else {
				unresolvedItems = folder.getItems();
			}
			List result = new ArrayList();
			for (IUnresolvedItem item : unresolvedItems) {
				// Local changes are listed only when auto check-in is not armed, while conflict
				// items and every patch's operations are always added. The result is grouped item
				// by item, in that order.
				if (!item.getFolder().getUnresolvedSource().getModel().getLocalChangeSource().isAutoCheckinArmed()) {
					result.addAll(item.getLocalChanges());
				}
				result.addAll(item.getConflictItems());
				
                for (PatchFile patch : item.getPatches()) {
                	result.addAll(patch.getOps());
                }
			}
			return result.toArray();
		} else if (parentElement instanceof ILocalChange) {
			return new Object[0];
		} else if (parentElement instanceof PortChangesContainerNode) {
			PortChangesContainerNode containerNode = (PortChangesContainerNode) parentElement;

			// Without resolved changes, a parent node is kept only if at least one child is
			// unresolved. For example, a parent with two resolved children is dropped, and one
			// with a single unresolved child stays.
			if (fInput.isShowResolvedChanges()) {
				return containerNode.getChildNodes().toArray();
			} else {
				// only return unresolved child nodes
				List<Object> children = new ArrayList<Object>();
				for (VersionableChangeParentNode versionableParentNode : containerNode.getChildNodes()) {
					boolean containsVisibleNode = false;
					for (VersionableChangeNode node : versionableParentNode.getChildNodes()) {
						if (!node.isResolved()) {
							containsVisibleNode = true;
							break;
						}
					}
					// only add the node if it contains visible children
					if (containsVisibleNode) {
						children.add(versionableParentNode);
					}
				}
				return children.toArray();
			}
		} else if (parentElement instanceof VersionableChangeParentNode) {
			VersionableChangeParentNode versionableParentNode = (VersionableChangeParentNode) parentElement;

			if (fInput.isShowResolvedChanges()) {
				return versionableParentNode.getChildNodes().toArray();
			} else {
				// only return unresolved child nodes
				List<Object> children = new ArrayList<Object>();
				for (VersionableChangeNode node : versionableParentNode.getChildNodes()) {
					if (!node.isResolved()) {
						children.add(node);
					}
				}
				return children.toArray();
			}
		} else if (parentElement instanceof VersionableChangeNode) {
			VersionableChangeNode versionableNode = (VersionableChangeNode) parentElement;

			// In both modes, child versionable nodes are listed before change detail nodes.
			if (fInput.isShowResolvedChanges()) {
				List<Object> children = new ArrayList<Object>();
				children.addAll(versionableNode.getChildVersionableChangeNodes());
				children.addAll(versionableNode.getChildChangeDetailNodes());
				return children.toArray();
			} else {
				// only return unresolved child nodes
				List<Object> children = new ArrayList<Object>();
				for (VersionableChangeNode node : versionableNode.getChildVersionableChangeNodes()) {
					if (!node.isResolved()) {
						children.add(node);
					}
				}
				for (AbstractChangeDetailNode node : versionableNode.getChildChangeDetailNodes()) {
					if (!node.isResolved()) {
						children.add(node);
					}
				}
				return children.toArray();
			}
		} else if (parentElement instanceof AbstractChangeDetailNode) {
			return new Object[0];
		}
		return new Object[0];
	}

	/**
	 * Mirrors getChildren so the viewer can walk back to the root. The unresolved source and the
	 * port change container both map to the stored input.
	 */
	public Object getParent(Object element) {
		if (element instanceof CurrentPortDetailsContentProviderInput) {
			return null;
		} else if (element instanceof IUnresolvedSource) {
			return fInput;
		} else if (element instanceof IUnresolvedFolder) {
			IUnresolvedFolder folder = (IUnresolvedFolder) element;
			return folder.getUnresolvedSource();
		} else if (element instanceof ILocalChange) {
			ILocalChange localChange = (ILocalChange) element;
			// A local change keeps no parent link, so its folder is found by searching the
			// unresolved items; null is returned when no item holds it.
			IUnresolvedItem item = ComponentSyncUtil.findUnresolvedItem(localChange);
			return item == null ? null : item.getFolder();
		} else if (element instanceof PortChangesContainerNode) {
			return fInput;
		} else if (element instanceof VersionableChangeParentNode) {
			VersionableChangeParentNode versionableParentNode = (VersionableChangeParentNode) element;
			return versionableParentNode.getParentNode();
		} else if (element instanceof VersionableChangeNode) {
			VersionableChangeNode versionableChange = (VersionableChangeNode) element;
			return versionableChange.getParentNode();
		} else if (element instanceof AbstractChangeDetailNode) {
			AbstractChangeDetailNode changeDetailNode = (AbstractChangeDetailNode) element;
			return changeDetailNode.getParentNode();
		}
		return null;
	}

	/**
	 * Input, unresolved source and folder report true without computing children, so they can
	 * expand to nothing. Port nodes repeat the getChildren filter but stop at the first unresolved
	 * match instead of building a list.
	 */
	public boolean hasChildren(Object element) {
		boolean hasChildren = false;
		if (element instanceof CurrentPortDetailsContentProviderInput) {
			hasChildren = true;
		} else if (element instanceof IUnresolvedSource) {
			hasChildren = true;
		} else if (element instanceof IUnresolvedFolder) {
			hasChildren = true;
		} else if (element instanceof ILocalChange) {
			hasChildren = false;
		} else if (element instanceof PortChangesContainerNode) {
			PortChangesContainerNode containerNode = (PortChangesContainerNode) element;

			if (fInput.isShowResolvedChanges()) {
				hasChildren = containerNode.getChildNodes().size() > 0;
			} else {
				// The labeled break leaves both loops as soon as one unresolved grandchild is
				// found.
				loop: for (VersionableChangeParentNode versionableParentNode : containerNode.getChildNodes()) {
					for (VersionableChangeNode node : versionableParentNode.getChildNodes()) {
						if (!node.isResolved()) {
							hasChildren = true;
							break loop;
						}
					}
				}
			}
		} else if (element instanceof VersionableChangeParentNode) {
			VersionableChangeParentNode versionableParentNode = (VersionableChangeParentNode) element;

			if (fInput.isShowResolvedChanges()) {
				hasChildren = versionableParentNode.getChildNodes().size() > 0;
			} else {
				for (VersionableChangeNode node : versionableParentNode.getChildNodes()) {
					if (!node.isResolved()) {
						hasChildren = true;
						break;
					}
				}
			}
		} else if (element instanceof VersionableChangeNode) {
			VersionableChangeNode versionableNode = (VersionableChangeNode) element;

			if (fInput.isShowResolvedChanges()) {
				hasChildren = versionableNode.getChildVersionableChangeNodes().size() > 0 || versionableNode.getChildChangeDetailNodes().size() > 0;
			} else {
				// The labeled block lets a match among versionable children skip the scan of
				// detail nodes.
				loop: {
					for (VersionableChangeNode node : versionableNode.getChildVersionableChangeNodes()) {
						if (!node.isResolved()) {
							hasChildren = true;
							break loop;
						}
					}
					for (AbstractChangeDetailNode node : versionableNode.getChildChangeDetailNodes()) {
						if (!node.isResolved()) {
							hasChildren = true;
							break loop;
						}
					}
				}
			}
		} else if (element instanceof AbstractChangeDetailNode) {
			hasChildren = false;
		}
		return hasChildren;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Any other input, including null, leaves the previous fInput in place.
		if (newInput instanceof CurrentPortDetailsContentProviderInput) {
			fInput = (CurrentPortDetailsContentProviderInput) newInput;
		}
	}

	public void dispose() {
	}
}
