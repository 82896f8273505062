package com.ibm.team.filesystem.ide.ui.internal.actions.port;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.OperationFactory;
import com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Action that undoes or marks as unresolved whole versionable change nodes, grouping them so each
 * workspace and component gets one update operation.
 */
public class UndoVersionableChangeAction extends AbstractUndoPortChangeAction {
	
	/**
	 * True only for a non-empty structured selection of VersionableChangeNode elements where each
	 * node is resolved or has at least one resolved child change detail; an unresolved node with
	 * no resolved child disables the action.
	 */
	public static boolean isValidSelection(ISelection selection) {
		boolean isValid = false;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			if (ss.size() > 0) {
				boolean allValidObjects = true;
				for (Object object: ss.toList()) {
					if (object instanceof VersionableChangeNode) {
						VersionableChangeNode node = (VersionableChangeNode) object;
						if (!node.isResolved()) {
							boolean containsResolvedChild = false;
							for(AbstractChangeDetailNode childNode: node.getChildChangeDetailNodes()) {
								if (childNode.isResolved()) {
									containsResolvedChild = true;
									break;
								}
							}
							if (!containsResolvedChild) {
								allValidObjects = false;
								break;
							}
						}
					} else {
						allValidObjects = false; 
						break;
					}
				}
				isValid = allValidObjects;
			}
		}
		return isValid;
	}
	
	/**
	 * @param selection the selection to undo the changes for
	 * @param shell the shell to open any dialogs on
	 * @param runner the operation runner on which to run the undo operation
	 */
	public static void undoVersionableChange(
			IStructuredSelection selection, 
			Shell shell, 
			IOperationRunner runner) {
		
		// Elements that are not VersionableChangeNode are dropped, so only matching nodes are
		// grouped and processed.
		List<VersionableChangeNode> allVersionableChangeNodes = new ArrayList<VersionableChangeNode>(selection.size());
		for (Object object: selection.toList()) {
			if (object instanceof VersionableChangeNode) {
				VersionableChangeNode node = (VersionableChangeNode) object;
				allVersionableChangeNodes.add(node);
			}
		}
		
		// Check that this selection container any nodes which are successfully added (and valid) for the undo command execution
		if (allVersionableChangeNodes.size() > 0) {
			// Prompt if for undo confirmation: Can just remove the selected item (mark as unresolved), or
			// Change the file state itself on disk (undo the change)
			UndoPortChangeDialog dialog = new UndoPortChangeDialog(shell, MarkVersionableChangeAsUnresolvedAction.isValidSelection(selection));

			// 0 undoes the changes, 2 marks them as unresolved
			int userSelection = dialog.open();
			// Unlike UndoChangeDetailAction, which checks against 1, the dialog itself decides
			// which results proceed.
			if (dialog.isValidResult(userSelection)) {
				//Organize all of the entries into a map of handles
				//First key is repository handle
				//Second key is workspace UUID
				//Third key is component UUID
				//Final list of key is all of the change detail nodes
				Map<ITeamRepository, Map<UUID, Map<UUID, List<VersionableChangeNode>>>> versionableChangeNodeMap = new HashMap<ITeamRepository, Map<UUID, Map<UUID, List<VersionableChangeNode>>>>();
				// Nodes are filed under repository, workspace item id and component item id so
				// that one operation handles each workspace and component pair.
				for (VersionableChangeNode versionableChangeNode: allVersionableChangeNodes) {
					ITeamRepository repo = versionableChangeNode.getRepository();
					UUID workspaceUUID = versionableChangeNode.getWorkspaceConnection().getResolvedWorkspace().getItemId();
					UUID componentUUID = versionableChangeNode.getComponent().getItemId();
					// Levels absent from the map are created here and stored back with put below,
					// so a new repository, workspace or component gets its branch on first use.
					Map<UUID, Map<UUID, List<VersionableChangeNode>>> workspaceToComponentMap = versionableChangeNodeMap.get(repo);
					if (workspaceToComponentMap == null) {
						workspaceToComponentMap = new HashMap<UUID, Map<UUID,List<VersionableChangeNode>>>();
					}
					Map<UUID, List<VersionableChangeNode>> componentToPortMap = workspaceToComponentMap.get(workspaceUUID);
					if (componentToPortMap == null) {
						componentToPortMap = new HashMap<UUID, List<VersionableChangeNode>>();
					}
					List<VersionableChangeNode> versionableChangeNodes = componentToPortMap.get(componentUUID);
					if (versionableChangeNodes == null) {
						versionableChangeNodes = new ArrayList<VersionableChangeNode>();
					}
					versionableChangeNodes.add(versionableChangeNode);
					componentToPortMap.put(componentUUID, versionableChangeNodes);
					workspaceToComponentMap.put(workspaceUUID, componentToPortMap);
					versionableChangeNodeMap.put(repo, workspaceToComponentMap);
				}
				
				// Any choice other than 0 is labelled as mark as unresolved.
				String jobName = (userSelection == 0) ? getUndoJobName() : getMarkAsUnresolvedJobName();
				runner.enqueue(jobName, new RepositoryOperation(versionableChangeNodeMap.keySet()) {

					public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException ,OperationFailedException {
						//	First key is repository handle
						//	Second key is workspace UUID
						//	Third key is component UUID
						//	Final list of key is all of the versionable change nodes
						for (Map.Entry<ITeamRepository, Map<UUID, Map<UUID, List<VersionableChangeNode>>>> repoToWorkspaceMapEntry : versionableChangeNodeMap.entrySet()) {
							for (Map.Entry<UUID, Map<UUID, List<VersionableChangeNode>>> workspaceToComponentMap : repoToWorkspaceMapEntry.getValue().entrySet()) {
								for (Map.Entry<UUID, List<VersionableChangeNode>> componentToVersionableChangesMap : workspaceToComponentMap.getValue().entrySet()) {
									List<VersionableChangeNode> versionableChangeNodes = componentToVersionableChangesMap.getValue();
									if (versionableChangeNodes.size() > 0) {
										// All nodes in this list share workspace and component, so
										// the first one supplies the operation's context.
										IWorkspaceConnection workspaceConnection = versionableChangeNodes.get(0).getWorkspaceConnection();
										IComponentHandle componentHandle = versionableChangeNodes.get(0).getComponent();
										
										// A new handler and operation per group keep each
										// component's changes in a separate run.
										UpdateCurrentPatchDilemmaHandler dilemmaHandler = getUpdateCurrentPortDilemmaHandler(shell);
										IUpdateCurrentPatchOperation op = OperationFactory.getInstance().getUpdateCurrentPortOperation(dilemmaHandler);
										op.setContext(workspaceConnection, componentHandle);
										for (VersionableChangeNode node: versionableChangeNodes) {
											if (userSelection == 0) {
												// We are undoing all changes for a versionable change node
												// Therefore we pass null for the changeIDs
												op.undoChanges(node.getVersionable(), null, true);
											} else if (userSelection == 2) {
												// We are marking all versionable change node changes as unresolved
												// Therefore we pass null for the changeIDs
												op.markAsUnresolved(node.getVersionable(), null);
											}
										}
										// The operation runs once per group, after every
										// versionable of the group has been queued.
										op.run(monitor);
									}
								}
							}
						}
					}
				});  
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// The action is enabled only when isValidSelection accepts the selection.
		action.setEnabled(isValidSelection(selection));
	}

	@Override
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		undoVersionableChange(selection, shell, getOperationRunner());
	}
}
