/*
 * Duplicates a repository workspace chosen in the workbench. The action adapts the first selected
 * element to a ContributorPlaceWrapper and queues a repository operation. That operation checks
 * the workspace is in sync, checks in pending local changes and deals with active change sets. If
 * it finishes without throwing, an editor for the duplicate is opened through the shell's display.
 * The inner dilemma handler turns each problem met during preparation into a dialog and returns a
 * result code that the operation acts on. The operation's workspace field is set only by execute,
 * and refreshLocal refuses to run before that.
 */
package com.ibm.team.filesystem.ui.actions.teamplace;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.operations.ChangeHistoryChangeSetsDilemmaHandler;
import com.ibm.team.filesystem.client.internal.operations.ChangeHistoryChangeSetsOperation;
import com.ibm.team.filesystem.client.internal.operations.IFilesystemRefresher;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnBackupUser;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnOutOfSync;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.filesystem.ui.views.TeamPlaceEditorInput;
import com.ibm.team.filesystem.ui.views.TeamPlacePart2;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnCommitUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class DuplicateWorkspaceAction extends AbstractActionDelegate {
	
	/**
	 * Answers the questions raised while preparing the duplicate by opening dialogs on the given
	 * shell. Yes maps to 0, no to 3 and cancel to 1.
	 */
	private class DuplicateWorkspaceDilemmaHandler extends ChangeHistoryChangeSetsDilemmaHandler {

		private final Shell shell;
		private ContributorPlaceWrapper contributorPlace;
		private WarnCommitUser warnCommitUser;

		public DuplicateWorkspaceDilemmaHandler(Shell shell, ContributorPlaceWrapper contributorPlace) {
			this.shell = shell;
			this.contributorPlace = contributorPlace;
			// A single WarnCommitUser serves both deletedContent and getCommitDilemmaHandler, so
			// deleted-content and commit prompts share one instance and one dialog title.
			this.warnCommitUser = new WarnCommitUser(shell, Messages.DuplicateWorkspaceAction_ConfirmDuplicateWorkspaceDialogTitle);
		}

		@Override
		public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
            int code = DialogUtil.openYesNoCancel(
                    shell, 
                    Messages.DuplicateWorkspaceAction_ConfirmDuplicateWorkspaceDialogTitle, 
                    NLS.bind(Messages.DuplicateWorkspaceAction_PendingChangesDialogMessage, getWorkspaceName()), true);
            // Dialog button index mapped to the dilemma handler's result code
            switch (code) {
            case 0: //yes
            	return 0;
            case 1: //no
                return 3;
            case 2: //cancel
            // The cancel button and any unexpected index both yield 1, so anything other than an
            // explicit yes or no aborts.
            default:
                return 1;
            }
		}

		@Override
		public int activeChangeSets(List activeChangeSets, boolean loggedInUserIsOwner) {
			// An owner gets three choices. Yes (0) makes execute close the change sets with
			// ensureClosed. No (3) matches no case in execute's switch, so preparation goes on
			// with the change sets left active.
			if (loggedInUserIsOwner) {
				int code = DialogUtil.openYesNoCancel(
	                    shell, 
	                    Messages.DuplicateWorkspaceAction_ConfirmDuplicateWorkspaceDialogTitle, 
	                    NLS.bind(Messages.DuplicateWorkspaceAction_ActiveChangesDialogMessage, activeChangeSets.size(), getWorkspaceName()), true);
	            switch (code) {
	            case 0: //yes
	            	return 0;
	            case 1: //no
	                return 3;
	            case 2: //cancel
	            default:
	                return 1;
	            }
			}
			// A user who is not the owner gets only a confirm dialog. Confirming returns 3, so
			// execute continues without closing anything. Declining returns 1, which execute turns
			// into an OperationCanceledException.
			if (DialogUtil.openConfirm(
                    shell, 
                    Messages.DuplicateWorkspaceAction_ConfirmDuplicateWorkspaceDialogTitle, 
                    NLS.bind(Messages.DuplicateWorkspaceAction_ActiveChangeSetsLossCommentsDialogMessage, activeChangeSets.size(), getWorkspaceName()), true)) {
                return 3;
            } else {
                return 1;
            }
		}
		
		@Override
		public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
			// A new WarnOutOfSync is built on each call, titled with the job name.
			return new WarnOutOfSync(shell, Messages.DuplicateWorkspaceAction_DuplicatingWorkspaceJobName);
		}
		
		@Override
		public BackupDilemmaHandler getBackupDilemmaHandler() {
			return new WarnBackupUser(shell, Messages.DuplicateWorkspaceAction_DuplicatingWorkspaceJobName);
		}
		
		/**
		 * The name is read from the wrapper on each call and bound into the dialog messages.
		 */
		private String getWorkspaceName() {
			return contributorPlace.getWorkspace().getName();
		}
		
		@Override
		public int deletedContent(Collection<IShareable> contentDeleted) {
			return warnCommitUser.deletedContent(contentDeleted);
		}
		
		@Override
		public CommitDilemmaHandler getCommitDilemmaHandler() {
			return warnCommitUser;
		}
	}

	/**
	 * Readies the source workspace before the duplicate editor opens: it connects, verifies sync,
	 * checks in local changes and settles active change sets.
	 */
	private static class PrepareToDuplicateWorkspaceOperation extends ChangeHistoryChangeSetsOperation {

		private final ContributorPlaceWrapper contributorPlace;
		/**
		 * Set by execute and read by refreshLocal, which throws IllegalStateException while it is
		 * still null.
		 */
		private IWorkspaceConnection workspace;

		protected PrepareToDuplicateWorkspaceOperation(ContributorPlaceWrapper contributorPlace, DuplicateWorkspaceDilemmaHandler dilemmaHandler) {
			super(dilemmaHandler);
			this.contributorPlace = contributorPlace;
		}

		@Override
		protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
			// Progress is split as 10 units for connecting, 10 for the sync check, 50 for check-in
			// and 20 for closing change sets.
			SubMonitor reporter = SubMonitor.convert(monitor, Messages.DuplicateWorkspaceAction_DuplicateWorkspaceProgressName, 100);
			workspace = contributorPlace.getWorkspaceConnection(reporter.newChild(10));
			// This cast holds because the constructor accepts only a
			// DuplicateWorkspaceDilemmaHandler.
			DuplicateWorkspaceDilemmaHandler dilemmaHandler = (DuplicateWorkspaceDilemmaHandler)getDilemmaHandler();
			
			reporter.subTask(Messages.DuplicateWorkspaceAction_CheckinLocalChangesProgressName);
			// Sync is verified before check-in, and the handler's WarnOutOfSync handles any
			// out-of-sync case.
			IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(dilemmaHandler.getOutOfSyncDilemmaHandler());
			verifyOp.addToVerify(workspace);
			verifyOp.run(reporter.newChild(10));
			
			// Builds one ConfigurationFacade per component, so check-in covers every component of
			// the workspace.
			Set<ConfigurationFacade> componentDescriptors = getComponentDescriptors(workspace);
			checkinPendingChanges(componentDescriptors, dilemmaHandler, false, reporter.newChild(50));
			
			List activeChangeSets = workspace.activeChangeSets();
			if (!activeChangeSets.isEmpty()) {
				// Ownership is decided by comparing the item id of the workspace owner with that
				// of the logged-in contributor. It picks which dialog the handler shows.
				boolean loggedInUserIsOwner = workspace.getOwner().sameItemId(workspace.teamRepository().loggedInContributor());
				int result = dilemmaHandler.activeChangeSets(activeChangeSets, loggedInUserIsOwner);
                // A result of 3 matches no case, so execute returns normally with the change sets
                // still active. Case 2 throws, but this handler's activeChangeSets never returns
                // 2.
                switch (result) {
                case 0:
                	workspace.ensureClosed(activeChangeSets, reporter.newChild(20));
                    break;
                case 1:
                    throw new OperationCanceledException();
                case 2: 
                	throw new FileSystemException(NLS.bind(Messages.DuplicateWorkspaceAction_ActiveChangeSetsPresent, contributorPlace.getWorkspace().getName()));
                }
			}
		}

		/**
		 * Casts each element of the component list to IComponentHandle and pairs it with the
		 * connection.
		 */
		private Set<ConfigurationFacade> getComponentDescriptors(IWorkspaceConnection connection) throws TeamRepositoryException {
			List components = connection.getComponents();
			Set<ConfigurationFacade> result = new HashSet<ConfigurationFacade>();
			for (Object object : components) {
				IComponentHandle component = (IComponentHandle) object;
				result.add(new ConfigurationFacade(connection, component));
			}
			return result;
		}
		
		protected void refreshLocal(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas,
				IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
			if (workspace == null){
		        throw new IllegalStateException();
		    }
			// Each sandbox gets one unit of work, which is split evenly across its configurations.
			// With two sandboxes holding 3 and 1 facades, each sandbox gets half the work, and the
			// first half is cut into thirds.
			SubMonitor entryMon = SubMonitor.convert(progress, affectedAreas.size());
			for (Map.Entry<ISandbox, Set<ConfigurationFacade>> entry : affectedAreas.entrySet()) {
				SubMonitor configMon = entryMon.newChild(1);
				configMon.setWorkRemaining(entry.getValue().size());
				for (ConfigurationFacade desc : entry.getValue()) {
					// Each sandbox is queued for refresh on its own, under this workspace's
					// context and the facade's component.
					refresher.addToRefresh(Collections.singleton(entry.getKey()),  workspace.getContextHandle(), desc.getComponentHandle(), configMon.newChild(1));
				}
			}
		}
	}

	@Override
    public void run(final Shell shell, final IWorkbenchPage page, final IStructuredSelection sel){
        // Only the first selected element is used, and an empty selection or a null first element
        // does nothing.
        if (sel.isEmpty() || sel.getFirstElement() == null)
            return;
        if (!Adapters.hasAdapter(sel.getFirstElement(), ContributorPlaceWrapper.class))
            return;
        final ContributorPlaceWrapper contributorPlace = (ContributorPlaceWrapper)Adapters.getAdapter(sel.getFirstElement(), ContributorPlaceWrapper.class);
        String operationName = Messages.DuplicateWorkspaceAction_DuplicatingWorkspaceJobName;
        // The display is taken from the shell before enqueuing, so the runnable below can use it
        // from inside the queued operation.
        final Display display = shell.getDisplay();
        getOperationRunner().enqueue(operationName, new RepositoryOperation() {
			@Override
			public void repositoryRun(IProgressMonitor monitor,IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
				SubMonitor reporter = SubMonitor.convert(monitor, Messages.DuplicateWorkspaceAction_DuplicateWorkspaceProgressName, 100);
				reporter.subTask(Messages.DuplicateWorkspaceAction_CheckinLocalChangesProgressName);
				final PrepareToDuplicateWorkspaceOperation op = new PrepareToDuplicateWorkspaceOperation(contributorPlace, new DuplicateWorkspaceDilemmaHandler(shell, contributorPlace));
				// The operation is configured by the plugin before it runs.
				FileSystemResourcesPlugin.configureOperation(op);
				// If preparation throws, through cancellation or a FileSystemException, the code
				// below is never reached and no editor opens.
				op.run(reporter.newChild(100));
				
				// The editor is opened by a runnable passed to SWTUtil.greedyExec with the saved
				// display and shell.
				SWTUtil.greedyExec(display, shell, new Runnable() {
					public void run() {
						// Builds an input meant for duplication from the source place and opens
						// TeamPlacePart2 with it on the page the action ran from.
						TeamPlaceEditorInput input = TeamPlaceEditorInput.newForDuplicate(contributorPlace);
						TeamPlacePart2.open(page, input);
					}
				});
			}
		});
    }
}
