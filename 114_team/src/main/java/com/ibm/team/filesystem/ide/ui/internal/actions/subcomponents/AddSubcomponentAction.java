/*
 * An Eclipse workbench action that makes other components of the same non-stream workspace into
 * subcomponents of one selected component. selectionChanged enables the action only for a single
 * selected component wrapper that has hierarchy data and whose workspace holds that component plus
 * at least one other. run queues a background job that fetches the workspace's other components
 * and its component hierarchy, then moves to the UI thread to show a multi-select picker. A second
 * queued job adds the chosen components. The picker's validator reports an error for choices that
 * would form a cycle and a warning for choices that are already children.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.subcomponents;

import com.ibm.team.filesystem.client.internal.OperationFactory;
import com.ibm.team.filesystem.client.internal.operations.IUpdateSubcomponentOperation;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.filesystem.ui.wrapper.HierarchyData;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

/**
 * Keeps no fields of its own; the nested jobs and runnables capture the selected wrapper and its
 * workspace connection as finals.
 */
public class AddSubcomponentAction extends AbstractActionDelegate {

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// Starts disabled, so any failed check or thrown exception below leaves the action
		// disabled.
		boolean actionEnabled = false;
		if(selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection)selection;
			if(ss.toList().size() == 1) {
				Object elmement = ss.getFirstElement();
				if(elmement instanceof WorkspaceComponentWrapper) {
					WorkspaceComponentWrapper wrapper = (WorkspaceComponentWrapper)elmement;
					if(!wrapper.getWorkspace().isStream()) {
						HierarchyData data = wrapper.getHierarchyData();
						if(data != null) {
							try {
								List<IComponentHandle> availableSubcomponents = new ArrayList<IComponentHandle>();
								boolean componentExistsInWorkspace = false;
								// One pass over the workspace's components: a handle with the
								// selected component's item id only marks it as present, and every
								// other handle is a candidate. Example: a workspace with A and B
								// where A is selected gives candidates [B] and present true, so
								// the action is enabled; a workspace with only A stays disabled.
								for(Object o : wrapper.getWorkspaceConnection().getComponents()) {
									if(o instanceof IComponentHandle) {
										IComponentHandle componentInWorkspace = (IComponentHandle)o;
										if(wrapper.getComponentHandle().sameItemId(componentInWorkspace)) {
											componentExistsInWorkspace = true;
											continue;
										} else {
											availableSubcomponents.add(componentInWorkspace);
										}
									}
								}
								
								if(!availableSubcomponents.isEmpty() && componentExistsInWorkspace) {
									actionEnabled = true;
								}
							} catch (Exception e) {
								// Failures while reading the components are logged, and the action
								// stays disabled.
								StatusUtil.log(this, e);
							}
						}
					}
				}
			}
		}
		action.setEnabled(actionEnabled);
	}
	
	@Override
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		// Repeats the wrapper, stream and hierarchy checks from selectionChanged and does nothing
		// if any fails.
		if(!(selection.getFirstElement() instanceof WorkspaceComponentWrapper)) {
			return;
		}
		final WorkspaceComponentWrapper parentWrapper = (WorkspaceComponentWrapper)selection.getFirstElement();
		final IWorkspaceConnection workspaceConnection = parentWrapper.getWorkspaceConnection();
		if(workspaceConnection.isStream() || parentWrapper.getHierarchyData() == null) {
			return;
		}

		getOperationRunner().enqueue(Messages.AddSubcomponentAction_PICK_SUBCOMPONENT_JOB_NAME , new RepositoryOperation() {

			@Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {
				// Progress is split into 100 units, and the fetch below receives half of them.
				SubMonitor progress = SubMonitor.convert(monitor, 100);
				List<IComponentHandle> componentHandlesInWorkspace = new ArrayList<IComponentHandle>();
				for(Object o : workspaceConnection.getComponents()) {
					if(o instanceof IComponentHandle) {
						componentHandlesInWorkspace.add((IComponentHandle)o);
					}
				}

				// With no component handles, no fetch runs and no dialog is shown.
				if(!componentHandlesInWorkspace.isEmpty()) {
					// Only items the fetch returns that are IComponent instances are offered in
					// the picker.
					IFetchResult result = workspaceConnection.teamRepository().itemManager().fetchCompleteItemsPermissionAware(componentHandlesInWorkspace, 0, progress.newChild(50));
					final List<WorkspaceComponentWrapper> availableSubcomponents = new ArrayList<WorkspaceComponentWrapper>();
					for(Object o : result.getRetrievedItems()) {
						if(o instanceof IComponent) {
							IComponent c = (IComponent)o;
							// The parent is left out by item id, so it cannot be chosen as its own
							// subcomponent.
							if(!c.sameItemId(parentWrapper.getComponent())) {
								availableSubcomponents.add(WorkspaceComponentWrapper.newWrapper(workspaceConnection, c));	
							}
						}
					}
					
					// The hierarchy is read here in the background job, so the dialog's validator
					// can check choices without any repository call.
					final IComponentHierarchyResult hierarchy = workspaceConnection.getComponentHierarchy(null);
					// The dialog must be opened on the display thread. asyncExec returns at once,
					// so this job ends before the user picks anything.
					shell.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							final List<IComponentHandle> selectedSubcomponents = selectSubcomponents(parentWrapper, availableSubcomponents, hierarchy);
							// A null result comes back when the dialog gives no result, such as
							// after a cancel. Both null and an empty list end the action without a
							// second job.
							if(selectedSubcomponents == null || selectedSubcomponents.isEmpty()) {
								return;
							}
							// The change itself runs as a separate queued job, off the UI thread.
							getOperationRunner().enqueue(Messages.AddSubcomponentAction_ADD_SUBCOMPONENT_JOB_NAME, new RepositoryOperation() {
								@Override
								public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
										throws TeamRepositoryException {
									SubMonitor progress = SubMonitor.convert(monitor, 100);
									// The operation is built with the default dilemma handler. The
									// subcomponents are registered on it first, and run then
									// performs the update with all 100 progress units.
									IUpdateSubcomponentOperation operation = OperationFactory.getInstance().getUpdateSubcomponentOperation(UpdateDilemmaHandler.getDefault());
									operation.addSubcomponents(workspaceConnection, parentWrapper.getComponent(), selectedSubcomponents, null);
									operation.run(progress.newChild(100));
								}
							});
						}
					});
				}
			}
		});
	}


	/**
	 * Sorts the caller's list in place, then shows a modal picker and waits for it to close.
	 * Returns the component handles of the chosen wrappers, or null when the dialog has no result.
	 */
	@SuppressWarnings("unchecked")
	private List<IComponentHandle> selectSubcomponents(final WorkspaceComponentWrapper parentComponent, final List<WorkspaceComponentWrapper> availableSubcomponents, final IComponentHierarchyResult hierarchy) {
		//sort the items in the available list
		Collections.sort(availableSubcomponents, new Comparator<WorkspaceComponentWrapper>() {
			@Override
			public int compare(WorkspaceComponentWrapper object1, WorkspaceComponentWrapper object2) {
			    // Sorting is by component name without regard to case, so "alpha" comes before
			    // "Beta".
			    return object1.getComponent().getName().compareToIgnoreCase(object2.getComponent().getName());
			}
		});
		ElementListSelectionDialog pickerDialog = new ElementListSelectionDialog(getContext().getShell(), new LocalWorkspaceChangesViewLabelProvider());
		pickerDialog.setElements(availableSubcomponents.toArray());
		pickerDialog.setTitle(Messages.AddSubcomponentAction_SELECT_SUBCOMPONENT_DIALOG_TITLE);
		pickerDialog.setMessage(NLS.bind(Messages.AddSubcomponentAction_SELECT_SUBCOMPONENT_DIALOG_DESCRIPTION, parentComponent.getComponent().getName()));
		pickerDialog.setHelpAvailable(false);
		pickerDialog.setStatusLineAboveButtons(true);
		pickerDialog.setMultipleSelection(true);
		// Runs on each change of the picked elements, and the returned status is shown in the
		// status line above the buttons.
		pickerDialog.setValidator(new ISelectionStatusValidator() {
			@Override
			public IStatus validate(Object[] selection) {
				return validateSubcomponentSelection(parentComponent, selection, hierarchy.getParentToChildrenMap());
			}
		});

		pickerDialog.open();
		if(pickerDialog.getResult() != null) {
			List<IComponentHandle> selection = new ArrayList<IComponentHandle>();
			for(Object o : pickerDialog.getResult()) {
				if(o instanceof WorkspaceComponentWrapper) {
					WorkspaceComponentWrapper wrapper = (WorkspaceComponentWrapper)o;
					selection.add(wrapper.getComponent());
				}
			}
			return selection;
		}
		return null;
	}
	
	/**
	 * Starts from an OK status with an empty message. Any cycle outranks any already-child case. A
	 * single offender is named in the message, and several are reported by count. Example: picking
	 * B and C where both close a cycle gives an ERROR citing 2.
	 */
	private IStatus validateSubcomponentSelection(WorkspaceComponentWrapper parentComponent, Object[] selection, Map<UUID, Collection<IComponentHandle>> parentToChildrenMap) {
		IStatus status = StatusUtil.newStatus(this, IStatus.OK, ""); //$NON-NLS-1$
		
		//check for cycles and pre-existing subcomponent relationships
		List<WorkspaceComponentWrapper> componentsCreatingCycles = new ArrayList<WorkspaceComponentWrapper>();
		List<WorkspaceComponentWrapper> componentsAlreadyChildren = new ArrayList<WorkspaceComponentWrapper>();
		
		// Null when the parent has no entry in the map, meaning it has no current children.
		Collection<IComponentHandle> currentChildren = parentToChildrenMap.get(parentComponent.getComponent().getItemId());
		
		for(Object o : selection) {
			if(o instanceof WorkspaceComponentWrapper) {
				WorkspaceComponentWrapper selectedWrapper = (WorkspaceComponentWrapper)o;
				IComponent selectedComponent = selectedWrapper.getComponent();
				//check for cycles
				if(parentComponent.getHierarchyData() != null) {
					// Builds the set of ids that must not appear below the chosen component: the
					// parent's ancestors plus the parent itself.
					Set<UUID> ancestorPath = new HashSet<UUID>(parentComponent.getHierarchyData().getHierarchyNode().getAncestorPath());
					ancestorPath.add(parentComponent.getComponent().getItemId());
					if(createsCycle(selectedComponent, ancestorPath, parentToChildrenMap)) {
						componentsCreatingCycles.add(selectedWrapper);
					}
				}
				//check for pre-existing subcomponent relationships
				if(currentChildren != null) {
					for(IComponentHandle child : currentChildren) {
						// Children are matched by item id. break ensures each picked component is
						// counted at most once.
						if(child.sameItemId(selectedComponent)) {
							componentsAlreadyChildren.add(selectedWrapper);
							break;
						}
					}
				}
			}
		}
		// Error cases are checked before warnings, so a cycle hides any already-child warning.
		if(componentsCreatingCycles.size() == 1) {
			status = StatusUtil.newStatus(this, IStatus.ERROR, NLS.bind(Messages.AddSubcomponentAction_VALIDATION_CREATES_CYCLE , componentsCreatingCycles.get(0).getComponent().getName()));
		} else if(componentsCreatingCycles.size() > 1) {
			status = StatusUtil.newStatus(this, IStatus.ERROR, NLS.bind(Messages.AddSubcomponentAction_VALIDATION_CREATES_CYCLES, componentsCreatingCycles.size()));
		} else if(componentsAlreadyChildren.size() == 1) {
			status = StatusUtil.newStatus(this, IStatus.WARNING, NLS.bind(Messages.AddSubcomponentAction_VALIDATION_ALREADY_SUBCOMPONENT, componentsAlreadyChildren.get(0).getComponent().getName()));
		} else if(componentsAlreadyChildren.size() > 1) {
			status = StatusUtil.newStatus(this, IStatus.WARNING, NLS.bind(Messages.AddSubcomponentAction_VALIDATION_ALREADY_SUBCOMPONENTS, componentsAlreadyChildren.size()));
		}
		return status;
	}
	

	/**
	 * Walks the node and its descendants in the hierarchy map depth-first, and returns true as
	 * soon as an id is found in the path. Each child gets its own copy of the path plus the
	 * current node, so sibling branches do not affect each other, and a loop already in the map
	 * stops the walk. Example: path {R, P} and picking X whose child is R gives X, then R, which
	 * is in the path, so true.
	 */
	private boolean createsCycle(IComponentHandle node, Set<UUID> ancestorPath, Map<UUID, Collection<IComponentHandle>> hierarchyMap) {
		if(ancestorPath.contains(node.getItemId())) {
			return true;
		}
		// No entry in the map means the node has no children, so this branch cannot reach the
		// path.
		Collection<IComponentHandle> children = hierarchyMap.get(node.getItemId());
		
		if(children != null) {
			for(IComponentHandle child : children) {
				Set<UUID> newAncestorPath = new HashSet<UUID>(ancestorPath);
				newAncestorPath.add(node.getItemId());
				if(createsCycle(child, newAncestorPath, hierarchyMap)) {
					return true;
				}
			}
		}
		return false;
	}
}
