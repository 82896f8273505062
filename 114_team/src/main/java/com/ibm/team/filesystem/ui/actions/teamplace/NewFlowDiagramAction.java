/*
 * Starts a flow diagram from the current selection. Each selected item is turned into workspace
 * handles or team areas, which are grouped into one AddConnectionsCommand per repository in a
 * shared map. If the selection is a "my workspaces" domain that yielded nothing, or a bare
 * repository node, a background operation instead finds the logged-in contributor's own workspaces
 * in those repositories. It then returns to the display thread before opening the diagram. One
 * repository opens directly, while several first ask the user to pick one.
 */
package com.ibm.team.filesystem.ui.actions.teamplace;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.ui.domain.MyWorkspacesDomain;
import com.ibm.team.filesystem.ui.item.Repositories;
import com.ibm.team.filesystem.ui.queries.RepositoryNode;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.FlowVisEditor;
import com.ibm.team.internal.filesystem.ui.views.flowvis.FlowVisEditorInput;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.AddConnectionsCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.dialogs.SelectRepositoryPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisDiagram;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.rcp.ui.teamnavigator.Domain;
import com.ibm.team.process.rcp.ui.teamnavigator.DomainSubtreeRoot;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class NewFlowDiagramAction extends AbstractActionDelegate {

	/**
	 * Gets or creates the repository's single command, so repeated calls keep adding to the same
	 * command. A handle is added alone and a Collection all at once. Any other value, null
	 * included, just ensures the repository has an entry, which still counts toward map.size() in
	 * openFromMap.
	 */
	private static void add(Map<ITeamRepository, AddConnectionsCommand> map, ITeamRepository repo,
			Object o) {
		AddConnectionsCommand command = map.get(repo);
		if (command == null) {
			command = new AddConnectionsCommand();
			map.put(repo, command);
		}
		if (o instanceof IWorkspaceHandle) {
			IWorkspaceHandle handle = (IWorkspaceHandle) o;
			command.add(handle);
		} else if (o instanceof Collection) {
			Collection list = (Collection) o;
			command.addAll(list);
		}
	}

	@Override
	public void run(final Shell shell, final IWorkbenchPage page, IStructuredSelection selection) {
		Map<ITeamRepository,AddConnectionsCommand> map = new HashMap<ITeamRepository,AddConnectionsCommand>();
		// Only the "my workspaces" branch sets addedSomething. Together with the two markers
		// below, it picks the fallback path after the loop.
		boolean addedSomething = false;
		boolean triedToAddWorkspaceDomain = false;
		ITeamRepository repoNode = null;
		for (Object element : selection.toList()) {
			if (element instanceof DomainSubtreeRoot) {
				DomainSubtreeRoot root = (DomainSubtreeRoot) element;
				Object categoryElement = root.getCategoryElement();
				Domain domain = root.getDomain();
				// For a project-area category, the team areas currently selected for that project
				// area in the domain's registry are added under the project area's repository.
				if (categoryElement instanceof IProjectAreaHandle) {
					IProjectAreaHandle pah = (IProjectAreaHandle) categoryElement;
					add(map, Repositories.getRepository(pah), domain.getConnectedProjectAreaRegistry().getSelectedTeamAreas(pah));
				} else if ((Object) domain instanceof MyWorkspacesDomain) {
					triedToAddWorkspaceDomain = true;
					MyWorkspacesDomain myWorkspaces = (MyWorkspacesDomain)(Object)domain;
					// Reads the domain's top-level elements through its content provider. Only
					// place wrappers among them contribute workspaces.
					Object[] elements = myWorkspaces.getContentProvider().getElements(myWorkspaces.getRoot());
					for (Object e : elements) {
						if (e instanceof AbstractPlaceWrapper) {
							AbstractPlaceWrapper wrapper = (AbstractPlaceWrapper) e;
							add(map, wrapper.getRepository(), wrapper.getWorkspace().getItemHandle());
							addedSomething = true;
						}
					}
				}
			} else if (element != null && Adapters.hasAdapter(element, AbstractPlaceWrapper.class)) {
				AbstractPlaceWrapper wrapper = (AbstractPlaceWrapper)Adapters.getAdapter(element, AbstractPlaceWrapper.class);
				add(map, wrapper.getRepository(), wrapper.getWorkspace().getItemHandle());
			} else if (element instanceof IWorkspaceSyncContext) {
				IWorkspaceSyncContext context = (IWorkspaceSyncContext) element;
				add(map, context.teamRepository(), context.getLocal().getResolvedWorkspace());
			} else if (element instanceof RepositoryNode) {
				// A repository node is only remembered, and a later one replaces an earlier one.
				// It adds nothing to the map itself.
				repoNode = ((RepositoryNode) element).getRepository();
			}
		}
		// For example, a "my workspaces" domain with no place wrappers queries every known
		// repository. A repository node alone queries just that repository, and the map keeps
		// anything already collected.
		if (triedToAddWorkspaceDomain && !addedSomething) {
			ITeamRepository[] repos = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
			newDiagramFromRepos(shell, page, map, repos);
		} else if (repoNode != null && !addedSomething) {
			newDiagramFromRepos(shell, page, map, new ITeamRepository[] { repoNode });
		} else {
			openFromMap(shell, page, map);
		}
	}

	private void newDiagramFromRepos(final Shell shell, final IWorkbenchPage page,
			final Map<ITeamRepository, AddConnectionsCommand> map, final ITeamRepository[] repos) {
		getOperationRunner().enqueue(Messages.NewFlowDiagramAction_0, new RepositoryOperation() {
			@Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
				SubMonitor sub = SubMonitor.convert(monitor, Messages.NewFlowDiagramAction_0, repos.length);
				for (ITeamRepository repo : repos) {
					// Cancelling stops querying further repositories, but whatever is already in
					// the map still opens.
					if (sub.isCanceled()) {
						break;
					}
					IContributor contributor = repo.loggedInContributor();
					// A repository with no logged-in contributor is skipped and never enters the
					// map.
					if (contributor != null) {
						IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance().setKind(2);
						// Restricts the search to workspaces owned by the logged-in contributor.
						criteria.getFilterByOwnerOptional().add(contributor);
						// Integer.MAX_VALUE as the limit keeps the result list from being cut
						// short.
						List<IWorkspaceHandle> workspaceHandles = SCMPlatform.getWorkspaceManager(repo).findWorkspaces(criteria, Integer.MAX_VALUE, sub.newChild(1));
						List<IWorkspace> workspaces = repo.itemManager().fetchCompleteItems(
								workspaceHandles, 
								0, 
								sub.newChild(1));
						// When nothing is found, a null is added so the repository still gets an
						// empty command and can be chosen.
						if (workspaces.size() != 0) {
							for (IWorkspace workspace : workspaces) {
								add(map, repo, workspace);
							}
						} else {
							add(map, repo, null);
						}
					}
				}
				// The query runs inside the operation runner, so the editor is opened later on the
				// display thread through asyncExec. The map is handed over as it stands after the
				// loop.
				NewFlowDiagramAction.this.getContext().getDisplay().asyncExec(new Runnable() { public void run() { openFromMap(shell, page, map); }});
			}
		});
	}

	private void openFromMap(final Shell shell, final IWorkbenchPage page,
			final Map<ITeamRepository, AddConnectionsCommand> map) {
		// An empty map opens no editor and shows no message.
		switch (map.size()) {
			case 0:
				break;
			case 1: {
				Map.Entry<ITeamRepository, AddConnectionsCommand> entry = map.entrySet().iterator().next();
				newDiagram(shell, page, entry.getKey(), entry.getValue());
			}
			break;
			default:
				// The dialog lists the map's repositories. The chosen repository's command is
				// looked up again so its collected connections go into the new diagram.
				SelectRepositoryPart.openDialog(getContext(), map, new IPartResult<ITeamRepository>() {
					public void setResult(ITeamRepository repo) {
						AddConnectionsCommand command = map.get(repo);
						newDiagram(shell, page, repo, command);
					}
				});
		}
	}

	/**
	 * Opens a flow diagram editor for repo and, when a command is given, binds it to that editor's
	 * diagram and runs it through the diagram's command stack to add the collected connections.
	 */
	private void newDiagram(final Shell shell, final IWorkbenchPage page, ITeamRepository repo, AddConnectionsCommand command) {
		try {
			FlowVisEditor editor = (FlowVisEditor) page.openEditor(new FlowVisEditorInput(repo), "com.ibm.team.filesystem.ui.editors.flowvis");
			
			FlowVisDiagram diagram = editor.getDiagram();
			// map.get in the chooser callback can yield null, and then the diagram opens empty.
			if (command != null) {
				command.setDiagram(diagram);
				diagram.getUtil().getCommandStack().execute(command);
			}
		} catch (PartInitException e) {
			// A failure to open the editor is logged and also shown to the user in an error
			// dialog.
			IStatus status = StatusUtil.newStatus(this,e);
			StatusUtil.log(status);
			ErrorDialog.openError(shell, Messages.NewFlowDiagramAction_1, null, status);
		}
	}
}
