/*
 * Lets the user load either a contributor place or a set of selected folders from a repository
 * workspace through the load wizard. Selection changes drive enablement through isEnablededFor,
 * which accepts a single contributor place or folders that do not nest within the same component.
 * run takes one of two paths: a contributor place goes straight to checkout, while folders are
 * resolved in a queued repository operation into components and NamedSiloedItem entries that seed
 * a LoadWizardInput. Every path ends in the private checkout, which opens the wizard on the
 * display and, on OK, activates the workspace, shows the pending changes view and starts the load.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.load;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.namespace.BaselineNamespace;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.ide.ui.internal.wizards.load.LoadWizard;
import com.ibm.team.filesystem.ide.ui.internal.wizards.load.LoadWizardInput;
import com.ibm.team.filesystem.ide.ui.internal.wizards.load.NamedSiloedItem;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.IActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.ui.internal.util.PathUtils;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.FolderItemWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class LoadAction extends AbstractActionDelegate {

	public LoadAction() {
		super();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// Enablement is recomputed on every selection change from the selection alone.
		action.setEnabled(isEnablededFor(selection));
	}

	/**
	 * Returns true for a structured selection that is either exactly one element adapting to
	 * ContributorPlaceWrapper, or folders none of which is an ancestor or descendant of another
	 * folder from the same component. Elements of other types are skipped, so an empty selection,
	 * or one holding only unrelated objects, is enabled and run then reports the problem. Example:
	 * /a and /a/b in one component disable the action, while /a and /b, or /a in two different
	 * components, enable it.
	 */
	private boolean isEnablededFor(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			Map<UUID, Set<String>> selectedPaths = new HashMap<UUID, Set<String>>();
			for (Object selected : ss.toArray()) {
				// A contributor place anywhere in the selection decides the result at once: it
				// must be the only element.
				if (selected != null && Adapters.hasAdapter(selected, ContributorPlaceWrapper.class)) {
					if (ss.size() == 1) {
						return true;
					}
					return false;
				} else if (selected instanceof FolderItemWrapper) {
					FolderItemWrapper folder = (FolderItemWrapper) selected;
					// Folders are grouped by component UUID; folders outside a WorkspaceNamespace
					// all share the null key.
					UUID componentId = getComponentId(folder);
					Set<String> componentPaths = selectedPaths.get(componentId);
					if (componentPaths == null) {
						componentPaths = new HashSet<String>();
						selectedPaths.put(componentId, componentPaths);
					}
					// Checked before adding, so each set only ever holds paths that do not nest
					// within one another.
					if (overlaps(folder.getFQName(), componentPaths)) {
						return false;
					}
					componentPaths.add(folder.getFQName());
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Yields the item UUID of the folder's component, or null when the folder's namespace is not a
	 * WorkspaceNamespace.
	 */
	private UUID getComponentId(FolderItemWrapper folder) {
		ItemNamespace workspace = folder.getWorkspace();
		if (workspace instanceof WorkspaceNamespace) {
			WorkspaceNamespace workspaceNamespace = (WorkspaceNamespace) workspace;
			return workspaceNamespace.getComponentId().getItemUUID();
		} else {
			return null;
		}
	}

	/**
	 * Tests nesting in both directions, since either the new path or an already recorded one may
	 * be the ancestor; the new path is compared against every path recorded for the component.
	 */
	private boolean overlaps(String testPath, Set<String> componentPaths) {
		for (String path : componentPaths) {
			if (PathUtils.isParentFolder(testPath, path)) {
				return true;
			}
			if (PathUtils.isParentFolder(path, testPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches on the first element only: a contributor place loads just that place even if more
	 * is selected, a folder starts the queued resolution below, and anything else shows an error
	 * dialog.
	 */
	public void run(final Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		final Object element = selection.getFirstElement();
		if (element != null && Adapters.hasAdapter(element, ContributorPlaceWrapper.class)) {
			ContributorPlaceWrapper contributorPlace = (ContributorPlaceWrapper) Adapters.getAdapter(element, ContributorPlaceWrapper.class);
			IOperationRunner operationRunner = getOperationRunner();
			checkout(shell, contributorPlace, operationRunner);
		} else if (element instanceof FolderItemWrapper) {
			// The selection is copied to an array here because the queued operation reads it when
			// it runs.
			final Object[] objects = selection.toArray();
			final String operationName = Messages.CheckoutSelectedAction_0;

			getOperationRunner().enqueue(operationName, new RepositoryOperation() {
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException,
						OperationFailedException {
					// Progress is split into 80 units for resolving the folders, one unit per
					// folder within that, and 20 for building the wizard input.
					SubMonitor sub = SubMonitor.convert(monitor, operationName, 100);
					Set<NamedSiloedItem> initialSelection = new HashSet<NamedSiloedItem>();
					IWorkspaceConnection connection = null;
					IWorkspace workspace = null;
					SubMonitor subProgress = sub.newChild(80);
					subProgress.setWorkRemaining(objects.length);
					// Every element must be a folder from one non-stream repository workspace. The
					// first folder fixes connection and workspace, and a later folder from a
					// different workspace stops the operation with an error. Each failure returns
					// without opening the wizard.
					for (Object item : objects) {
						SubMonitor iterProgress = subProgress.newChild(1);
						iterProgress.setWorkRemaining(100);
						if (item instanceof FolderItemWrapper) {
							FolderItemWrapper folder = (FolderItemWrapper) item;
							ItemNamespace namespace = folder.getWorkspace();
							ItemId<IComponent> componentId = null;
							IComponent component = null;
							if (namespace instanceof WorkspaceNamespace) {
								WorkspaceNamespace workspaceNamespace = (WorkspaceNamespace) namespace;
								componentId = workspaceNamespace.getComponentId();
								// The connection lookup and the component fetch each get half of
								// this folder's 100 units.
								IWorkspaceConnection currConnection = workspaceNamespace.getWorkspaceConnection(iterProgress.newChild(50));
								if (currConnection.isStream()) {
									problems.reportProblem(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.CheckoutSelectedAction_2));
									return;
								}
								IWorkspace currWorkspace = currConnection.getResolvedWorkspace();
								component = (IComponent) RepoFetcher.fetchCurrent(workspaceNamespace.getRepository(), componentId, iterProgress.newChild(50));
								if (connection == null) {
									connection = currConnection;
									workspace = currWorkspace;
								} else {
									if (!currWorkspace.sameItemId(workspace)) {
										problems.reportProblem(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.CheckoutSelectedAction_1));
										return;
									}
								}
							} else {
								if (namespace instanceof BaselineNamespace) {
									problems.reportProblem(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.LoadAction_0));
									return;
								} else {
									problems.reportProblem(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.CheckoutSelectedAction_3));
									return;
								}
							}
							if (component != null) {
								initialSelection.add(new NamedSiloedItem(component, folder));
							}
						} else {
							problems.reportProblem(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.CheckoutSelectedAction_4, item.toString())));
							return;
						}
						iterProgress.done();
					}
					subProgress.done();
					List<IComponentHandle> components = new ArrayList<IComponentHandle>();
					// The component list is derived from the collected items, so a component
					// appears once for each selected folder in it.
					for (SiloedItemId folder : initialSelection) {
						IComponentHandle handle = folder.getComponentHandle();
						components.add(handle);
					}
					LoadWizardInput loadOp = new LoadWizardInput(connection, components, initialSelection, sub.newChild(20));
					if (loadOp.getLoadType() != 7) {
						loadOp.setLoadType(3);
					}
					loadOp.refreshSelectedFolders(sub.newChild(1));
					// connection is non-null here: reaching this line means every element,
					// including the first, went through the WorkspaceNamespace branch.
					checkout(shell.getDisplay(), shell, connection.getResolvedWorkspace(), loadOp, LoadAction.this.getOperationRunner());
				}
			});
		} else {
			JFaceUtils.showMessage(Messages.CheckoutSelectedAction_5, Messages.CheckoutSelectedAction_6, IStatus.ERROR);
		}
	}

	/**
	 * Builds the wizard input straight from the contributor place, with no progress monitor, and
	 * uses the place's workspace for the later view activation.
	 */
	public static void checkout(final Shell shell, ContributorPlaceWrapper contributorPlace, IOperationRunner operationRunner) {
		LoadWizardInput loadOp = new LoadWizardInput(contributorPlace);
		checkout(shell.getDisplay(), shell, contributorPlace.getWorkspace(), loadOp, operationRunner);
	}

	/**
	 * With no components, no wizard opens: the workspace is only activated and the pending changes
	 * view shown. Otherwise the wizard input is built with a null initial selection.
	 */
	public static void checkout(final Display display, final Shell shell, final IWorkspaceConnection workspace, final List<? extends IComponentHandle> components,
			final IOperationRunner operationRunner, final IProgressMonitor monitor) throws TeamRepositoryException {
		if (components.isEmpty()) {
			requestShowPendingView(workspace.getResolvedWorkspace());
		} else {
			LoadWizardInput loadOp = new LoadWizardInput(workspace, components, null, monitor);
			checkout(display, shell, workspace.getResolvedWorkspace(), loadOp, operationRunner);
		}
	}
	
	/**
	 * Hands the wizard to SWTUtil.greedyExec on the given display, because SWT dialogs must run on
	 * the UI thread while callers such as the operation in run execute elsewhere.
	 * loadOp.initialize runs before the wizard is built, and the wizard is registered as the
	 * dialog's page-changing listener. Only an OK result activates the workspace and then starts
	 * doLoad with the supplied runner, so cancelling leaves the workspace untouched.
	 */
	private static void checkout(final Display display, final Shell shell, final IWorkspace workspace, final LoadWizardInput loadOp, final IOperationRunner operationRunner) {
		SWTUtil.greedyExec(display, shell, new Runnable() {
			public void run() {
				loadOp.initialize();
				LoadWizard loadWizard = new LoadWizard(loadOp);
				WizardDialog dialog = new WizardDialog(shell, loadWizard);
				dialog.addPageChangingListener(loadWizard);
				
				dialog.open();
				
				if (dialog.getReturnCode() == WizardDialog.OK) {
					requestShowPendingView(workspace);
					loadOp.doLoad(operationRunner);
				}
			}
		});
	}

	/**
	 * Makes the workspace the active one in the plug-in's manager before asking the pending
	 * changes view to show.
	 */
	public static void requestShowPendingView(IWorkspace workspace) {
		IActiveWorkspaceManager manager  = FileSystemResourcesPlugin.getActiveWorkspaceManager();
		manager.activate(workspace);
		LocalWorkspaceChangesView.requestShowPendingView();
	}


}
